package com.dradedex.liquibase.ext.reports.update;

import liquibase.report.UpdateReportParameters;

/**
 * Update-to-tag report, rendered from the update report's template.
 */
public class UpdateToTagReport extends UpdateReport {

    public UpdateToTagReport(String name, String path, UpdateReportParameters reportParameters) {
        super(name, path, reportParameters);
    }

    /**
     * Only the display name differs; getReportType stays UPDATE.
     */
    @Override
    public String getReportTypeName() {
        return "Update To Tag";
    }
}
