/*
 * Extends the update-to-tag command with rollback-on-error handling, a written report, and extra
 * changeset filters built from command arguments. Both iterator methods take the parent's iterator
 * and, when extra filters exist, rebuild it with those filters appended. run delegates to the
 * parent and passes any failure to InternalRollbackOnErrorCommandStep. Its finally block then
 * fills the "updateReport" parameters with the tag, rollback flag, filter settings and skipped
 * changesets before generating the report.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.command.helpers.ChangesetAttributeFilterArguments;
import com.dradedex.liquibase.ext.command.helpers.ReportCommandArguments;
import com.dradedex.liquibase.ext.command.helpers.RollbackOnErrorArgument;
import com.dradedex.liquibase.ext.reports.ReportArguments;

import java.util.ArrayList;
import java.util.List;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.changelog.ChangeLogIterator;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.StatusChangeLogIterator;
import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.UpdateToTagCommandStep;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.report.UpdateReportParameters;

@CommandOverride(override=UpdateToTagCommandStep.class)
public class ProUpdateToTagCommandStep extends UpdateToTagCommandStep {

    @Override
    public String[][] defineCommandNames() {
        // Registers under the inherited command name, so this step replaces the parent step for
        // that command.
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        // Builds a new list from the parent's dependencies and adds the three argument classes
        // whose values run later reads with getDependency.
        List<Class<?>> deps = new ArrayList<>(super.requiredDependencies());
        deps.add(RollbackOnErrorArgument.class);
        deps.add(ReportCommandArguments.class);
        deps.add(ChangesetAttributeFilterArguments.class);
        return deps;
    }

    protected List<ChangeSetFilter> getAdditionalChangeSetFilters(CommandScope commandScope) {
        // Must not return null, because both iterator methods call isEmpty on the result.
        return ChangesetAttributeFilterArguments.buildFilters(commandScope);
    }

    @Override
    public ChangeLogIterator getStandardChangelogIterator(CommandScope commandScope, Database database, Contexts contexts,
            LabelExpression labelExpression, DatabaseChangeLog changeLog) throws LiquibaseException {
        ChangeLogIterator iterator = super.getStandardChangelogIterator(commandScope, database, contexts, labelExpression, changeLog);
        List<ChangeSetFilter> additionalFilters = getAdditionalChangeSetFilters(commandScope);
        if (additionalFilters.isEmpty()) {
            return iterator;
        }
        // Parent filters come first and the extra filters are appended in a new list, so a
        // changeset has to pass both sets.
        List<ChangeSetFilter> filters = new ArrayList<>(iterator.getChangeSetFilters());
        filters.addAll(additionalFilters);
        return new ChangeLogIterator(changeLog, filters);
    }

    @Override
    public ChangeLogIterator getStatusChangelogIterator(CommandScope commandScope, Database database, Contexts contexts,
            LabelExpression labelExpression, DatabaseChangeLog changeLog) throws DatabaseException {
        ChangeLogIterator iterator = super.getStatusChangelogIterator(commandScope, database, contexts, labelExpression, changeLog);
        List<ChangeSetFilter> additionalFilters = getAdditionalChangeSetFilters(commandScope);
        if (additionalFilters.isEmpty()) {
            return iterator;
        }
        List<ChangeSetFilter> filters = new ArrayList<>(iterator.getChangeSetFilters());
        filters.addAll(additionalFilters);
        // The status iterator is rebuilt with the tag argument so it keeps the target tag, and the
        // merged filters are passed as an array.
        return new StatusChangeLogIterator(changeLog, commandScope.getArgumentValue(TAG_ARG), filters.toArray(new ChangeSetFilter[0]));
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        // Both values are read before the parent runs so the catch and finally blocks can use
        // them.
        Boolean rollbackOnError = (Boolean) commandScope.getDependency(RollbackOnErrorArgument.class);
        ReportArguments reportArguments = (ReportArguments) commandScope.getDependency(ReportCommandArguments.class);
        try {
            super.run(resultsBuilder);
        } catch (Exception e) {
            Database database = (Database) commandScope.getDependency(Database.class);
            Object changelogListener = resultsBuilder.getResult("defaultChangeExecListener");
            // Hands over the database, the change listener result, the failure, the rollback flag
            // and any update report collected so far.
            InternalRollbackOnErrorCommandStep.executeCommandOrRethrow(database, changelogListener, e, rollbackOnError,
                (UpdateReportParameters)resultsBuilder.getResult("updateReport"));
        } finally {
            // Runs on success and on failure, so a report is written either way; a failure before the
            // "updateReport" result was set leaves no report.
            UpdateReportParameters updateReportParameters = (UpdateReportParameters)resultsBuilder.getResult("updateReport");
            if (updateReportParameters != null) {
                // Records the tag and rollback flag that the command ran with.
                String tag = commandScope.getArgumentValue(TAG_ARG);
                updateReportParameters.setTag(tag);
                updateReportParameters.getOperationInfo().setRollbackOnError(rollbackOnError);
                ChangesetAttributeFilterArguments.populateOperationInfoFilters(
                    updateReportParameters.getOperationInfo(), commandScope);
                // Passing this step means the recount uses this class's status iterator, extra
                // filters included.
                UpdateReportSkippedChangesetUtil.populateIfNeeded(commandScope, this, updateReportParameters);
                // The generator reads the same "updateReport" result, so it must run after the
                // parameters above are filled.
                new UpdateToTagReportGenerator().run(resultsBuilder, reportArguments);
            }
        }
    }

    @Override
    public int getOrder(CommandDefinition commandDefinition) {
        int result = super.getOrder(commandDefinition);
        // Returns 1100 when the parent gives a non-negative order, or when the command's first
        // name word matches this step's; otherwise the parent's value stands. For example, -1 for
        // another command stays -1, while 0 becomes 1100.
        if (result >= 0 || commandDefinition.getName()[0].equals(COMMAND_NAME[0])) {
            return 1100;
        }

        return result;
    }
}
