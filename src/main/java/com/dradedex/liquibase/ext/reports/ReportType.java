package com.dradedex.liquibase.ext.reports;

/**
 * The kinds of report a {@link ReportWriter} is handed.
 */
public enum ReportType {
    UPDATE,
    ROLLBACK,
    DRIFT
}
