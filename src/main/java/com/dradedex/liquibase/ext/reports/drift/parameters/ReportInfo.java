package com.dradedex.liquibase.ext.reports.drift.parameters;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The report's own details: its name and path, the command that wrote it, who ran it where, and the settings that
 * name, place and format it.
 */
@Getter
@AllArgsConstructor
public class ReportInfo {

    private final String name;
    private final String commandName;
    private final String localUser;
    private final String hostName;
    private final String path;
    private final String args;
    private final String reportNameParameterName;
    private final String reportPathParameterName;
    private final String reportFormatParameterName;
    private final String liquibaseVersion;
    private final boolean diffChangelog;
}
