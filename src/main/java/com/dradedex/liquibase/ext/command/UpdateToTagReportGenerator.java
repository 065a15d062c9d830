/*
 * Supplies the report hooks that the update-to-tag step's finally block runs: UpdateToTagReport
 * writes the parameters held under "updateReport" after that step has added the tag.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.reports.update.UpdateToTagReport;

import liquibase.report.UpdateReportParameters;

public class UpdateToTagReportGenerator extends AbstractUpdateRollbackReportGenerator<UpdateReportParameters> {

    @Override
    public void generateReport(String reportName, String reportPath, UpdateReportParameters reportParameters) {
        new UpdateToTagReport(reportName, reportPath, reportParameters).generateReport();
    }

    @Override
    public String getResultsBuilderReportKey() {
        return "updateReport";
    }

    @Override
    public String[] getCommandName() {
      return new String[]{"update To Tag report"};
    }
}
