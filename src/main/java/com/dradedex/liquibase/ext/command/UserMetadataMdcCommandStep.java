package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.config.ExtendedLiquibaseCommandLineConfiguration;
import com.dradedex.liquibase.ext.flow.action.LiquibaseCommandAction;
import com.dradedex.liquibase.ext.logging.custommdc.CustomLogDataFile;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import liquibase.Scope;
import liquibase.command.CleanUpCommandStep;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.CommandStep;
import liquibase.configuration.ConfiguredValue;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.CommandValidationException;
import liquibase.integration.commandline.LiquibaseCommandLineConfiguration;
import liquibase.license.LicenseServiceUtils;
import liquibase.logging.mdc.MdcObject;
import liquibase.resource.Resource;
import liquibase.util.CollectionUtil;
import liquibase.util.StringUtil;

/**
 * Adds user metadata from the custom log data file to the MDC and keeps the final set open after
 * clean-up.
 */
public class UserMetadataMdcCommandStep implements CommandStep, CleanUpCommandStep {

    public static String[] COMMAND_NAME = {"userMetadataMdc"};
    private Resource customLogDataResource;
    /**
     * Hidden argument, default true; commands that run this step more than once can set it to
     * false to log metadata each time.
     */
    public static final CommandArgumentDefinition<Boolean> RUN_ONCE;

    /**
     * Tracks how many times this command step was executed.
     *
     * This command step runs for every command that is executed, but only needs to run once.
     */
    private static final AtomicInteger EXECUTION_COUNT = new AtomicInteger(0);
    /**
     * Static, so MDC entries opened by any instance stay in the list until some instance's cleanUp
     * closes them.
     */
    private static final List<MdcObject> ADDED_MDC_OBJECTS = new ArrayList<>();
    private Map<String, Object> finalLogUserMetadata = new HashMap<>();
    private MdcObject finalMdcObject;

    static {
        final CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        RUN_ONCE = builder.argument("runOnce", Boolean.class)
                .defaultValue(true)
                .hidden()
                .description("If true, the user metadata will only be inserted one time. This is the default behavior. There are some commands, like rollback-one-update which trigger multiple executions of this command step. To output user metadata (potentially) multiple times, set this to false.").build();
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public int getOrder(CommandDefinition commandDefinition) {
        // make sure that this runs first
        return 1;
    }

    private boolean shouldRun(CommandScope commandScope) {
        ConfiguredValue<String> currentConfiguredValue = ExtendedLiquibaseCommandLineConfiguration.CUSTOM_LOG_DATA_FILE.getCurrentConfiguredValue();
        boolean exceededExecutionCountLimit = false;

        if (commandScope != null) {
            // Unboxes the argument; this relies on the default value of true whenever the argument
            // is not set.
            boolean runOnce = commandScope.getArgumentValue(RUN_ONCE);
            if (runOnce) {
                exceededExecutionCountLimit = EXECUTION_COUNT.get() >= 1;
            }
        }

        // Runs only if the run-once limit is not reached, the custom log data file is configured
        // and a Pro license is valid.
        return !exceededExecutionCountLimit && currentConfiguredValue.found() && LicenseServiceUtils.isProLicenseValid();
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {

    }

    @Override
    public void validate(CommandScope commandScope) throws CommandValidationException {
        if (shouldRun(commandScope)) {
            try {
                // Loading the file here makes a missing or unreadable file fail validation before
                // any command work starts.
                customLogDataResource = CustomLogDataFile.getResource();
            } catch (CommandValidationException e) {
                // Rethrow the CommandValidationException because it is already formatted as expected.
                throw e;
            } catch (Exception e) {
                // If an exception occurs while reading the file, wrap it in a CommandValidationException.
                throw new CommandValidationException(e);
            }
        }
    }

    private boolean commandNameMatches(String commandName, CommandDefinition currentlyExecutingCommand) {
        // the commandName and currentlyExecutingCommand are processed in slightly different ways in order to get an accurate representation of the user-provided commandName input.
        String executingCommandNameSpace = getCommandName(currentlyExecutingCommand, " ");
        String executingCommandNameDash = getCommandName(currentlyExecutingCommand, "-");
        String executingCommandName = getCommandName(currentlyExecutingCommand, "");

        // strip out the 'liquibase.command.' prefix
       commandName = commandName.toLowerCase().replace("liquibase.command.", "");
        // check to see if the commandName is an alias
        try {
            // When alias lookup fails, the lowercased name is used as it is.
            commandName = LiquibaseCommandAction.getActualCommandName(commandName)[0];
        } catch (Exception e) {
            // ignore it
        }

        // Matches the name joined by spaces, by dashes or with no separator, so "update-sql",
        // "update sql" and "updatesql" all match.
        return commandName.equalsIgnoreCase(executingCommandNameSpace) || commandName.equalsIgnoreCase(executingCommandNameDash) || commandName.equalsIgnoreCase(executingCommandName);
    }

    private String getCommandName(CommandDefinition commandDefinition, String delimiter) {
        return StringUtil.join(commandDefinition.getName(), delimiter);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        if (shouldRun(resultsBuilder.getCommandScope())) {
            // Counted before the file check, so with runOnce a missing file still uses up the
            // single run.
            EXECUTION_COUNT.getAndIncrement();
            finalLogUserMetadata = new HashMap<>();

            // customLogDataResource is set in validate only when shouldRun held, so this assumes
            // validate ran first with the same result.
            if (!customLogDataResource.exists()) {
                return;
            }

            try {
                Map<String, Object> customMdcData = CustomLogDataFile.getFileContents();

                if (customMdcData != null) {
                    logMdcData(resultsBuilder, customMdcData);
                }
            } catch (Exception e) {
                String message = String.format("ERROR: Invalid or malformed YAML file detected in%n '%s' specified in custom-log-data-file property.%nLearn more about customizing structured logging output at https://docs.liquibase.com/structured-logging", ProStringUtil.stripUriPrefix(CustomLogDataFile.getResource().getUri()));

                Scope.getCurrentScope().getLog(UserMetadataMdcCommandStep.class).severe(message);

                throw new CommandExecutionException(message, e);
            }
        }
    }

    private void logMdcData(CommandResultsBuilder resultsBuilder, Map<String, Object> customMdcData) {
        ExtendedLiquibaseCommandLineConfiguration.CustomLogDataFrequency globalCustomLogDataFrequency = ExtendedLiquibaseCommandLineConfiguration.CUSTOM_LOG_DATA_FREQUENCY.getCurrentValue();
        Level currentLogLevel = LiquibaseCommandLineConfiguration.LOG_LEVEL.getCurrentValue();
        Map<String, Object> displayOnce = new HashMap<>();
        Map<String, Object> repeated = new HashMap<>();

        for (Map.Entry<String, Object> stringListEntry : customMdcData.entrySet()) {
            String commandName = stringListEntry.getKey();
            // Unchecked cast; each top-level YAML key must map to a list of maps, or iteration
            // fails and run reports a malformed file.
            List<LinkedHashMap<String, Object>> userMetadata = (List<LinkedHashMap<String, Object>>) stringListEntry.getValue();

            // Entries under "liquibase.userMetadata" apply to every command; other keys apply only
            // to the matching command.
            boolean shouldLogMdcData = commandName.equalsIgnoreCase("liquibase.usermetadata") || commandNameMatches(commandName, resultsBuilder.getCommandScope().getCommand());

            if (!shouldLogMdcData) {
                continue;
            }

            for (LinkedHashMap<String, Object> userMetadatum : userMetadata) {
                String dataKey = CollectionUtil.findKeyInMapIgnoreCase("data", userMetadatum);
                Object dataObject = userMetadatum.get(dataKey);

                // put the stored data in the appropriate Map
                if (dataObject instanceof Map) {
                    if (shouldDisplayOnce(userMetadatum, globalCustomLogDataFrequency)) {
                        // Later entries overwrite earlier ones that use the same key.
                        displayOnce.putAll((Map<String, Object>) dataObject);
                    } else {
                        repeated.putAll((Map<String, Object>) dataObject);
                    }
                } else {
                    Scope.getCurrentScope().getLog(getClass()).warning("The supplied 'data' for '" + commandName + "' is not valid.");
                }
            }
        }

        // values from the "once" map take precedence over "repeated" values for the same key
        Map<String, Object> combined = new HashMap<>();
        combined.putAll(repeated);
        combined.putAll(displayOnce);

        // The combined metadata is attached to one log line only and is removed when the block
        // closes.
        try (MdcObject userMetadataMdc = Scope.getCurrentScope().addMdcValue("userMetadata", combined, false)) {
            Scope.getCurrentScope().getLog(getClass()).log(currentLogLevel, "MDC: " + customLogDataResource.getPath(), null);
        }

        // this will store the contents that will be repeatedly logged
        if (!repeated.isEmpty()) {
            // Repeated metadata stays in the MDC for every later log line until cleanUp closes it.
            ADDED_MDC_OBJECTS.add(Scope.getCurrentScope().addMdcValue("userMetadata", repeated, false));
        }

        // temporarily store the combined Map contents so that it can be logged in the final log statement
        if (!combined.isEmpty()) {
            finalLogUserMetadata = new HashMap<>(combined);
        }
    }

    private boolean shouldDisplayOnce(LinkedHashMap<String, Object> userMetadatum, ExtendedLiquibaseCommandLineConfiguration.CustomLogDataFrequency globalCustomLogDataFrequency) {
        String customLogDataFrequencyKey = CollectionUtil.findKeyInMapIgnoreCase("customLogDataFrequency", userMetadatum);

        if (customLogDataFrequencyKey == null) {
            // this means that there is no customLogDataFrequency YAML specific for this loop
            // now, we rely on whatever is specified in the global customLogDataFrequency property
            return globalCustomLogDataFrequency.equals(ExtendedLiquibaseCommandLineConfiguration.CustomLogDataFrequency.ONCE);
        } else {
            // this means that there IS a customLogDataFrequency YAML specific for this loop
            // now, we ignore whatever is specified in the global customLogDataFrequency property
            String customLogDataFrequencyValue = String.valueOf(userMetadatum.get(customLogDataFrequencyKey));
            // An unknown frequency value throws IllegalArgumentException, which run turns into the
            // malformed-file error.
            ExtendedLiquibaseCommandLineConfiguration.CustomLogDataFrequency customLogDataFrequency = ExtendedLiquibaseCommandLineConfiguration.CustomLogDataFrequency.valueOf(customLogDataFrequencyValue.toUpperCase());
            return customLogDataFrequency.equals(ExtendedLiquibaseCommandLineConfiguration.CustomLogDataFrequency.ONCE);
        }
    }


    @Override
    public List<Class<?>> requiredDependencies() {
        return null;
    }

    @Override
    public List<Class<?>> providedDependencies() {
        return null;
    }

    @Override
    public boolean isInternal() {
        return true;
    }

    @Override
    public void cleanUp(CommandResultsBuilder resultsBuilder) {
        // make sure to close the previously added mdc objects
        for (MdcObject addedMdcObject : ADDED_MDC_OBJECTS) {
            addedMdcObject.close();
        }
        // Cleared after closing, so later clean-ups do not close the same objects again.
        ADDED_MDC_OBJECTS.clear();


        // make sure to close the previous mdc object if it is open
        if (finalMdcObject != null) {
            // Closes the metadata left open by the previous clean-up before a new set is added.
            finalMdcObject.close();
            finalMdcObject = null;
        }

        // add the final user metadata mdc object, which stays open after this step's clean-up
        if (!finalLogUserMetadata.isEmpty()) {
            // Left open on purpose so the final log output still carries the user metadata; the
            // next cleanUp closes it.
            finalMdcObject = Scope.getCurrentScope().addMdcValue("userMetadata", finalLogUserMetadata, false);
            finalLogUserMetadata = new HashMap<>();
        }
    }
}
