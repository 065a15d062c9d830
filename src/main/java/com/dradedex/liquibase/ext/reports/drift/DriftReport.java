/*
 * Supplies the AbstractReport base with what it needs for a drift report: the HTML template name
 * and resource root, the DriftReportParameters object returned as report data, the display name
 * "Drift" with ReportType.DRIFT, and one added placeholder mapping.
 */
package com.dradedex.liquibase.ext.reports.drift;

import com.dradedex.liquibase.ext.reports.AbstractReport;
import com.dradedex.liquibase.ext.reports.ReportType;

import java.util.Map;

public class DriftReport extends AbstractReport {

    private static final String TEMPLATE_RESOURCE_ROOT = "liquibase/html";
    private static final String TEMPLATE_NAME = "drift-report.html";

    private final DriftReportParameters driftReportParameters;

    public DriftReport(String name,
                       String path,
                       DriftReportParameters driftReportParameters) {
        super(name, path);

        this.driftReportParameters = driftReportParameters;
    }

    @Override
    protected Object getReportParameters() {
        return driftReportParameters;
    }

    @Override
    protected String getTemplateName() {
        return TEMPLATE_NAME;
    }

    @Override
    protected String getTemplateResourceRoot() {
        return TEMPLATE_RESOURCE_ROOT;
    }

    @Override
    public String getReportTypeName() {
        return "Drift";
    }

    @Override
    public ReportType getReportType() {
        return ReportType.DRIFT;
    }

    /**
     * Compared to the base implementation, augments values with the drift report header (styles/scripts).
     * Please see specific hidden comment <p><code> styling and javascript placeholder 16fce428-a19f-468e-9512-9a490b3b602d </code></p>
     * within template html file.
     */
    @Override
    protected Map<String, String> getPlaceholderMappings() {
        Map<String, String> mappings = super.getPlaceholderMappings();
        // The key is the full HTML comment text, so it must match the template's comment exactly.
        // The value repeats the resource root as a literal, so changing TEMPLATE_RESOURCE_ROOT
        // does not move this path. The base map must be modifiable, or put throws
        // UnsupportedOperationException.
        mappings.put("<!-- styling and javascript placeholder 16fce428-a19f-468e-9512-9a490b3b602d -->", "liquibase/html/drift-report-header.html");
        return mappings;
    }
}
