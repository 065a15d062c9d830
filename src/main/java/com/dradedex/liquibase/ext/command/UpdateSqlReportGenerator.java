/*
 * Supplies the update-SQL versions of the report hooks: the same "updateReport" results key as the
 * update generator, with UpdateSqlReport writing the file under the name "update sql report".
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.reports.update.UpdateSqlReport;

import liquibase.report.UpdateReportParameters;

public class UpdateSqlReportGenerator extends AbstractUpdateRollbackReportGenerator<UpdateReportParameters> {

    @Override
    public void generateReport(String reportName, String reportPath, UpdateReportParameters reportParameters) {
        new UpdateSqlReport(reportName, reportPath, reportParameters).generateReport();
    }

    @Override
    public String getResultsBuilderReportKey() {
        return "updateReport";
    }

    @Override
    public String[] getCommandName() {
        return new String[]{"update sql report"};
    }

}
