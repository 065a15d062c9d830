package com.dradedex.liquibase.ext.reports.update;

import com.dradedex.liquibase.ext.reports.AbstractReport;
import com.dradedex.liquibase.ext.reports.ReportType;

import liquibase.report.UpdateReportParameters;

/**
 * Update report rendered from update-report.html under liquibase/html.
 */
public class UpdateReport extends AbstractReport {

    /**
     * UpdateSqlReport and UpdateToTagReport inherit this root and name, so all three render the
     * same template.
     */
    private static final String TEMPLATE_RESOURCE_ROOT = "liquibase/html";
    private static final String TEMPLATE_NAME = "update-report.html";

    private final UpdateReportParameters reportParameters;

    public UpdateReport(String name, String path, UpdateReportParameters reportParameters) {
        super(name, path);
        this.reportParameters = reportParameters;
    }

    @Override
    protected Object getReportParameters() {
        return reportParameters;
    }

    @Override
    protected String getTemplateName() {
        return TEMPLATE_NAME;
    }

    @Override
    protected String getTemplateResourceRoot() {
        return TEMPLATE_RESOURCE_ROOT;
    }

    /**
     * Subclasses override only this name; the type stays UPDATE.
     */
    @Override
    public String getReportTypeName() {
        return "Update";
    }

    @Override
    public ReportType getReportType() {
        return ReportType.UPDATE;
    }
}
