/*
 * Supplies the update versions of the report hooks: UpdateReport writes the parameters held under
 * "updateReport", the key the SQL and to-tag generators also use.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.reports.update.UpdateReport;

import liquibase.report.UpdateReportParameters;

public class UpdateReportGenerator extends AbstractUpdateRollbackReportGenerator<UpdateReportParameters> {
  @Override
  public void generateReport(String reportName, String reportPath, UpdateReportParameters reportParameters) {
        new UpdateReport(reportName, reportPath, reportParameters).generateReport();
  }

  @Override
  public String getResultsBuilderReportKey() {
        return "updateReport";
  }

  @Override
  public String[] getCommandName() {
    return new String[]{"update report"};
  }
}
