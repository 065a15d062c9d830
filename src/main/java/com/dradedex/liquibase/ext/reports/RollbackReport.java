package com.dradedex.liquibase.ext.reports;

import liquibase.report.RollbackReportParameters;

/**
 * Rollback report rendered from rollback-report.html under liquibase/html.
 */
public class RollbackReport extends AbstractReport {

    private static final String TEMPLATE_RESOURCE_ROOT = "liquibase/html";
    private static final String TEMPLATE_NAME = "rollback-report.html";

    private final RollbackReportParameters reportParameters;

    public RollbackReport(String name, String path, RollbackReportParameters reportParameters) {
        super(name, path);
        this.reportParameters = reportParameters;
    }

    /**
     * The RollbackReportParameters given at construction, handed on as the template's data.
     */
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
     * The name shown to users; ReportWriter is given getReportType instead.
     */
    @Override
    public String getReportTypeName() {
        return "Rollback";
    }

    @Override
    public ReportType getReportType() {
        return ReportType.ROLLBACK;
    }
}
