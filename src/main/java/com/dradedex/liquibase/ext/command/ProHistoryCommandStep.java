/*
 * Adds per-column filters and a row count to Liquibase's history command. Each filter argument is
 * registered in FILTER_ARGS, and run builds a HistoryFilter from the non-blank ones. With no
 * criteria the host's history runs unchanged; otherwise a license check comes before runFiltered.
 * runFiltered reads the ran changesets, applies the filter, and drops untagged changesets or
 * unlisted tags when asked. It groups consecutive changesets by deployment ID into ReportPrinter
 * objects, each printed as its group closes, adds the same groups by reflection to the
 * DeploymentHistory result, and logs the matching changesets with an MDC history entry.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.command.filter.HistoryFilter;
import com.dradedex.liquibase.ext.command.filter.HistoryFilterUtil;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.changelog.ChangeLogHistoryService;
import liquibase.changelog.ChangeLogHistoryServiceFactory;
import liquibase.changelog.RanChangeSet;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.HistoryCommandStep;
import liquibase.command.core.HistoryFormat;
import liquibase.database.Database;
import liquibase.exception.LiquibaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.logging.mdc.MdcObject;
import liquibase.logging.mdc.customobjects.History;
import liquibase.util.TableOutput;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

@CommandOverride(override = HistoryCommandStep.class)
public class ProHistoryCommandStep extends HistoryCommandStep {

    /**
     * The count is read into the HistoryFilter alongside the column filters; when a count is
     * given, runFiltered reverses the list around filtering.
     */
    public static final CommandArgumentDefinition<Integer> COUNT_ARG;

    public static final CommandArgumentDefinition<String> FILTER_ID_ARG;
    public static final CommandArgumentDefinition<String> FILTER_AUTHOR_ARG;
    public static final CommandArgumentDefinition<String> FILTER_FILENAME_ARG;
    public static final CommandArgumentDefinition<String> FILTER_DATE_EXECUTED_ARG;
    public static final CommandArgumentDefinition<String> FILTER_ORDER_EXECUTED_ARG;
    public static final CommandArgumentDefinition<String> FILTER_EXEC_TYPE_ARG;
    public static final CommandArgumentDefinition<String> FILTER_MD5SUM_ARG;
    public static final CommandArgumentDefinition<String> FILTER_DESCRIPTION_ARG;
    public static final CommandArgumentDefinition<String> FILTER_COMMENTS_ARG;
    public static final CommandArgumentDefinition<String> FILTER_TAG_ARG;
    public static final CommandArgumentDefinition<String> FILTER_LIQUIBASE_ARG;
    public static final CommandArgumentDefinition<String> FILTER_CONTEXTS_ARG;
    public static final CommandArgumentDefinition<String> FILTER_LABELS_ARG;
    public static final CommandArgumentDefinition<String> FILTER_DEPLOYMENT_ID_ARG;

    /**
     * Maps argument name to definition in registration order, which buildFilter keeps. It sits
     * textually before the static block, and that placement matters: registerFilter writes into it
     * during class initialization, so moving it below the block would leave it null there.
     */
    static final Map<String, CommandArgumentDefinition<String>> FILTER_ARGS = new LinkedHashMap<>();

    private static CommandArgumentDefinition<String> registerFilter(
        final CommandBuilder builder,
        final String argName,
        final String columnName) {
        // Every filter is a plain String argument; the column name appears only in the help text.
        final CommandArgumentDefinition<String> arg = builder.argument(argName, String.class)
                .description(ProStringUtil.markWithPro("Filter by " + columnName + " column (comma-separated values)"))
                .build();
        // The map key is the argument name, which also becomes the key of the filter map that
        // buildFilter produces.
        FILTER_ARGS.put(argName, arg);
        return arg;
    }

    static {
        final CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        // COUNT_ARG is built directly and kept out of FILTER_ARGS, so buildFilter reads it
        // separately.
        COUNT_ARG = builder.argument("count", Integer.class)
                .description(ProStringUtil.markWithPro("Limit the number of rows returned"))
                .build();
        FILTER_ID_ARG = registerFilter(builder, "id", "ID");
        FILTER_AUTHOR_ARG = registerFilter(builder, "author", "AUTHOR");
        FILTER_FILENAME_ARG = registerFilter(builder, "filename", "FILENAME");
        FILTER_DATE_EXECUTED_ARG = registerFilter(builder, "dateExecuted", "DATEEXECUTED");
        FILTER_ORDER_EXECUTED_ARG = registerFilter(builder, "orderExecuted", "ORDEREXECUTED");
        FILTER_EXEC_TYPE_ARG = registerFilter(builder, "execType", "EXECTYPE");
        FILTER_MD5SUM_ARG = registerFilter(builder, "md5sum", "MD5SUM");
        FILTER_DESCRIPTION_ARG = registerFilter(builder, "description", "DESCRIPTION");
        FILTER_COMMENTS_ARG = registerFilter(builder, "comments", "COMMENTS");
        FILTER_TAG_ARG = registerFilter(builder, "tag", "TAG");
        FILTER_LIQUIBASE_ARG = registerFilter(builder, "liquibase", "LIQUIBASE");
        FILTER_CONTEXTS_ARG = registerFilter(builder, "contexts", "CONTEXTS");
        FILTER_LABELS_ARG = registerFilter(builder, "labels", "LABELS");
        FILTER_DEPLOYMENT_ID_ARG = registerFilter(builder, "deploymentId", "DEPLOYMENT_ID");
    }

    @Override
    public void adjustCommandDefinition(final CommandDefinition commandDefinition) {
        // Replaces the short description for every history invocation, filtered or not.
        commandDefinition.setShortDescription("List all deployed changesets and their deployment ID");
    }

    @Override
    public void run(final CommandResultsBuilder resultsBuilder) throws Exception {
        final CommandScope commandScope = resultsBuilder.getCommandScope();
        final HistoryFilter filter = buildFilter(commandScope);

        // Without any filter criteria the host's history runs unchanged and no license check
        // happens.
        if (!filter.hasAnyCriteria()) {
            super.run(resultsBuilder);
            return;
        }

        LicenseServiceUtils.checkProLicenseAndThrowException(COMMAND_NAME);

        runFiltered(resultsBuilder, filter);
    }

    // Prints the history report limited to the changesets matching the given filter.
    void runFiltered(final CommandResultsBuilder resultsBuilder, final HistoryFilter filter) throws Exception {
        // The writer wraps the results output stream and is closed when the report ends, on every
        // path including exceptions.
        try (final PrintWriter output = new PrintWriter(resultsBuilder.getOutputStream())) {

            final CommandScope commandScope = resultsBuilder.getCommandScope();
            final Database database = (Database) commandScope.getDependency(Database.class);
            final ChangeLogHistoryService historyService = Scope.getCurrentScope()
                    .getSingleton(ChangeLogHistoryServiceFactory.class).getChangeLogService(database);

            // The connection is checked before the header is built, because the header reads its
            // visible URL.
            if (database.getConnection() == null) {
                throw new LiquibaseException("Database connection is not available");
            }

            final String headerMsg =
                    "Liquibase History for " + database.getConnection().getVisibleUrl();
            output.println(headerMsg);
            output.println("");

            List<RanChangeSet> ranChangeSets = historyService.getRanChangeSets();
            final List<RanChangeSet> inputList;
            if (filter.hasCount()) {
                // With a count, a reversed copy goes into the filter and the result is reversed
                // back. The filter therefore sees the changesets in the opposite order, while the
                // printed list keeps the service's order and the service's own list stays
                // untouched.
                final List<RanChangeSet> reversed = new ArrayList<>(ranChangeSets);
                Collections.reverse(reversed);
                inputList = reversed;
            } else {
                inputList = ranChangeSets;
            }

            List<RanChangeSet> filtered = HistoryFilterUtil.applyFilters(
                inputList, filter, HistoryFilterUtil::dbclFieldExtractor);

            if (filter.hasCount()) {
                Collections.reverse(filtered);
            }

            final DeploymentHistory deploymentHistory = new DeploymentHistory();
            final List<History.Changeset> mdcChangesets = new ArrayList<>(filtered.size());

            final boolean onlyTags = BooleanUtils.isTrue(commandScope.getArgumentValue(SHOW_TAGS_ARG));
            // The tag argument is trimmed and split on commas, and each piece is trimmed. Example:
            // ' v1, v2 ' gives [v1, v2], and a changeset without a tag is not in that list, so it
            // is skipped.
            final List<String> filterTag = commandScope.getArgumentValue(TAG_FILTER_ARG) != null
                    ? Arrays.stream(commandScope.getArgumentValue(TAG_FILTER_ARG).trim().split(","))
                            .map(String::trim)
                            .collect(Collectors.toList())
                    : null;

            ReportPrinter deployment = null;
            for (RanChangeSet ranChangeSet : filtered) {
                // The tag checks run after filtering and counting, so they can leave fewer rows
                // than the count.
                if (onlyTags && StringUtils.isBlank(ranChangeSet.getTag())) {
                    continue;
                }
                if ((filterTag != null) && (!filterTag.contains(ranChangeSet.getTag()))) {
                    continue;
                }
                // The returned printer may be new, in which case the previous group was already
                // printed inside the call.
                deployment = getOrUpdateReportPrinter(
                    ranChangeSet, deployment, output, commandScope, deploymentHistory);
                // The MDC changesets include only rows that passed the tag checks.
                mdcChangesets.add(new History.Changeset(ranChangeSet));
            }

            // No printer means nothing survived; the message names the tag check that was active,
            // with show-tags taking precedence.
            if (deployment == null) {
                if (onlyTags) {
                    output.println("No tagged changesets deployed");
                } else if (filterTag != null) {
                    output.println("No changesets with tag(s) " + filterTag + " deployed");
                } else {
                    output.println("No matching changesets found");
                }
            } else {
                // The last open group is printed here, since getOrUpdateReportPrinter prints a
                // group only when the next one starts.
                deployment.printReport(output);
            }

            final String databaseUrl = database.getConnection() != null
                ? database.getConnection().getURL() : "unknown";
            // The history MDC value exists only while this fine log line is written;
            // try-with-resources removes it afterwards.
            try (final MdcObject ignored = Scope.getCurrentScope().addMdcValue(
                    "history", new History(databaseUrl, mdcChangesets.size(), mdcChangesets))) {
                Scope.getCurrentScope().getLog(getClass()).fine(headerMsg);
            }

            // The result holds one entry per group, each added when its group started.
            resultsBuilder.addResult(DEPLOYMENTS_RESULT, deploymentHistory);

            output.flush();
        }
    }

    private HistoryFilter buildFilter(final CommandScope commandScope) {
        final Map<String, List<String>> filters = new LinkedHashMap<>();
        for (final Map.Entry<String, CommandArgumentDefinition<String>> entry : FILTER_ARGS.entrySet()) {
            final String rawValue = commandScope.getArgumentValue(entry.getValue());
            if (rawValue != null && !rawValue.trim().isEmpty()) {
                // Only non-blank arguments are parsed, and a key whose parsed list is empty is
                // left out of the filter map.
                final List<String> values = HistoryFilterUtil.parseFilterValues(rawValue);
                if (!values.isEmpty()) {
                    filters.put(entry.getKey(), values);
                }
            }
        }
        final Integer count = commandScope.getArgumentValue(COUNT_ARG);
        // A null count is passed on as is when the argument wasn't given.
        return new HistoryFilter(filters, count);
    }

    /**
     * Starts a new report printer when the changeset belongs to another deployment than the open
     * one, printing the finished group first.
     */
    private ReportPrinter getOrUpdateReportPrinter(final RanChangeSet ranChangeSet, ReportPrinter deployment,
            final PrintWriter output, final CommandScope commandScope, final DeploymentHistory deploymentHistory)
            throws LiquibaseException {
        // Objects.equals treats two null deployment IDs as equal. Only consecutive changesets
        // share a group, so the IDs A, A, B, A give three groups.
        if (deployment == null || !Objects.equals(deployment.deploymentId, ranChangeSet.getDeploymentId())) {
            if (deployment != null) {
                deployment.printReport(output);
            }
            // The format and date format come from the same command arguments for every new group.
            deployment = new ReportPrinter(ranChangeSet.getDeploymentId(),
                    commandScope.getArgumentValue(FORMAT_ARG), commandScope.getArgumentValue(DATE_FORMAT_ARG));
            addDeployment(deploymentHistory, deployment);
        }
        // The changeset is added right after any new printer is created, so a printer never has an
        // empty list when it prints.
        deployment.changeSets.add(ranChangeSet);
        return deployment;
    }

    /**
     * Adds the deployment to the result's list, which the host keeps package-private.
     */
    @SuppressWarnings("unchecked")
    private static void addDeployment(final DeploymentHistory deploymentHistory, final ReportPrinter deployment) {
        try {
            // The field is looked up by name; if it is missing or can't be accessed, the
            // ReflectiveOperationException becomes an UnexpectedLiquibaseException.
            final Field deployments = DeploymentHistory.class.getDeclaredField("deployments");
            deployments.setAccessible(true);
            ((List<Object>) deployments.get(deploymentHistory)).add(deployment);
        } catch (ReflectiveOperationException e) {
            throw new UnexpectedLiquibaseException(e);
        }
    }

    /**
     * One deployment's changesets, printed as a table or as the legacy text block.
     */
    private static final class ReportPrinter {
        /**
         * A null ID is allowed and prints as 'null' in the text form.
         */
        private final String deploymentId;
        private final HistoryFormat format;
        private final DateFormat dateFormat;
        private final List<RanChangeSet> changeSets = new ArrayList<>();

        private ReportPrinter(final String deploymentId, final HistoryFormat format, final DateFormat dateFormat) {
            this.deploymentId = deploymentId;
            this.format = format;
            this.dateFormat = dateFormat;
        }

        private String date(final Date date) {
            // Missing dates print as empty text in both forms.
            return date == null ? "" : dateFormat.format(date);
        }

        void printReport(final PrintWriter output) throws LiquibaseException {
            // Only TEXT uses the text block; any other format, including null, gets the table.
            if (HistoryFormat.TEXT.equals(format)) {
                // The list can't be empty here, because each printer gets its first changeset
                // right after it is created.
                final RanChangeSet first = changeSets.get(0);
                final RanChangeSet last = changeSets.get(changeSets.size() - 1);
                // The duration runs from the first to the last changeset's execution time, or is 0
                // if either time is missing. Example: 10:00:00.000 to 10:00:02.500 gives 2500 ms,
                // printed as 2.5s.
                final long millis = last.getDateExecuted() == null || first.getDateExecuted() == null ? 0
                        : last.getDateExecuted().getTime() - first.getDateExecuted().getTime();
                output.println("- Database updated at " + date(first.getDateExecuted()) + ". Applied "
                        + changeSets.size() + " changeset(s) in " + (millis / 1000.0) + "s, DeploymentId: " + deploymentId);
                for (final RanChangeSet changeSet : changeSets) {
                    output.println("  " + changeSet.getChangeLog() + "::" + changeSet.getId() + "::" + changeSet.getAuthor());
                }
                output.println("");
                return;
            }
            final List<List<String>> table = new ArrayList<>();
            table.add(Arrays.asList("Deployment ID", "Update Date", "Changelog Path", "Changeset Author", "Changeset ID", "Tag"));
            for (final RanChangeSet changeSet : changeSets) {
                table.add(Arrays.asList(deploymentId, date(changeSet.getDateExecuted()), changeSet.getChangeLog(),
                        changeSet.getAuthor(), changeSet.getId(), StringUtils.defaultString(changeSet.getTag())));
            }
            TableOutput.formatUnwrappedOutput(table, true, output);
            output.println("");
        }
    }
}
