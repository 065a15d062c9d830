/*
 * Supplies the rollback versions of the AbstractUpdateRollbackReportGenerator hooks: the
 * RollbackReport class, the "rollbackReport" results key and the command name "rollback report".
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.reports.RollbackReport;

import liquibase.report.RollbackReportParameters;

public class RollbackReportGenerator extends AbstractUpdateRollbackReportGenerator<RollbackReportParameters> {
  @Override
  public void generateReport(String reportName, String reportPath, RollbackReportParameters rollbackReportParameters) {
        new RollbackReport(reportName, reportPath, rollbackReportParameters).generateReport();
  }

  @Override
  public String getResultsBuilderReportKey() {
    return "rollbackReport";
  }

  @Override
  public String[] getCommandName() {
    return new String[]{"rollback report"};
  }
}
