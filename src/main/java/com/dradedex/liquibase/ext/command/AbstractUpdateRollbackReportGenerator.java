package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.command.helpers.ReportCommandArguments;
import com.dradedex.liquibase.ext.reports.ReportArguments;

import java.time.LocalDateTime;

import liquibase.Scope;
import liquibase.command.CommandResultsBuilder;
import liquibase.report.ChangesetInfo;
import liquibase.report.RollbackReportParameters;
import liquibase.report.UpdateReportParameters;
import liquibase.report.UpdateRollbackReportParameters;

/**
 * Writes the report of an update or rollback command from the parameters the command left in its results, as the
 * report arguments say.
 */
public abstract class AbstractUpdateRollbackReportGenerator<T extends UpdateRollbackReportParameters> {

    public abstract void generateReport(String reportName, String reportPath, T reportParameters);

    /**
     * The result key the command stores the report parameters under.
     */
    public abstract String getResultsBuilderReportKey();

    public abstract String[] getCommandName();

    @SuppressWarnings("unchecked")
    public void run(CommandResultsBuilder resultsBuilder, ReportArguments reportArguments) {
        // No report arguments, or a report set to be ignored, writes nothing.
        if (reportArguments == null || reportArguments.ignoreReport()) {
            return;
        }
        // Under erasure the cast checks only the bound UpdateRollbackReportParameters; a value of
        // the wrong subclass fails only where the subclass uses it.
        T reportParameters = (T) resultsBuilder.getResult(getResultsBuilderReportKey());
        if (reportParameters == null) {
            Scope.getCurrentScope().getLog(getClass()).fine("No parameters for the " + String.join(" ", getCommandName()) + ", none written");
            return;
        }
        if (reportArguments.isSuppressSql()) {
            reportParameters.suppressSql();
        }
        if (reportArguments.isSuppressException()) {
            reportParameters.suppressException();
        }
        if (reportArguments.isSuppressSkipped()) {
            // Skipped changesets are the pending ones: clearing both the list and the count keeps
            // the report from showing a count with no entries.
            ChangesetInfo changesetInfo = getChangesetInfo(reportParameters);
            if (changesetInfo != null) {
                changesetInfo.getPendingChangesetInfoList().clear();
                changesetInfo.setPendingChangesetCount(0);
            }
        }
        // The default names carry the date pattern: it becomes the time of this run.
        String name = reportArguments.getName().replace(ReportCommandArguments.DEFAULT_REPORT_NAME_DATE_FORMAT,
                reportArguments.buildReportDateFormat(LocalDateTime.now()));
        generateReport(name, reportArguments.getPath(), reportParameters);
    }

    private static ChangesetInfo getChangesetInfo(UpdateRollbackReportParameters reportParameters) {
        // Only these two parameter types carry changeset info; for any other type the skipped
        // changesets stay in the report.
        if (reportParameters instanceof UpdateReportParameters) {
            return ((UpdateReportParameters) reportParameters).getChangesetInfo();
        }
        if (reportParameters instanceof RollbackReportParameters) {
            return ((RollbackReportParameters) reportParameters).getChangesetInfo();
        }
        return null;
    }
}
