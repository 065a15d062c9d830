package com.dradedex.liquibase.ext.reports;

import com.dradedex.liquibase.ext.command.helpers.ReportCommandArguments;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * The report settings a command resolved from its own arguments and the global report settings.
 */
@Getter
@AllArgsConstructor
public class ReportArguments {

    private final Boolean enabled;
    @Setter
    private String name;
    private final String path;
    private final ReportFormat format;
    private final boolean nameSetGlobally;
    private final boolean pathSetGlobally;
    private final boolean formatSetGlobally;
    private final Boolean suppressSql;
    private final Boolean suppressException;
    private final Boolean suppressSkipped;

    /**
     * No report is written unless reports are enabled.
     */
    public boolean ignoreReport() {
        return !Boolean.TRUE.equals(enabled);
    }

    public boolean isSuppressSql() {
        return Boolean.TRUE.equals(suppressSql);
    }

    public boolean isSuppressException() {
        return Boolean.TRUE.equals(suppressException);
    }

    public boolean isSuppressSkipped() {
        return Boolean.TRUE.equals(suppressSkipped);
    }

    /**
     * The time in the form the default report names carry ({@link ReportCommandArguments#DEFAULT_REPORT_NAME_DATE_FORMAT}).
     */
    public String buildReportDateFormat(LocalDateTime time) {
        return time.format(DateTimeFormatter.ofPattern(ReportCommandArguments.DEFAULT_REPORT_NAME_DATE_FORMAT));
    }
}
