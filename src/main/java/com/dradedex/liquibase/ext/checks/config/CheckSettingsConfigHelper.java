/*
 * Loads the checks-settings YAML file through a FileAccessor, reconciles it with the rule
 * implementations passed in, and saves it again when it changes. read is the entry point. It loads
 * the file and may offer to create it when it is missing. It then parses the file and rewrites it
 * for class identifiers, a missing version or encoded contents. When updates are allowed, it backs
 * the file up and adds missing rules, parameters and descriptive fields. It also copies configured
 * severities onto the rule objects and reorders the rules to follow the system list. Every save
 * goes through write, which stamps the config with timestamps and serializes it as YAML.
 */
package com.dradedex.liquibase.ext.checks.config;

import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.AbstractConfigurableRule;
import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.rules.api.SeverityEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;
import com.dradedex.liquibase.ext.ui.NoEmptyValueInputHandler;
import com.dradedex.liquibase.ext.util.ResourceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.exception.CommandExecutionException;
import liquibase.integration.commandline.LiquibaseCommandLineConfiguration;
import liquibase.resource.Resource;
import liquibase.resource.SearchPathResourceAccessor;
import liquibase.util.StringUtil;
import lombok.SneakyThrows;

public class CheckSettingsConfigHelper {
    /**
     * Default file name, used when no name is given, by the FileAccessor-only constructor, and by
     * create-file menu options 2 and 3.
     */
    public static final String LIQUIBASE_CHECKS_SETTINGS_CONF = "liquibase.checks-settings.conf";
    /**
     * Name or path handed to the FileAccessor; read reassigns it when the user picks create option
     * 2 or 3, so later writes and messages use the new value.
     */
    private String checkSettingsFilename;
    /**
     * Raw auto-update setting: null means ask the user, "off" in any case disables updates, and
     * any other value enables them without prompting.
     */
    private String autoUpdate;
    /**
     * When true, read rethrows a missing-file error instead of offering to create the file.
     */
    private boolean headless;
    /**
     * True only when the constructor fell back to the default name; read offers to create a
     * missing file only in that case.
     */
    private boolean usedDefaultChecksSettingsFilename;

    /**
     * Taken from the current Scope under the key "fileAccessor", with a new ChecksFileAccessor as
     * the default, so callers can substitute another accessor by setting that scope value.
     */
    private final FileAccessor fileAccessor;

    /**
     * Creates a helper for the given checks-settings file and auto-update setting
     */
    public CheckSettingsConfigHelper(String checkSettingsFilename, String autoUpdate) {
        // Captured once at construction, so later changes to the headless setting do not affect
        // this helper.
        headless = GlobalConfiguration.HEADLESS.getCurrentConfiguredValue().getValue();
        this.fileAccessor = Scope.getCurrentScope().get("fileAccessor", new ChecksFileAccessor());
        // A null or empty name selects the default file and enables the create-file offer in read.
        if (StringUtil.isEmpty(checkSettingsFilename)) {
            usedDefaultChecksSettingsFilename = true;
            this.checkSettingsFilename = LIQUIBASE_CHECKS_SETTINGS_CONF;
        } else {
            usedDefaultChecksSettingsFilename = false;
            this.checkSettingsFilename = checkSettingsFilename;
        }
        this.autoUpdate = autoUpdate;
    }

    /**
     * Read the checks-settings.conf file, and check to see if any rules or parameters are missing.
     * If any rules were added, save the updated config to a backup and overwrite the original.
     */
    @SneakyThrows
    public CheckSettingsConfig read(List<AbstractLiquibaseRule> rules) {
        FileAccessorDTO fileAccessorDTO;

        try {
            // A missing file surfaces as FileNotFoundException; any other load failure propagates
            // unchanged through @SneakyThrows.
            fileAccessorDTO = fileAccessor.loadFileContents(checkSettingsFilename);
        } catch (FileNotFoundException e) {
            // Offer to create the file if not headless and the default checks-settings file is in use
            if (!headless && usedDefaultChecksSettingsFilename) {
                // Invalid data: check settings file configured with absolute
                // path and search path set
                if (GlobalConfiguration.SEARCH_PATH.getCurrentValue() != null && ResourceUtil.isAbsolute(checkSettingsFilename)) {
                    String errorMessage = "Unable to locate, read, or update checks-settings file. Invalid paths occur when both "
                    + "search path is set and check-settings.conf file is set with an absolute path."
                    + "Please re-configure these properties to generate a valid path.";

                    // Logged and thrown, so the failure is both recorded and reported to the
                    // caller.
                    Scope.getCurrentScope().getLog(CheckSettingsConfigHelper.class).severe(errorMessage);
                    throw new IllegalArgumentException(errorMessage);
                } else {
                    // The validator accepts only 1, 2, 3 or n in any case and throws for anything
                    // else; "1" is passed as the default answer.
                    String choice = Scope.getCurrentScope().getUI().prompt(
                            "WARNING: No default checks-settings file detected. Would you like to create and automatically use 'liquibase.checks-settings.conf' ?"+System.lineSeparator()+
                                    "[1] Yes, create and use default check-settings file in the Current Working Directory"+System.lineSeparator()+
                                    "[2] Yes, create and use default check-settings file at a path I will specify"+System.lineSeparator()+
                                    "[3] Just create default check-settings file in the CWD, do not use, and exit command"+System.lineSeparator()+
                                    "[n] No, do not create default check-settings file, and exit command"+System.lineSeparator(),
                            "1", (userInput, validator) -> {
                                if (userInput != null && (userInput.equalsIgnoreCase("1") ||
                                        userInput.equalsIgnoreCase("2") ||
                                        userInput.equalsIgnoreCase("3") ||
                                        userInput.equalsIgnoreCase("n"))) {
                                    return userInput;
                                }
                                throw new IllegalArgumentException();
                            }, String.class);
                    // With "n" nothing is written and the caller receives null instead of a
                    // config.
                    if (choice.equalsIgnoreCase("n")) {
                        Scope.getCurrentScope().getUI().sendMessage("No changes have been made to default check configuration, because you chose to not create a liquibase.checks-settings.conf file.");
                        return null;
                    } else if (choice.equals("3")) {
                        // Option 3 resets the name to the default, writes the file, and still
                        // returns null, so the caller gets no config to use.
                        this.checkSettingsFilename = LIQUIBASE_CHECKS_SETTINGS_CONF;
                        createFile(rules); //We want to create the file but not use it
                        return null;
                    } else if (choice.equals("2")) {
                        // Option 2 appends "/liquibase.checks-settings.conf" to the entered path,
                        // e.g. "conf" becomes "conf/liquibase.checks-settings.conf";
                        // NoEmptyValueInputHandler refuses an empty path.
                        this.checkSettingsFilename = Scope.getCurrentScope().getUI().prompt(
                                "Please enter a relative or absolute, local or remote path. Do not provide a filename. To use a remote path, such as " +
                                        "\"s3://<mybucket>\", please install the correct extension. Learn more about remote path options at " +
                                        "http://docs.liquibase.com/s3", null, new NoEmptyValueInputHandler<String>(), String.class) + "/" + LIQUIBASE_CHECKS_SETTINGS_CONF;
                        return createFile(rules);
                    } else {
                        // Option 1 creates the file under the current name and returns the
                        // reloaded config directly, skipping all the reconciliation below.
                        return createFile(rules);
                    }
                }
            }

            // Reached when headless or when a non-default name was given, so the caller sees the
            // original FileNotFoundException.
            throw e;
        }

        CheckSettingsConfig checkSettingsConfig;
        // Any parse error becomes a CommandExecutionException naming the file; the cause is logged
        // but not attached to the new exception.
        try {
            checkSettingsConfig = CheckSettingsConfig.fromFileAccessorDTO(fileAccessorDTO);
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).severe("Failed to read the quality checks config file", e);
            throw new CommandExecutionException("Liquibase cannot read '" + checkSettingsFilename +
                    "'. The file may be corrupted or an incompatible version. Delete or rename the existing " +
                    LIQUIBASE_CHECKS_SETTINGS_CONF + ". " +
                   "Generate a new " + LIQUIBASE_CHECKS_SETTINGS_CONF + " by running 'liquibase checks show'.");
        }

        //
        // If Java class names are found, then we need to back up the existing yaml file and
        // write a new one to do the auto-conversion
        //
        try {
            // The original contents are backed up to a sibling whose name adds the suffix
            // ".v4.23", makeBackup's returned message is appended to any existing warning, and the
            // file is rewritten. A failure in either step is only logged and shown, and read
            // continues with the parsed config.
            if (fileAccessorDTO.hasClassIdentifiers) {
                Resource resource = fileAccessorDTO.resource;
                Resource backupResource = resource.resolveSibling(Paths.get(resource.getPath()).getFileName()+".v4.23");
                if (fileAccessorDTO.warningMessage == null) {
                    fileAccessorDTO.warningMessage = ChecksFileAccessor.makeBackup(resource, backupResource,
                        fileAccessorDTO.getOriginalContents(), null);
                } else {
                    fileAccessorDTO.warningMessage += ChecksFileAccessor.makeBackup(resource, backupResource,
                        fileAccessorDTO.getOriginalContents(), null);
                }
                write(checkSettingsConfig);
            }
        } catch (Exception e) {
            String auto4_23BackupFailedMessage =
            "A new Liquibase checks-settings file in YAML format is available, but the auto-backup and update failed. " +
            "The file will be updated in place without a backup.";
            Scope.getCurrentScope().getLog(getClass()).warning(auto4_23BackupFailedMessage, e);
            Scope.getCurrentScope().getUI().sendMessage(auto4_23BackupFailedMessage);
        }

        List<AbstractConfigurableRule> configuredRules = checkSettingsConfig.getRules();
        // For a file that is not versioned and has no version field, every configured rule's
        // severity is reset to INFO before the file is rewritten.
        if (!fileAccessorDTO.versioned && StringUtil.isEmpty(checkSettingsConfig.getVersion())) {
            configuredRules.forEach(rule ->
                rule.setSeverity(SeverityEnum.INFO)
            );
            write(checkSettingsConfig);
        }

        if (fileAccessorDTO.encoded) {
            // write the encoded file to versioned config
            write(checkSettingsConfig);
        }

        // if version is empty - set version to 1.1
        if (StringUtil.isEmpty(checkSettingsConfig.getVersion())) {
            // The default version is set after the writes above, so it reaches the file only if a
            // later write runs.
            checkSettingsConfig.setVersion("1.1");
        }

        boolean autoUpdateEnabled = true;
        // For example, "OFF" disables updates, while "on" leaves them enabled and, being non-null,
        // also skips the prompt below.
        if (autoUpdate != null && autoUpdate.equalsIgnoreCase("off")) {
            autoUpdateEnabled = false;
        }

        // upToDate is false when any system rule id, or any parameter of a dynamic rule, is
        // missing from the config.
        if (!upToDate(rules, configuredRules)) {
            if (autoUpdate == null) {
                //Missing a rule or a param, let's prompt to see if we want to auto-update the file
                String answer = Scope.getCurrentScope().getUI().prompt(System.lineSeparator()+
                        "New or Upgraded Quality Checks are available."+System.lineSeparator()+
                        "Do you want to auto-backup and update '"+checkSettingsFilename+"' with the new checks? (Y/n/s)", "Y", (userInput, validator) -> {
                    if (userInput != null && (userInput.equalsIgnoreCase("y") ||
                            userInput.equalsIgnoreCase("yes") ||
                            userInput.equalsIgnoreCase("n") ||
                            userInput.equalsIgnoreCase("no") ||
                            userInput.equalsIgnoreCase("s") ||
                            userInput.equalsIgnoreCase("skip"))) {
                        return userInput;
                    }
                    throw new IllegalArgumentException();
                }, String.class).toLowerCase();
                // The answer is lowercased, so "N" and "No" both match. "n" appends autoUpdate=off
                // to the defaults file so later runs skip this prompt, "s" disables updates for
                // this run only, and "y" leaves them enabled.
                if (answer.startsWith("n")) {
                    //remember the choice in the defaults file
                    updatePropertiesFile(
                            "\n" +
                            "liquibase.command.autoUpdate=off\n"
                    );
                    autoUpdateEnabled = false;
                } else if (answer.startsWith("s")) {
                    //auto update false, but don't add to options file
                    autoUpdateEnabled = false;
                }
            }

            //
            // Write out a new backup version
            //
            if (autoUpdateEnabled) {
                // Before any change, the contents loaded at the start are copied to the next free
                // "<name>.backup.NN" sibling; this happens only when the config is out of date and
                // updates are enabled.
                Resource resource = ResourceUtil.getResource(checkSettingsFilename);
                Resource backupResource = calcBackupResource(resource);
                ChecksFileAccessor.makeBackup(resource, backupResource, fileAccessorDTO.getOriginalContents(), null, true);
            }
        }

        //
        // For each known rule, set the severity value from checks-settings
        //
        for (AbstractLiquibaseRule rule : rules) {
            AbstractConfigurableRule configuredRule = checkSettingsConfig.getRuleById(rule.getId());
            // Severities are copied even when auto-update is off, because this loop runs before
            // the early return; a rule absent from the config keeps its own severity.
            if (configuredRule != null && configuredRule.getSeverity() != rule.getSeverity()) {
                //
                // replace the code's severity with checks-settings configured one.
                //
                rule.setSeverity(configuredRule.getSeverity());
            }
        }


        // With updates disabled, no rules or parameters are added and the rules are neither
        // reordered nor split out as unrecognized.
        if (!autoUpdateEnabled) {
            //
            // No more operations - auto update is not enabled
            //
            return checkSettingsConfig;
        }

        // Each helper runs whatever the others return, and |= keeps the flag true once any of them
        // changed something.
        boolean writeRequired = false;
        //
        // Add any missing rules to the configuration
        //
        writeRequired = addMissingRules(rules, checkSettingsConfig);

        //
        // Add any missing rule parameters to the configuration
        //
        writeRequired |= addMissingParameters(rules, checkSettingsConfig);

        //
        // Fill in missing short names, names and descriptions
        //
        writeRequired |= setNewBasicRuleValues(rules, checkSettingsConfig);

        // If we added anything, write out the config file
        if (writeRequired) {
            // One write covers all three helpers. It happens before sorting, so rules missing from
            // the system list stay in the saved file even though sortRulesByPriority then moves
            // them out of getRules().
            write(checkSettingsConfig);
        }

        // Now we sort the rules
        sortRulesByPriority(rules, checkSettingsConfig);
        return checkSettingsConfig;
    }

    /**
     * A default config is generated from the rules and written with createMissingFiles set to
     * true. Success is announced unless the accessor is the in-memory one. The file is then
     * reloaded and parsed, so the returned config reflects the stored file rather than the
     * generated object. A reload failure becomes an IOException naming the file.
     */
    @SneakyThrows
    private CheckSettingsConfig createFile(List<AbstractLiquibaseRule> rules) {
        //
        // Generate a default config and write it out
        //
        write(CheckSettingsConfig.generateDefaultConfigFromRules(rules, null), true);
        if (!(fileAccessor instanceof InMemoryChecksFileAccessor)) {
            Scope.getCurrentScope().getUI().sendMessage(checkSettingsFilename + " successfully created!");
            Scope.getCurrentScope().getLog(CheckSettingsConfigHelper.class).info(checkSettingsFilename+" successfully created!");
        }

        //
        // Now we turn around and re-read it via the FileAccessor and use it
        // so that encoding and the like are enforced equally across the board
        //
        FileAccessorDTO fileAccessorDTO;
        try {
             fileAccessorDTO = reloadFileAccessorDTO();
        } catch (Exception e) {
            throw new IOException("Unable to load created defaults file '"+checkSettingsFilename+"'", e);
        }

        return CheckSettingsConfig.fromFileAccessorDTO(fileAccessorDTO);
    }

    @SneakyThrows
    private FileAccessorDTO reloadFileAccessorDTO() {
    	// The file is loaded in a child Scope whose resource accessor is a
    	// SearchPathResourceAccessor rooted at ".", so the lookup resolves against the working
    	// directory. The AtomicReference carries the result out of the lambda, which can only
    	// capture effectively final variables.
    	AtomicReference<FileAccessorDTO> fileAccessorDTOAtomicReference = new AtomicReference<>();
        Map<String, Object> scopeValues = new HashMap<>();
        scopeValues.put(Scope.Attr.resourceAccessor.name(), new SearchPathResourceAccessor("."));
        Scope.child(scopeValues, () -> {
	        Scope.getCurrentScope().getLog(CheckSettingsConfigHelper.class).info("Reloading new file '"+checkSettingsFilename+"'");
        fileAccessorDTOAtomicReference.set(fileAccessor.loadFileContents(checkSettingsFilename));
        });
        return fileAccessorDTOAtomicReference.get();
    }

    //
    // Adds new dynamic parameters to exiting checks
    //
    private boolean addMissingParameters(List<AbstractLiquibaseRule> rules, CheckSettingsConfig checkSettingsConfig) {
        // For each DynamicRule among the configured executable rules of each system rule, every
        // system parameter it lacks is added with its default value, provided shouldPrompt accepts
        // the rule's current parameters. The method returns true if anything was added;
        // non-dynamic configured rules are skipped.
        boolean updated = false;

        for (AbstractLiquibaseRule rule : rules) {

            for (AbstractConfigurableRule checksSettingsRule : checkSettingsConfig.getExecutableRulesByRuleId(rule.getId())) {
                if (checksSettingsRule instanceof DynamicRule) {
                    DynamicRule dynamicRule = (DynamicRule) checksSettingsRule;

                    for (RuleParameter ruleParameter : rule.getParameters()) {
                        try {
                            if (dynamicRule.getParameter(ruleParameter.getParameter()) == null && ruleParameter.shouldPrompt(dynamicRule.getParameters())) {
                                dynamicRule.getParameters().add(new DynamicRuleParameter(ruleParameter.getParameter(), ruleParameter.getDefaultValue()));
                                updated=true;
                            }
                        } catch (Exception e) {
                            // An exception for one parameter is logged at fine level, and only
                            // that parameter is skipped.
                            Scope.getCurrentScope().getLog(getClass()).fine(String.format("Failed to find matching parameter for system rule: %s parameter: %s",
                                    rule.getShortName(),
                                    ruleParameter.getParameter()));
                        }
                    }
                }
            }
        }
        return updated;
    }

    @SneakyThrows
    private void updatePropertiesFile(String s) {
        // Appends s to the end of the defaults file named by the global defaults-file setting,
        // encoded with the output file encoding; nothing happens when that setting is null. Mode
        // "rw" creates the file if it is absent, and seeking to its length keeps the existing
        // contents. read passes "\nliquibase.command.autoUpdate=off\n".
        File file = null;
        String globalDefaultFileName = LiquibaseCommandLineConfiguration.DEFAULTS_FILE.getCurrentConfiguredValue().getValue();
        if (globalDefaultFileName != null) {
            file = new File(globalDefaultFileName);
        }
        if (file != null) {
            String outputEncoding = GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue();
            try (RandomAccessFile fileHandler = new RandomAccessFile(file, "rw")) {
                fileHandler.seek(file.length());
                fileHandler.write(s.getBytes(outputEncoding));
            }
        }

    }

    /**
     * Check to see if system rules and parameters are contained in configured rules
     *
     * @param system Rules from current Liquibase version
     * @param config The configured rules
     * @return true if all rules and parameters in system are also in config
     */
    private boolean upToDate(List<AbstractLiquibaseRule> system, List<AbstractConfigurableRule> config) {
        // Rules are matched by id. A configured rule that is not a DynamicRule counts as complete
        // whatever its parameters, and an empty system list gives true.
        return system.stream().allMatch(systemRule -> {

            Optional<AbstractConfigurableRule> configRule = CheckSettingsConfig.findRuleById(config, systemRule.getId());

            if (!configRule.isPresent()) {
                return false;
            } else {
                AbstractConfigurableRule it = configRule.get();

                if (it instanceof DynamicRule) {
                    return systemRule.getParameters().stream().allMatch(systemParam -> {
                        DynamicRuleParameter configuredParam = ((DynamicRule) it).getParameter(systemParam.getParameter());

                        if (configuredParam != null) {
                            return true;
                        } else {
                            return false;
                        }
                    });
                } else {
                    return true;
                }
            }
        });
    }

    /*
     * Calc what a backup resource's name should be
     */
    private static Resource calcBackupResource(Resource resource) {
        // The regex runs on the full path, and the replacement works on the simple name.
        // "conf/liquibase.checks-settings.conf" has no backup suffix, so the candidate is sibling
        // "liquibase.checks-settings.conf.backup.01". For "x.backup.03", group 2 is "3", so the
        // candidate becomes "x.backup.04".
        int newVersionNumber = 1;
        String newResourceName = null;
        Matcher backupMatcher = Pattern.compile("(.*).backup.([0-9])+$").matcher(resource.getPath());
        if (backupMatcher.matches()) {
            int priorVersion = Integer.parseInt(backupMatcher.group(2));
            newVersionNumber = priorVersion + 1;
            newResourceName = determineSimpleName(resource).replaceAll("backup\\." + twoDigitVersion(priorVersion), "backup." + twoDigitVersion(newVersionNumber));
        } else {
            newResourceName = determineSimpleName(resource) + ".backup." + twoDigitVersion(newVersionNumber);
        }

        Resource newBackup = resource.resolveSibling(newResourceName);
        /*
         * Now we need to make sure the file doesn't exist
         * If it does, keep bumping up the version by one until we
         * find a suitable location
         */

        boolean keepLooking = true;
        // Each existing candidate bumps the number. Retries append ".backup.NN" to the whole
        // simple name, so if "x.backup.04" is taken, the next try for "x.backup.03" is
        // "x.backup.03.backup.05".
        while (keepLooking) {
            keepLooking = newBackup.exists();
            if (keepLooking) {
                newVersionNumber++;
                newBackup = resource.resolveSibling(determineSimpleName(resource) + ".backup." + twoDigitVersion(newVersionNumber));
            }
        }
        return newBackup;
    }

    private static String determineSimpleName(Resource resource) {
        // Backslashes are normalized first so that both separators split; both branches take the
        // last segment, e.g. "a\\b/c.conf" gives "c.conf".
        String[] pieces = resource.getPath().replace("\\", "/").split("/");
        String simpleName;
        if (pieces.length == 1) {
            simpleName = pieces[0];
        } else {
            simpleName = pieces[pieces.length - 1];
        }
        return simpleName;
    }

    private static File calcBackupFile(File file1) {
        // Same naming and probing scheme as calcBackupResource, but it works on a File in its
        // parent directory and checks with File.exists.
        int newVersionNumber = 1;
        File newBackup = null;
        Matcher backupMatcher = Pattern.compile("(.*).backup.([0-9])+$").matcher(file1.getName());
        if (backupMatcher.matches()) {
            int priorVersion = Integer.parseInt(backupMatcher.group(2));
            newVersionNumber = priorVersion + 1;
            newBackup = new File(file1.getParentFile(), file1.getName().replaceAll("backup\\." + twoDigitVersion(priorVersion), "backup." + twoDigitVersion(newVersionNumber)));
        } else {
            newBackup = new File(file1.getParentFile(), file1.getName() + ".backup." + twoDigitVersion(newVersionNumber));
        }

        /*
         * Now we need to make sure the file doesn't exist
         * If it does, keep bumping up the version by one until we
         * find a suitable location
         */

        boolean keepLooking = true;
        while (keepLooking) {
            keepLooking = newBackup.exists();
            if (keepLooking) {
                newVersionNumber++;
                newBackup = new File(file1.getParentFile(), file1.getName() + ".backup." + twoDigitVersion(newVersionNumber));
            }
        }
        return newBackup;
    }

    private static String twoDigitVersion(int versionNumber) {
        // Pads to two digits: 3 gives "03" and 12 gives "12"; values of 100 or more keep all their
        // digits.
        if (versionNumber < 10) {
            return "0" + String.valueOf(versionNumber);
        }
        return Integer.toString(versionNumber);
    }

    public CheckSettingsConfigHelper(FileAccessor fileAccessor) {
        // This constructor leaves autoUpdate null and both flags false, so read prompts about
        // updates and rethrows a missing-file error instead of offering to create the file.
        this.fileAccessor = fileAccessor;
        this.checkSettingsFilename = LIQUIBASE_CHECKS_SETTINGS_CONF;
    }

    public static void sortRulesByPriority(List<AbstractLiquibaseRule> systemRules, CheckSettingsConfig config) {
        // Collect the executable rules of the known system rules
        List<AbstractConfigurableRule> newRuleList = new ArrayList<>(config.getRules().size());
        if (systemRules != null) {
            for (AbstractLiquibaseRule systemRule : systemRules) {
                newRuleList.addAll(config.getExecutableRulesByRuleId(systemRule.getId()));
            }
        }

        // Track any outdated or custom rules
        config.setUnrecognizedRules(config.getRules().stream().filter(r -> !newRuleList.contains(r)).collect(Collectors.toList()));

        // Set the base ruleList back
        config.setRules(newRuleList);
    }

    private boolean addMissingRules(List<AbstractLiquibaseRule> rules, CheckSettingsConfig checkSettingsConfig) {
        // Appends a rule built from the implementation for each system id that has no configured
        // rule; a null list adds nothing.
        boolean updated = false;

        //
        // Add any missing rules to the configuration
        //
        if (rules != null) {
            for (AbstractLiquibaseRule rule : rules) {
                if (checkSettingsConfig.getRuleById(rule.getId())==null) {
                    updated = checkSettingsConfig.getRules().add(AbstractConfigurableRule.fromRuleImplementation(rule));
                }
            }
        }
        return updated;
    }

    private boolean setNewBasicRuleValues(List<AbstractLiquibaseRule> rules, CheckSettingsConfig checkSettingsConfig) {
        // Only null short names, names and descriptions are filled from the implementation, and
        // existing values are kept; returns true if any field was filled.
        boolean updated = false;

        //
        // Fill in missing short names, names and descriptions of configured rules
        //
        if (rules != null) {
            for (AbstractLiquibaseRule rule : rules) {
                AbstractConfigurableRule configuredRule = checkSettingsConfig.getRuleById(rule.getId());
                if (configuredRule != null) {
                    if (configuredRule.getShortName()==null) {
                        configuredRule.setShortName(rule.getShortName());
                        updated = true;
                    }
                    if (configuredRule.getName()==null) {
                        configuredRule.setName(rule.getName());
                        updated = true;
                    }
                    if (configuredRule.getDescription()==null) {
                        configuredRule.setDescription(rule.getDescription());
                        updated = true;
                    }
                }
            }
        }
        return updated;
    }

    public void write(CheckSettingsConfig checkSettingsConfig, boolean createMissingFiles) {
        // The modification time is refreshed on every save, while the creation time is set only
        // when absent. The config's resource and the current filename are both passed to the
        // accessor.
        checkSettingsConfig.setFileModified(new Date());
        if (checkSettingsConfig.getFileCreated() == null) {
            checkSettingsConfig.setFileCreated(new Date());
        }
        String text = checkSettingsConfig.toYaml();
        fileAccessor.writeFileContents(checkSettingsConfig.getResource(), checkSettingsFilename, text, createMissingFiles);
    }

    public void write(CheckSettingsConfig checkSettingsConfig) {
        // Saves without asking the accessor to create missing files.
        write(checkSettingsConfig, false);
    }
}
