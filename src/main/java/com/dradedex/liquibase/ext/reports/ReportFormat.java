package com.dradedex.liquibase.ext.reports;

/**
 * The formats a report can be written in.
 */
public enum ReportFormat {
    /**
     * HTML is the only format this enum offers.
     */
    HTML
}
