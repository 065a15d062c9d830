/*
 * Builds a drift report from the diff results of a diff or diff-changelog command and fails the
 * command when an earlier step recorded a non-zero drift exit code. run reads the report
 * arguments, both databases and the DiffResult from the shared command scope and results builder.
 * It counts the differences and decides whether to add per-category JSON and a unified SQL diff or
 * only object listings. It then gathers run metadata into DriftReportParameters and hands them to
 * DriftReport. getOrder places the step at 1120 so it runs after the steps that publish its
 * inputs, and the report file is written before any drift failure is thrown.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.arguments.DriftDetectionArguments;
import com.dradedex.liquibase.ext.command.helpers.ReportCommandArguments;
import com.dradedex.liquibase.ext.config.ReportConfiguration;
import com.dradedex.liquibase.ext.diff.FormattedDiffModel;
import com.dradedex.liquibase.ext.exception.DriftThresholdExceededException;
import com.dradedex.liquibase.ext.reports.ReportArguments;
import com.dradedex.liquibase.ext.reports.ReportUtils;
import com.dradedex.liquibase.ext.reports.drift.DriftReport;
import com.dradedex.liquibase.ext.reports.drift.DriftReportParameters;
import com.dradedex.liquibase.ext.reports.drift.ReportObjectContainer;
import com.dradedex.liquibase.ext.reports.drift.TextDriftReport;
import com.dradedex.liquibase.ext.reports.drift.UnifiedDiffUtil;
import com.dradedex.liquibase.ext.reports.drift.parameters.DiffInfo;
import com.dradedex.liquibase.ext.reports.drift.parameters.DriftReportDatabaseInfo;
import com.dradedex.liquibase.ext.reports.drift.parameters.ReportInfo;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.DiffChangelogCommandStep;
import liquibase.command.core.DiffCommandStep;
import liquibase.command.core.helpers.DbUrlConnectionArgumentsCommandStep;
import liquibase.command.core.helpers.DiffOutputControlCommandStep;
import liquibase.command.core.helpers.PreCompareCommandStep;
import liquibase.command.core.helpers.ReferenceDbUrlConnectionCommandStep;
import liquibase.command.providers.ReferenceDatabase;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.exception.LiquibaseErrors;
import liquibase.snapshot.SnapshotControl;
import liquibase.util.LiquibaseUtil;
import liquibase.util.NetUtil;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.SystemProperties;

/**
 * Command step that generates a drift report from the DiffResult of a diff or diff-changelog command.
 */
public class DriftReportCommandStep extends AbstractCommandStep {

    /**
     * The main command names for this step
     */
    public static String[] COMMAND_NAME = {"driftReport"};
    /**
     * These are literal unformatted patterns, e.g. "Diff-report-dd-MMM-yyyy-HHmmss"; a report name
     * equal to either one is treated as the default and replaced in run.
     */
    private static final List<String> DEFAULT_REPORT_NAMES = Arrays.asList(
            String.format("Diff-report-%s", "dd-MMM-yyyy-HHmmss"),
            String.format("Diff-changelog-report-%s", "dd-MMM-yyyy-HHmmss")
    );

    /**
     * The command name
     *
     * @return COMMAND_NAME
     */
    @Override
    public String[][] defineCommandNames() {
        // Wraps the single name array as the only command path this step registers under.
        return new String[][]{COMMAND_NAME};
    }

    /**
     * @return a List of all dependencies
     */
    @Override
    public List<Class<?>> requiredDependencies() {
        // Declaring these makes the command framework require providers for each type before run,
        // which then reads them through getDependency.
        return Arrays.asList(
                DiffResult.class,
                FormattedDiffModel.class,
                Database.class,
                ReferenceDatabase.class,
                ReportCommandArguments.class,
                DriftDetectionArguments.class
        );
    }

    /**
     * Hide this command
     *
     * @param commandDefinition the command definition
     */
    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        // Arrays.equals compares element by element, so only the standalone driftReport definition
        // is hidden; diff and diff-changelog stay visible.
        if (Arrays.equals(commandDefinition.getName(), COMMAND_NAME)) {
            commandDefinition.setHidden(true);
        }
    }

    /**
     * Generate the report
     *
     * @param resultsBuilder CommandResultsBuilder
     * @throws Exception
     */
    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        // The dependency registered under ReportCommandArguments is used through the
        // ReportArguments type.
        ReportArguments reportArguments = (ReportArguments) commandScope.getDependency(ReportCommandArguments.class);

        // exit early if report should not be generated
        if (reportArguments.ignoreReport()) {
            // Returning here skips everything below, including the drift-exit-code failure, so an
            // ignored report never fails the command.
            return;
        }

        String path = reportArguments.getPath();
        reportArguments.getFormat();
        String name = reportArguments.getName();

        // One timestamp is taken so the generated name reflects a single instant.
        LocalDateTime timeNow = LocalDateTime.now();

        // determine which name to use
        if (DEFAULT_REPORT_NAMES.contains(name)) {
            // A default pattern becomes "Drift-report-" followed by the formatted time; any custom
            // name is kept unchanged.
            name = String.format("Drift-report-%s", reportArguments.buildReportDateFormat(timeNow));
        }

        Scope.getCurrentScope().getUI().sendMessage("Generating drift report...");

        Database database = (Database) commandScope.getDependency(Database.class);
        Database referenceDatabase = (Database) commandScope.getDependency(ReferenceDatabase.class);
        // The DiffResult comes from an earlier step's results by name, not from the scope's
        // dependencies.
        DiffResult diffResult = (DiffResult) resultsBuilder.getResult(DiffCommandStep.DIFF_RESULT.getName());
        String hostName = NetUtil.getLocalHostName();
        String localUser = SystemProperties.getUserName();
        // Published by an earlier step; null and 0 both mean no drift failure should be raised.
        Integer driftError = (Integer) resultsBuilder.getResult("driftExitCode");
        DriftDetectionArguments driftDetectionArguments =
                (DriftDetectionArguments) commandScope.getDependency(DriftDetectionArguments.class);
        boolean shouldReportDriftError = driftError != null && driftError != 0;

        TextDriftReport textDriftReport = new TextDriftReport(diffResult);

        List<ReportObjectContainer> missing = textDriftReport.getMissing();
        List<ReportObjectContainer> unexpected = textDriftReport.getUnexpected();
        // These container lists feed the listings and the has-missing, has-unexpected and
        // has-changed flags, while the counts below come from the DiffResult.
        List<ReportObjectContainer> changed = textDriftReport.getChanged();

        // Missing and unexpected objects are counted only when the reference snapshot control
        // would include them, but changed objects are counted in full.
        SnapshotControl referenceSnapshotControl = diffResult.getReferenceSnapshot().getSnapshotControl();
        int numberMissing = (int) diffResult.getMissingObjects().stream()
                .filter(referenceSnapshotControl::shouldInclude).count();
        int numberUnexpected = (int) diffResult.getUnexpectedObjects().stream()
                .filter(referenceSnapshotControl::shouldInclude).count();
        int numberChanged = diffResult.getChangedObjects().size();

        // Example: 3 included missing, 0 unexpected and 2 changed objects give 5, which drives
        // both foundDrift and the large-schema check.
        int totalDiffCount = numberMissing + numberUnexpected + numberChanged;
        int maxDetailedObjects = ReportConfiguration.DRIFT_MAX_DETAILED_OBJECTS.getCurrentValue();
        // The comparison is strict: with a threshold of 500, exactly 500 differences still get
        // detailed output and 501 do not.
        boolean largeSchemaMode = totalDiffCount > maxDetailedObjects;

        String jsonMissing;
        String jsonUnexpected;
        String jsonChanged;
        String sqlDiff;

        if (largeSchemaMode) {
            Scope.getCurrentScope().getLog(getClass()).info(String.format(
                "Drift report: skipping detailed SQL diff for %d objects (threshold: %d). "
                    + "Summary and object listings are included. Adjust threshold with %s.",
                totalDiffCount, maxDetailedObjects,
                ReportConfiguration.DRIFT_MAX_DETAILED_OBJECTS.getKey()));

            // Empty strings rather than null keep the DiffInfo fields filled while the detailed
            // sections are skipped.
            jsonMissing = "";
            jsonUnexpected = "";
            jsonChanged = "";
            sqlDiff = "";
        } else {
            // serialize diff into JSON one category at a time
            FormattedDiffModel fullModel = InternalFormattedDiffCommandStep.buildFormattedDiffModel(diffResult);

            // A category whose count is zero yields an empty string without serializing.
            jsonMissing = serializeDiffCategory(fullModel, numberMissing, DiffCategory.MISSING);
            jsonUnexpected = serializeDiffCategory(fullModel, numberUnexpected, DiffCategory.UNEXPECTED);
            jsonChanged = serializeDiffCategory(fullModel, numberChanged, DiffCategory.CHANGED);

            // Built from the same TextDriftReport as the listings, so the SQL diff covers the same
            // objects.
            sqlDiff = UnifiedDiffUtil.generateUnifiedSqlDiff(textDriftReport);
        }

        // Each setting is shown under the key the user actually set: the global report key if set
        // globally, otherwise the diff command's key.
        String reportNameParameterName = reportArguments.isNameSetGlobally() ?
            ReportConfiguration.NAME.getKey() : "liquibase.command.diff.reportName";
        String reportPathParameterName = reportArguments.isPathSetGlobally() ?
            ReportConfiguration.PATH.getKey() : "liquibase.command.diff.reportPath";
        String reportFormatParameterName = reportArguments.isFormatSetGlobally() ?
            ReportConfiguration.FORMAT.getKey() : "liquibase.command.diff.reportFormat";

        // parse the information needed to populate the report
        String targetUrl = commandScope.getArgumentValue(DbUrlConnectionArgumentsCommandStep.URL_ARG);
        String sourceUrl = commandScope.getArgumentValue(ReferenceDbUrlConnectionCommandStep.REFERENCE_URL_ARG);
        // Reads the raw command-line arguments stored in the current scope and formats them for
        // display.
        String args = ReportUtils.getDisplayArgs(Scope.getCurrentScope().get("commandArguments", String[].class));
        // Uses the filtered total, so objects excluded by the snapshot control do not count as
        // drift.
        boolean foundDrift = totalDiffCount > 0;
        String liquibaseVersion = LiquibaseUtil.getBuildVersionInfo();
        String targetPlatformVersion = String.format("%s %s", database.getDatabaseProductName(),
                database.getDatabaseProductVersion());
        String referencePlatformVersion = String.format("%s %s", referenceDatabase.getDatabaseProductName(),
                referenceDatabase.getDatabaseProductVersion());
        String schemas = getSchemas(diffResult.getCompareControl());
        // Compared types without a simple name map to null and are dropped; the rest are sorted
        // and joined with commas.
        String diffTypes = diffResult.getComparedTypes().stream()
                .map(textDriftReport::getSimpleTypeName)
                .filter(Objects::nonNull)
                .sorted()
                .collect(Collectors.joining(", "));

        // Absent include or exclude filters become empty strings and absent output flags become
        // false, so the report never receives null.
        String excludeObjects = Optional.ofNullable(commandScope.getArgumentValue(PreCompareCommandStep.EXCLUDE_OBJECTS_ARG)).orElse("");
        String includeObjects = Optional.ofNullable(commandScope.getArgumentValue(PreCompareCommandStep.INCLUDE_OBJECTS_ARG)).orElse("");

        Boolean includeSchema = Optional.ofNullable(commandScope.getArgumentValue(DiffOutputControlCommandStep.INCLUDE_SCHEMA_ARG)).orElse(false);
        Boolean includeCatalog = Optional.ofNullable(commandScope.getArgumentValue(DiffOutputControlCommandStep.INCLUDE_CATALOG_ARG)).orElse(false);
        Boolean includeTablespace = Optional.ofNullable(commandScope.getArgumentValue(DiffOutputControlCommandStep.INCLUDE_TABLESPACE_ARG)).orElse(false);

         String commandName = getCommandName(commandScope.getCommand());

        // create report parameters
        ReportInfo reportInfo = new ReportInfo(
                name,
                commandName,
                localUser,
                hostName,
                path,
                args,
                reportNameParameterName,
                reportPathParameterName,
                reportFormatParameterName,
                liquibaseVersion,
                Arrays.equals(commandScope.getCommand().getName(), DiffChangelogCommandStep.COMMAND_NAME)
        );

        DriftReportDatabaseInfo driftReportDatabaseInfo = new DriftReportDatabaseInfo(
                targetUrl,
                sourceUrl,
                targetPlatformVersion,
                referencePlatformVersion
        );
        // The has-flags use the container lists and the counts use the DiffResult, so each pair
        // comes from a different source.
        DiffInfo diffInfo = new DiffInfo(
                foundDrift,
                !missing.isEmpty(),
                !unexpected.isEmpty(),
                !changed.isEmpty(),
                missing,
                unexpected,
                changed,
                jsonMissing,
                jsonUnexpected,
                jsonChanged,
                sqlDiff,
                reportArguments.isSuppressSql(),
                String.valueOf(numberMissing),
                String.valueOf(numberUnexpected),
                String.valueOf(numberChanged),
                schemas,
                diffTypes,
                excludeObjects,
                includeObjects,
                includeSchema,
                includeCatalog,
                includeTablespace,
                largeSchemaMode
        );
        DriftReportParameters driftReportParameters = new DriftReportParameters(
                reportInfo,
                driftReportDatabaseInfo,
                diffInfo
        );

        DriftReport driftReport = new DriftReport(name, path, driftReportParameters);
        // Generating before the drift check means the report is written even when the command then
        // fails.
        driftReport.generateReport();

        if (shouldReportDriftError) {
            // URLs are taken from the live connections and sanitized before they appear in the
            // message.
            String sanitizedTargetUrl = JdbcConnection.sanitizeUrl(database.getConnection().getURL());
            String sanitizedReferenceUrl = JdbcConnection.sanitizeUrl(
                    referenceDatabase.getConnection().getURL()
            );
            // These counts use the unfiltered DiffResult sizes, so they can be larger than the
            // counts shown in the report.
            String driftMessage = String.format(
                    "ERROR: Liquibase detected drift of %d missing, %d changed, and %d unexpected objects " +
                            "between target '%s' and reference '%s'.%nFor additional details, " +
                            "inspect the output, set --format=JSON, or learn more at " +
                            "https://docs.liquibase.com/drift-reports.%nDiff command exited with error code %d",
                    diffResult.getMissingObjects().size(),
                    diffResult.getChangedObjects().size(),
                    diffResult.getUnexpectedObjects().size(),
                    sanitizedTargetUrl,
                    sanitizedReferenceUrl,
                    driftError
            );
            // The enriched exception carries the error code and both sanitized URLs and becomes
            // the cause of the failure thrown below.
            Throwable driftCause = LiquibaseErrors.enrich(
                    new DriftThresholdExceededException(),
                    "LB-DBO-0003",
                    driftMessage,
                    sanitizedTargetUrl,
                    sanitizedReferenceUrl);
            // Marks the command failed with driftError as its exit code; initCause returns a
            // Throwable, hence the cast before throwing.
            throw (Exception) resultsBuilder.commandFailed(driftMessage, driftError, true).initCause(driftCause);
        }

        // Reached only when the report was ignored-free and no drift error was recorded.
        resultsBuilder.addResult("statusCode", 0);
    }

    /**
     * Specify step command order
     *
     * @param commandDefinition
     * @return 1120
     */
    @Override
    public int getOrder(CommandDefinition commandDefinition) {
        // The base order is kept only as the fallback for negative values on commands that are not
        // diff or diff-changelog.
        int result = super.getOrder(commandDefinition);
        boolean isDriftReportable = commandDefinition.getName()[0].equals(DiffCommandStep.COMMAND_NAME[0]) ||
                commandDefinition.getName()[0].equals(DiffChangelogCommandStep.COMMAND_NAME[0]);
        // Any command named like diff or diff-changelog, or any non-negative base order, is pinned
        // to 1120, so this step runs after the diff steps that publish the DiffResult and
        // "driftExitCode" results. A negative base order is kept only for commands that are not
        // drift-reportable.
        return result >= 0 || isDriftReportable ? 1120 : result;
    }

    /**
     * Collects both sides of every schema comparison, drops null names and keeps the first
     * occurrence of each; comparing A against A gives "A", and A against B gives "A, B".
     */
    private String getSchemas(CompareControl compareControl) {
        List<String> schemas = new ArrayList<>();
        
        // Use getSchemaComparisons() to get schemas being compared
        for (CompareControl.SchemaComparison schemaComparison : compareControl.getSchemaComparisons()) {
            schemas.add(schemaComparison.getComparisonSchema().getSchemaName());
            schemas.add(schemaComparison.getReferenceSchema().getSchemaName());
        }
        
        return schemas.stream()
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.joining(", "));
    }

    private String getCommandName(CommandDefinition commandDefinition) {
        // Uses the first name element, falling back to "drift" when the command name array is
        // empty, then splits it at camel-case boundaries, joins the parts with spaces and
        // uppercases the first letter for display.
        String camelCaseCommandName = Arrays.stream(commandDefinition.getName()).findFirst().orElse("drift");
        String splitCommandName = StringUtil.join(
                StringUtil.splitCamelCase(camelCaseCommandName),
                " ");
        return StringUtil.upperCaseFirst(splitCommandName);
    }

    /**
     * Selects which of the three object lists serializeDiffCategory keeps.
     */
    private enum DiffCategory { MISSING, UNEXPECTED, CHANGED }

    /**
     * Serializes a single category of diffs to JSON.  A new trimmed
     * {@link FormattedDiffModel} is built containing only the requested list.
     */
    private static String serializeDiffCategory(FormattedDiffModel fullModel, int count, DiffCategory category) {
        // For the changed category the count is the unfiltered DiffResult size; for the other two
        // it is the filtered count.
        if (count == 0) {
            return "";
        }

        // The trimmed model reuses the full model's list references rather than copying them, and
        // carries only the format, creation value and one list.
        FormattedDiffModel trimmed = new FormattedDiffModel();
        trimmed.diffFormat = fullModel.diffFormat;
        trimmed.created = fullModel.created;
        // Database details are cleared so each category's JSON holds only its own objects.
        trimmed.databases = null;

        // Setting the other two lists to null keeps each category's JSON limited to the requested
        // list.
        switch (category) {
            case MISSING:
                trimmed.missingObjects = fullModel.missingObjects;
                trimmed.unexpectedObjects = null;
                trimmed.changedObjects = null;
                break;
            case UNEXPECTED:
                trimmed.missingObjects = null;
                trimmed.unexpectedObjects = fullModel.unexpectedObjects;
                trimmed.changedObjects = null;
                break;
            case CHANGED:
                trimmed.missingObjects = null;
                trimmed.unexpectedObjects = null;
                trimmed.changedObjects = fullModel.changedObjects;
                break;
        }

        // Uses the same serializer as the full formatted-diff step, so each category's JSON
        // follows that format.
        return InternalFormattedDiffCommandStep.serialize(trimmed);
    }
}
