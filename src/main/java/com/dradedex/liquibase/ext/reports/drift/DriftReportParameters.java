/*
 * Holds the three parts of drift report data (report, database and diff info) in final fields with
 * Lombok-generated getters. DriftReport returns one of these as its report parameters.
 */
package com.dradedex.liquibase.ext.reports.drift;

import com.dradedex.liquibase.ext.reports.drift.parameters.DiffInfo;
import com.dradedex.liquibase.ext.reports.drift.parameters.DriftReportDatabaseInfo;
import com.dradedex.liquibase.ext.reports.drift.parameters.ReportInfo;

import lombok.Getter;

@Getter
public class DriftReportParameters {

    private final ReportInfo reportInfo;
    private final DriftReportDatabaseInfo databaseInfo;
    private final DiffInfo diffInfo;

    public DriftReportParameters(ReportInfo reportInfo,
                                 DriftReportDatabaseInfo databaseInfo,
                                 DiffInfo diffInfo) {
        this.reportInfo = reportInfo;
        this.databaseInfo = databaseInfo;
        this.diffInfo = diffInfo;
    }
}
