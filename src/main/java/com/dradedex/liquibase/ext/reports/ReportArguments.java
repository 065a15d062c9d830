package com.dradedex.liquibase.ext.reports;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import lombok.Getter;
import lombok.Setter;

/**
 * The report settings a command runs with, resolved from its arguments and the global settings by
 * ReportCommandArguments. The *SetGlobally flags say the value came from the global setting.
 */
@Getter
public class ReportArguments {

    private final boolean enabled;
    /**
     * The only field that can change after construction.
     */
    @Setter
    private String name;
    private final String path;
    private final ReportFormat format;
    private final boolean nameSetGlobally;
    private final boolean pathSetGlobally;
    private final boolean formatSetGlobally;
    private final boolean suppressSql;
    private final boolean suppressException;
    private final boolean suppressSkipped;

    public ReportArguments(Boolean enabled, String name, String path, ReportFormat format, boolean nameSetGlobally,
                           boolean pathSetGlobally, boolean formatSetGlobally, Boolean suppressSql,
                           Boolean suppressException, Boolean suppressSkipped) {
        // A null flag counts as false, here and for the suppress flags.
        this.enabled = Boolean.TRUE.equals(enabled);
        this.name = name;
        this.path = path;
        this.format = format;
        this.nameSetGlobally = nameSetGlobally;
        this.pathSetGlobally = pathSetGlobally;
        this.formatSetGlobally = formatSetGlobally;
        this.suppressSql = Boolean.TRUE.equals(suppressSql);
        this.suppressException = Boolean.TRUE.equals(suppressException);
        this.suppressSkipped = Boolean.TRUE.equals(suppressSkipped);
    }

    /**
     * True when no report is to be written.
     */
    public boolean ignoreReport() {
        return !enabled;
    }

    /**
     * The time stamp that replaces the date pattern in default report names, e.g. "12-Dec-2026-133402".
     */
    public String buildReportDateFormat(LocalDateTime time) {
        // Locale.ENGLISH keeps the month abbreviation English whatever the default locale. HH is
        // the 24-hour clock.
        return time.format(DateTimeFormatter.ofPattern("dd-MMM-yyyy-HHmmss", Locale.ENGLISH));
    }
}
