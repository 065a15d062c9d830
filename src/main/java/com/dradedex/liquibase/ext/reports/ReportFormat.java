package com.dradedex.liquibase.ext.reports;

/**
 * Output formats of the operation reports.
 */
public enum ReportFormat {
    HTML
}
