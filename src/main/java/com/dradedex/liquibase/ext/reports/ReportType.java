package com.dradedex.liquibase.ext.reports;

/**
 * The kinds of operation report, handed to a {@link ReportWriter} with each report.
 */
public enum ReportType {
    /**
     * RollbackReport returns ROLLBACK; UpdateReport and its subclasses return UPDATE.
     */
    DRIFT,
    UPDATE,
    ROLLBACK
}
