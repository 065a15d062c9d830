/*
 * Renders the results of a quality-checks run as console text and works out the severity the run
 * should report. outputChecksResults is the single entry point. It writes issue summaries,
 * validated-object lists, executed or skipped check lists and parser or unsupported-type notices
 * to the command's output stream in a fixed order, and each section is gated by the requested
 * ChecksOutput options. A shared AtomicReference carries the highest severity found while the
 * changelog and database summaries run through the generic outputChecksResultsSummary. That method
 * buffers formatted Entry objects, then emits them either in discovery order or grouped by
 * severity. License and help notices go to the scope UI instead of the output stream.
 */
package com.dradedex.liquibase.ext.command.checks;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRuleParameter;
import com.dradedex.liquibase.ext.rules.api.SeverityEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;
import com.dradedex.liquibase.ext.rules.core.LiquibaseQualityCheckResult;
import com.dradedex.liquibase.ext.rules.core.LiquibaseRuleResult;
import com.dradedex.liquibase.ext.rules.core.RuleCombination;
import com.dradedex.liquibase.ext.rules.core.RuleIteration;
import com.dradedex.liquibase.ext.util.DatabaseObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.command.CommandResultsBuilder;
import liquibase.database.Database;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.license.LicenseService;
import liquibase.license.LicenseServiceFactory;
import liquibase.license.LicenseServiceUtils;
import liquibase.structure.DatabaseObject;
import liquibase.util.StringUtil;
import lombok.SneakyThrows;

public class ChecksRunConsoleOutputHelper {

    /**
     * Private so the class is used only through its static methods.
     */
    private ChecksRunConsoleOutputHelper() {
    }

    /**
     * Prints every enabled section and returns the worst severity seen among failed rule
     * iterations, starting from INFO. Either result set may be null, meaning that kind of check
     * did not run, and each section tests for null itself. The returned severity is raised only
     * inside the issue summaries, so when shouldDisplayIssues rejects the outputs the method
     * returns INFO no matter what failed.
     */
    public static SeverityEnum outputChecksResults(
            CommandResultsBuilder commandResultsBuilder, 
            EngineResults<ChangeSet> changelogResults, 
            EngineResults<DatabaseObject> databaseChecksResults, 
            LazyDatabaseSnapshot lazyDatabaseSnapshot,
            String databaseConnectionName,
            boolean verbose, 
            List<AbstractLiquibaseRule> rules, 
            boolean shouldExecuteDatabaseChecks,
            LinkedHashSet<ChecksOutput> outputs, 
            Integer ruleCodeOverride) {
        // Held in an AtomicReference so the summary helpers can raise it in place; here it serves
        // as a mutable holder passed to other methods.
        AtomicReference<SeverityEnum> severity = new AtomicReference<>(SeverityEnum.INFO);

        // Returns INFO with no output at all, not even the trailing INFO notices, when both result
        // maps are empty and no check was skipped for licensing.
        if (noRulesToReport(changelogResults, databaseChecksResults)) {
            return severity.get();
        }

        LicenseServiceFactory factory = Scope.getCurrentScope()
                .getSingleton(LicenseServiceFactory.class);
        LicenseService licenseService = factory.getLicenseService();
        int daysTilExpiration = licenseService.daysTilExpiration();

        if (changelogResults != null && ChecksOutput.shouldDisplayIssues(outputs)) {
            outputChangelogChecksResultsSummary(changelogResults.getResults(), commandResultsBuilder, severity, outputs,
                    ruleCodeOverride);
        }

        if (databaseChecksResults != null && ChecksOutput.shouldDisplayIssues(outputs)) {
            outputDatabaseChecksResultsSummary(databaseChecksResults.getResults(), commandResultsBuilder, severity,
                    outputs, ruleCodeOverride);
        }

        // The per-changeset validated list also needs a valid Pro license; the database objects
        // list below does not.
        if (LicenseServiceUtils.isProLicenseValid() && changelogResults != null &&
                (outputs.contains(ChecksOutput.all) || outputs.contains(ChecksOutput.validated))) {
            outputChangesetsValidatedList(changelogResults.getResults(), commandResultsBuilder);
        }

        // Gated on shouldExecuteDatabaseChecks rather than on databaseChecksResults, so a null
        // snapshot is handled by the callee's own early return.
        if (shouldExecuteDatabaseChecks &&
                (outputs.contains(ChecksOutput.all) || outputs.contains(ChecksOutput.validated))) {
            outputDatabaseObjectsValidatedList(lazyDatabaseSnapshot, verbose, commandResultsBuilder);
        }

        // The changelog and database executed-check lists get separate titles, and the database
        // title names the connection.
        if ((changelogResults != null
                && (outputs.contains(ChecksOutput.all) || outputs.contains(ChecksOutput.checksrun)))) {
            printListOfChecksWithInlineShortNames(new ArrayList<>(changelogResults.getExecutedRules()),
                    commandResultsBuilder, "Checks run against each changeset:", rules);
        }

        if ((databaseChecksResults != null
                && (outputs.contains(ChecksOutput.all) || outputs.contains(ChecksOutput.checksrun)))) {
            printListOfChecksWithInlineShortNames(new ArrayList<>(databaseChecksResults.getExecutedRules()),
                    commandResultsBuilder, String.format("Checks run against database %s:", databaseConnectionName),
                    rules);
        }

        // sqlparserfails lists the changesets that have rules skipped because of an exception.
        if ((changelogResults != null && !changelogResults.getResults().isEmpty()
                && (outputs.contains(ChecksOutput.all) || outputs.contains(ChecksOutput.sqlparserfails)))) {
            printChangeSetsWithSkippedChecks(commandResultsBuilder, changelogResults.getResults());
        }
        
        // License-skipped checks are listed whenever there are any, whatever the checks-output
        // options say.
        if (changelogResults != null) {
            printListOfChecksWithInlineShortNames(changelogResults.getSkippedBecauseOfLicenceRules(),
                    commandResultsBuilder, "Changelog Checks Skipped, No Pro License Found:", rules);
        }

        if (databaseChecksResults != null) {
            printListOfChecksWithInlineShortNames(databaseChecksResults.getSkippedBecauseOfLicenceRules(),
                    commandResultsBuilder, "Database Checks Skipped Due to Missing License:", rules);
        }

        if (changelogResults != null && (outputs.contains(ChecksOutput.all) || outputs.contains(ChecksOutput.skippedchecks))) {
            printChangeSetsWithInvalidChangesetTypeFailures(commandResultsBuilder, changelogResults.getResults(), verbose);
        }

        // Only a license with fewer than zero days left produces the license info message, and it
        // goes to the UI, not the command output stream.
        if (daysTilExpiration < 0) {
            sendMessageToUi(licenseService.getLicenseInfo());
        }

        // These two notices are sent on every call that gets past the early return.
        sendMessageToUi("INFO: Customize this output with the 'checks-output' property. See list of options with 'liquibase checks run --help' or https://docs.vendor.example/quality-checks");

        sendMessageToUi("INFO: The return code of all SQL Parser failures can be customized by setting the --sql-parser-fail-severity/LIQUIBASE_COMMAND_CHECKS_RUN_SQL_PARSER_FAIL_SEVERITY property, including setting it to '0' to prevent job interruptions. Learn more at https://docs.vendor.example/quality-checks");

        return severity.get();
    }

    /**
     * True only when both result sets are null or empty and neither records license-skipped rules;
     * a null set counts as empty in every test.
     */
    private static boolean noRulesToReport(EngineResults<ChangeSet> changelogResults, EngineResults<DatabaseObject> databaseChecksResults) {
        return (changelogResults == null || changelogResults.getResults().isEmpty())
        && (databaseChecksResults == null || databaseChecksResults.getResults().isEmpty())
        && (changelogResults == null || changelogResults.getSkippedBecauseOfLicenceRules().isEmpty())
        && (databaseChecksResults == null || databaseChecksResults.getSkippedBecauseOfLicenceRules().isEmpty());
    }

    /**
     * Writes nothing for an empty list. The TreeMap sorts rule names alphabetically, while short
     * names keep their input order and duplicates are kept. Example: combinations (B,b1), (A,a1),
     * (A,a2) print the title, then "  A (Short names: a1, a2)", then "  B (Short names: b1)", then
     * a blank line.
     */
    private static void printListOfChecksWithInlineShortNames(List<RuleCombination> executedRules, CommandResultsBuilder commandResultsBuilder, String title, List<AbstractLiquibaseRule> rules) {
        if (executedRules.isEmpty()) {
            return;
        }

        Map<String, List<String>> shortNamesByRuleName = executedRules.stream()
                    .collect(Collectors.groupingBy(
                                    x -> x.rule.getName(),
                                    TreeMap::new,  // to ensure rules are sorted 
                                    Collectors.mapping(x -> x.configurableRule.getShortName(rules), Collectors.toList())
                            )
                    );

        StringBuilder sb = new StringBuilder(title).append(System.lineSeparator());
        for (Map.Entry<String, List<String>> e : shortNamesByRuleName.entrySet()) {
            sb.append("  ").append(e.getKey())
                .append(" (Short names: ")
                .append(StringUtil.join(e.getValue(), ", "))
                .append(")").append(System.lineSeparator());
        }

        // The extra line separator leaves a blank line between sections.
        sendMessage(commandResultsBuilder, sb + System.lineSeparator());
    }

    /**
     * Emits one block per changelog file path. The grouping map from groupingBy has no guaranteed
     * order, so file blocks come in no fixed order, while changesets inside a block keep the
     * insertion order of results.
     */
    private static void outputChangesetsValidatedList(LinkedHashMap<ChangeSet, LiquibaseQualityCheckResult> results, CommandResultsBuilder commandResultsBuilder) {
        if (results == null || results.isEmpty()) {
            return;
        }

        Map<String, List<ChangeSet>> changeSetsByFilePath = results.entrySet().stream()
                .collect(Collectors.groupingBy(e -> e.getKey().getFilePath(), Collectors.mapping(Map.Entry::getKey, Collectors.toList())));

        for (Map.Entry<String, List<ChangeSet>> e : changeSetsByFilePath.entrySet()) {
            String key = e.getKey();
            StringBuilder sb = new StringBuilder();
            sb.append("Changesets Validated: in ").append(key).append(System.lineSeparator());

            for (ChangeSet changeSet : e.getValue()) {
                sb.append("  ID: ").append(changeSet.getId())
                    .append("; Author: ").append(changeSet.getAuthor())
                    .append(System.lineSeparator());
            }

            sendMessage(commandResultsBuilder, sb + System.lineSeparator());
        }
    }

    /**
     * Lists, per file path, only the changesets with at least one rule skipped because of an
     * exception, with those rule names joined by commas; file blocks have no guaranteed order.
     */
    private static void printChangeSetsWithSkippedChecks(CommandResultsBuilder commandResultsBuilder, LinkedHashMap<ChangeSet, LiquibaseQualityCheckResult> results) {
        if (results == null || results.isEmpty()) {
            return;
        }

        Map<String, List<Map.Entry<ChangeSet, LiquibaseQualityCheckResult>>> skippedByFilePath = results.entrySet().stream()
                .filter(e -> {
                    LiquibaseQualityCheckResult value = e.getValue();
                    List<String> skippedRules = value.getSkippedBecauseOfExceptionRuleNames();
                    if (!(skippedRules.isEmpty())) {
                        return true;
                    }

                    return false;
                })
                .collect(Collectors.groupingBy(e -> e.getKey().getFilePath()));


        for (Map.Entry<String, List<Map.Entry<ChangeSet, LiquibaseQualityCheckResult>>> e : skippedByFilePath.entrySet()) {
            String key = e.getKey();
            StringBuilder sb = new StringBuilder();
            sb.append("Changeset SQL not parsed in ").append(key)
                .append(" (please review them directly):")
                    .append(System.lineSeparator());

            for (Map.Entry<ChangeSet, LiquibaseQualityCheckResult> entry : e.getValue()) {
                String id = entry.getKey().getId();
                String author = entry.getKey().getAuthor();
                List<String> skippedRules = entry.getValue().getSkippedBecauseOfExceptionRuleNames();
                sb.append("  ID: ").append(id).append("; Author: ").append(author)
                .append(" - Skipped by: ").append(StringUtil.join(skippedRules, ", "))
                    .append(System.lineSeparator());
            }

            sendMessage(commandResultsBuilder, sb + System.lineSeparator());
        }
    }

    /**
     * Collects, per rule name, the changesets whose rule results report an invalid changelog file
     * type, then prints one section sorted by rule name. Nothing is written if no such failure
     * exists.
     */
    private static void printChangeSetsWithInvalidChangesetTypeFailures(CommandResultsBuilder commandResultsBuilder, LinkedHashMap<ChangeSet, LiquibaseQualityCheckResult> results, boolean verbose) {
        if (results == null || results.isEmpty()) {
            return;
        }

        // A TreeMap keyed by rule name gives alphabetical sections, and each CompiledResult
        // gathers that rule's short names and changesets.
        Map<String, CompiledResult> compiledByRule = new TreeMap<>();
        for (Map.Entry<ChangeSet, LiquibaseQualityCheckResult> e : results.entrySet()) {
            ChangeSet changeSet = e.getKey();
            for (LiquibaseRuleResult ruleResult : e.getValue().getInvalidChangesetFileTypeFailures()) {
                // Results returned by getInvalidChangesetFileTypeFailures are checked again here,
                // and those without such failures are skipped.
                if (!ruleResult.hasInvalidChangelogFileTypeFailures()) {
                    continue;
                }

                String name = ruleResult.getRule().getName();
                String shortname = ruleResult.getRuleShortName(false);
                
                CompiledResult compResult;
                // The first failure for a rule creates insertion-ordered sets and later ones add
                // to them, so a changeset or short name repeated for the same rule appears once.
                if (compiledByRule.containsKey(name)) {
                    compResult = compiledByRule.get(name);
                    compResult.changeSets.add(changeSet);
                    compResult.shortnames.add(shortname);
                } else {
                    Set<String> shortNames = new LinkedHashSet<>();
                    shortNames.add(shortname);
                    Set<ChangeSet> changes = new LinkedHashSet<>();
                    changes.add(changeSet);
                    compiledByRule.put(name,
                            new CompiledResult(shortNames, changes));
                }

            }
        }

        if (compiledByRule.isEmpty()) {
            return;
        }

        // Without --verbose, at most three changesets are shown per rule.
        int max = verbose ? Integer.MAX_VALUE : 3;

        StringBuilder sb = new StringBuilder();
        sb.append("Changelogs Checks Skipped Due to unsupported changeset type for this check:")
            .append(System.lineSeparator());

        for (Map.Entry<String, CompiledResult> e : compiledByRule.entrySet()) {
            sb.append("  ").append(e.getKey())
                .append(" (Short names: ")
                .append(StringUtil.join(e.getValue().shortnames, ", "))
                .append(") skipped for:")
                .append(System.lineSeparator());

            // Listed changesets are joined by a comma plus line separator, and each is shown as
            // four spaces followed by id:author.
            sb.append(StringUtil.join(
                        e.getValue().changeSets.stream().limit(max).collect(Collectors.toList()), 
                        "," + System.lineSeparator(), 
                        changeSet -> "    " + changeSet.getId() + ":" + changeSet.getAuthor()
                    )
                );
            sb.append(System.lineSeparator());

            // Example: five changesets without verbose show three, then "(See 2 more changesets
            // ...)"; four would give "1 more changeset" with no plural s.
            if (e.getValue().changeSets.size() > max) {
                int moreCount = e.getValue().changeSets.size() - max;
                boolean plural = moreCount > 1;
                sb.append("    (See ").append(moreCount).append(" more changeset")
                    .append(plural ? "s" : "").append(" by setting command argument --verbose)");
                sb.append(System.lineSeparator());
            }
        }  

        sendMessage(commandResultsBuilder, sb + System.lineSeparator());
    }

    /**
     * Mutable per-rule accumulator whose package-private fields are filled directly by
     * printChangeSetsWithInvalidChangesetTypeFailures.
     */
    static class CompiledResult {
        Set<String> shortnames;

        Set<ChangeSet> changeSets;

        CompiledResult(Set<String> shortnames, Set<ChangeSet> changeSets) {
            this.shortnames = shortnames;
            this.changeSets = changeSets;
        }
    }

    /**
     * Prints a count for each snapshot type that has objects, in DatabaseObjectTypeSortComparator
     * order, and with verbose also the sorted fully qualified names. Returns quietly when no
     * snapshot wrapper is given.
     */
    private static void outputDatabaseObjectsValidatedList(LazyDatabaseSnapshot databaseSnapshot, boolean verbose, CommandResultsBuilder commandResultsBuilder) {
        if (databaseSnapshot == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Database objects Validated:");
        sb.append(System.lineSeparator());
        try {
            // getSnapshot may throw CommandExecutionException, which is rethrown below as the
            // unchecked UnexpectedLiquibaseException, so callers see no checked exception.
            Set<Class<? extends DatabaseObject>> typesToInclude = databaseSnapshot.getSnapshot().getSnapshotControl()
                    .getTypesToInclude();

            List<Class<? extends DatabaseObject>> types = new ArrayList<>(typesToInclude);
            Collections.sort(types, new DatabaseObjectTypeSortComparator());
            for (Class<? extends DatabaseObject> type : types) {
                Set<? extends DatabaseObject> objects = databaseSnapshot.getSnapshot().get(type);
                if (!objects.isEmpty()) {
                    String name = type.getSimpleName();

                    // The type name is left-justified in 20 characters. The count includes every
                    // object of the type, even ones the verbose listing below leaves out.
                    sb.append(String.format("     %-20s: %d%n", StringUtil.upperCaseFirst(name), objects.size()));
                    if (verbose) {
                        Database database = databaseSnapshot.getDatabase();
                        ArrayList<DatabaseObject> sortedObjs = new ArrayList<DatabaseObject>(objects);
                        Collections.sort(sortedObjs, new DatabaseObjectSortComparator());
                        for (DatabaseObject object : sortedObjs) {
                            // Objects that the database reports as Liquibase's own are not listed
                            // by name.
                            if (!database.isLiquibaseObject(object)) {
                                sb.append(String.format("                    %s%n",
                                        DatabaseObjectUtils.buildFullyQualifiedName(object)));
                            }
                        }
                    }
                }
            }

            if (verbose) {
                sb.append("To reduce details unset the --verbose property").append(System.lineSeparator());
            } else {
                sb.append("To increase details set the --verbose property").append(System.lineSeparator());
            }
        } catch (CommandExecutionException e) {
            throw new UnexpectedLiquibaseException(e);
        }

        sendMessage(commandResultsBuilder, sb + System.lineSeparator());
    }

    /**
     * Shared by the changelog and database summaries, with T as the checked item.
     * displayMessageExtractor turns the item and its failing iteration into the item-specific
     * lines. Only failed iterations of failed rules that carry messages become entries.
     */
    private static <T> void outputChecksResultsSummary(LinkedHashMap<T, LiquibaseQualityCheckResult> results,
            CommandResultsBuilder commandResultsBuilder,
            AtomicReference<SeverityEnum> severity,
            LinkedHashSet<ChecksOutput> checksOutput,
            String header,
            BiFunction<T, RuleIteration, String> displayMessageExtractor,
            Integer ruleCodeOverride) {
        if (results == null || results.isEmpty()) {
            return;
        }

        boolean printHeader = false;
        List<Entry> checksOutputList = new ArrayList<>();

        for (Map.Entry<T, LiquibaseQualityCheckResult> checksResults : results.entrySet()) {
            T entryObject = checksResults.getKey();
            LiquibaseQualityCheckResult qualityCheckResult = checksResults.getValue();
            for (LiquibaseRuleResult ruleResult : qualityCheckResult.getRuleResults()) {
                if (ruleResult.hasRuleSucceeded()) {
                    continue;
                }

                AbstractLiquibaseRule rule = ruleResult.getRule();

                for (RuleIteration execution : ruleResult.getExecutions()) {
                    if (execution.isSuccess()) {
                        continue;
                    }

                    if (execution.getMessages().isEmpty()) {
                        continue;
                    }

                    // Severity comes from the rule result, with ruleCodeOverride passed through.
                    SeverityEnum ruleSeverity = ruleResult.getRuleSeverity(ruleCodeOverride);

                    // The shared severity is raised before the console filter below, so an issue
                    // hidden from output still counts toward the returned severity. Only a
                    // strictly greater getValue replaces the current one.
                    if (ruleSeverity.getValue() > severity.get().getValue()) {
                        severity.set(ruleSeverity);
                    }

                    if (!ruleSeverity.shouldOutputToChecksRunConsole(checksOutput)) {
                        continue;
                    }

                    // The header is written directly, and only once, when the first visible entry
                    // is found, so no header appears if every issue is filtered out. Entries are
                    // buffered and written after it.
                    if (!printHeader) {
                        sendMessage(commandResultsBuilder, header);
                        printHeader = true;
                    }

                    String displayMessage = execution.buildDisplayMessage();
                    StringBuilder sb = new StringBuilder();
                    // The short-name text is appended straight after the rule name with no
                    // separator, and this line separator ends it.
                    String shortNameInfo = ruleResult.getRuleShortName() + System.lineSeparator();
                    sb.append("Check Name:         ").append(rule.getName())
                    .append(shortNameInfo)
                    .append(displayMessageExtractor.apply(entryObject, execution))
                    .append(addConstraintIfAvailable(ruleResult))
                    .append("Check Severity:     ")
                    .append(ruleSeverity)
                    .append(" (Return code: ")
                    .append(ruleSeverity.getExitValue())
                    .append(")")
                    .append(System.lineSeparator())
                    .append("Message:            ")
                    .append(displayMessage);

                    // Each entry ends with a blank line so issues stay apart in the output.
                    checksOutputList.add(
                        new Entry(ruleSeverity, 
                        sb + System.lineSeparator() + System.lineSeparator()));
                }
            }
        }

        // Checks whether the provided checksOutput is not null and whether it contains any of the severity-related keys
        if (checksOutput != null && checksOutput.stream().anyMatch(ChecksOutput.SEVERITY_RELATED_KEYS::contains)) {
            // If true, loops through each ChecksOutput object in the checksOutput collection
            for (ChecksOutput output : checksOutput) {
                // Only severity-related ChecksOutput objects are handled
                if (output.isSeverityRelated()) {
                    // Retrieves the corresponding SeverityEnum for the current ChecksOutput
                    // object
                    SeverityEnum correspondingSeverityEnum = output.getCorrespondingSeverityEnum();
                    // For each Entry in the checksOutputList, it checks if the severityEnum of the
                    // current list item matches the correspondingSeverityEnum of the current
                    // checksOutput object
                    checksOutputList.forEach(item -> {
                        // With severity keys present, entries print grouped by severity in the
                        // insertion order of checksOutput. An entry whose severity matches no key
                        // is not printed at all.
                        if (item.severityEnum == correspondingSeverityEnum) {
                            // Calls the sendMessage method with the commandResultsBuilder and the message
                            // of the current list item
                            sendMessage(commandResultsBuilder, item.message);
                        }
                    });
                }
            }
        } else {
            // If false, loops through each Entry in the checksOutputList
            checksOutputList.forEach(item -> {
                // Calls the sendMessage method with the commandResultsBuilder and the message
                // of the current list item
                sendMessage(commandResultsBuilder, item.message);
            });
        }
    }

    /**
     * In the database variant the header starts with an extra line separator, and each entry shows
     * the object type, name and fully qualified location.
     */
    private static void outputDatabaseChecksResultsSummary(LinkedHashMap<DatabaseObject, LiquibaseQualityCheckResult> results,
            CommandResultsBuilder commandResultsBuilder, AtomicReference<SeverityEnum> severity,
            LinkedHashSet<ChecksOutput> checksOutput,
            Integer ruleCodeOverride) {

        String header = System.lineSeparator() + "DATABASE CHECKS" + System.lineSeparator()
                    + "---------------" + System.lineSeparator()
                    + "Validation of the database snapshot found the following issues:" + System.lineSeparator()
                    + System.lineSeparator();

        outputChecksResultsSummary(results, commandResultsBuilder, severity, checksOutput, header,
                (dbObj, execution) -> {
            // " (Pro)" is added when isDatabaseObjectPro reports that the object type is not
            // snapshotted by default.
            String pro = ChecksRunConsoleOutputHelper.isDatabaseObjectPro(dbObj) ? " (Pro)" : "";
                    StringBuilder sb = new StringBuilder();
                    sb.append("Object Type:        ")
                            .append(dbObj.getObjectTypeName()).append(pro)
                            .append(System.lineSeparator())
                            .append("Object Name:        ")
                            .append(dbObj.getName())
                            .append(System.lineSeparator())
                            .append("Object Location:    ")
                            .append(DatabaseObjectUtils.buildFullyQualifiedName(dbObj))
                            .append(System.lineSeparator());
                    return sb.toString();
        }, ruleCodeOverride);
    }

    /**
     * Returns an empty string unless the rule result has a dynamic rule with a CONSTRAINT
     * parameter. The parameter value must be a String, or the cast throws ClassCastException.
     */
    private static String addConstraintIfAvailable(LiquibaseRuleResult ruleResult) {
        if (ruleResult.getDynamicRule() == null) {
            return "";
        }
        DynamicRuleParameter param = ruleResult.getDynamicRule().getParameter(DynamicRuleParameterEnum.CONSTRAINT);
        if(param == null) {
            return "";
        }
        String constraint = (String) param.getValue();
        StringBuilder sb = new StringBuilder()
                .append("Constraints:        ")
                .append(constraint)
                .append(System.lineSeparator());
        return sb.toString();
    }

    /**
     * In the changelog variant each entry shows the changeset id, marked when the failing
     * iteration ran against rollback code, and the file path.
     */
    private static void outputChangelogChecksResultsSummary(LinkedHashMap<ChangeSet, LiquibaseQualityCheckResult> results,
            CommandResultsBuilder commandResultsBuilder, AtomicReference<SeverityEnum> severity,
            LinkedHashSet<ChecksOutput> checksOutput,
            Integer ruleCodeOverride) {

        String header = new StringBuilder()
                .append("CHANGELOG CHECKS")
                .append(System.lineSeparator())
                .append("----------------")
                .append(System.lineSeparator())
                .append("Checks completed validation of the changelog and found the following issues:")
                .append(System.lineSeparator())
                .append(System.lineSeparator())
                .toString();

        outputChecksResultsSummary(results, commandResultsBuilder, severity, checksOutput, header,
                (changeSet, execution) -> {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Changeset ID:       ")
                            .append(changeSet.getId())
                            .append(execution.isRollback() ? " - ROLLBACK CODE" : "")
                            .append(System.lineSeparator())
                            .append("Changeset Filepath: ")
                            .append(changeSet.getFilePath())
                            .append(System.lineSeparator());
                    return sb.toString();
        }, ruleCodeOverride);
    }

    /**
     * The result is the negation of snapshotByDefault. The current license service is unregistered
     * around that call and registered again afterwards, so later license lookups find it again.
     */
    private static boolean isDatabaseObjectPro(DatabaseObject dbObj) {

        LicenseServiceFactory factory = Scope.getCurrentScope().getSingleton(LicenseServiceFactory.class);
        LicenseService service = factory.getLicenseService();
        factory.unregister(service);
        boolean isPro = !dbObj.snapshotByDefault();
        factory.register(service);
        return isPro;
    }

    @SneakyThrows
    private static void sendMessage(CommandResultsBuilder commandResultsBuilder, String s) {
        commandResultsBuilder.getOutputStream().write(s.getBytes());
    }

    /**
     * Goes through the current scope's UI, separate from the command output stream that
     * sendMessage uses.
     */
    private static void sendMessageToUi(String s) {
        Scope.getCurrentScope().getUI().sendMessage(s);
    }

}
