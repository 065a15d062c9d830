package com.dradedex.liquibase.ext.reports;

/**
 * Helpers of the report writers (their log entries are written under this class).
 */
public final class ReportUtils {

    private ReportUtils() {
    }
}
