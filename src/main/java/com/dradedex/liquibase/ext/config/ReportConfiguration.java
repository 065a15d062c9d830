package com.dradedex.liquibase.ext.config;

import com.dradedex.liquibase.ext.command.helpers.ReportCommandArguments;
import com.dradedex.liquibase.ext.reports.ReportFormat;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Global settings of the operation reports ("liquibase.reports.*", also read as "liquibase.report.*"); a command's
 * report arguments override them.
 */
public class ReportConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<Boolean> ENABLED;
    public static final ConfigurationDefinition<String> NAME;
    public static final ConfigurationDefinition<String> PATH;
    public static final ConfigurationDefinition<ReportFormat> FORMAT;
    public static final ConfigurationDefinition<Boolean> SUPPRESS_SQL;
    public static final ConfigurationDefinition<Boolean> SUPPRESS_EXCEPTION;
    public static final ConfigurationDefinition<Boolean> SUPPRESS_SKIPPED;
    public static final ConfigurationDefinition<Boolean> QUIET;
    public static final ConfigurationDefinition<Boolean> OPEN;
    public static final ConfigurationDefinition<Integer> DRIFT_MAX_DETAILED_OBJECTS;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.reports");

        ENABLED = builder.define("enabled", Boolean.class).addAliasKey("liquibase.report.enabled")
                .setDescription("Enable or disable reporting.")
                .setDefaultValue(true)
                .build();
        // The default must stay the placeholder name: ReportCommandArguments swaps it for the command's own name.
        NAME = builder.define("name", String.class).addAliasKey("liquibase.report.name")
                .setDescription("The name of the report.")
                .setDefaultValue(ReportCommandArguments.REPORT_NAME_EXAMPLE)
                .build();
        PATH = builder.define("path", String.class).addAliasKey("liquibase.report.path")
                .setDescription("The path to the directory to generate the report.")
                .setDefaultValue("./")
                .build();
        FORMAT = builder.define("format", ReportFormat.class).addAliasKey("liquibase.report.format")
                .setDescription("The format of the report. Currently, can only be set to \"html\".")
                .setDefaultValue(ReportFormat.HTML)
                .setHidden(true)
                .build();
        SUPPRESS_SQL = builder.define("suppressSql", Boolean.class).addAliasKey("liquibase.report.suppressSql")
                .setDescription("Setting to prevent the display of changeset SQL in operation reports.")
                .setDefaultValue(false)
                .build();
        SUPPRESS_EXCEPTION = builder.define("suppressException", Boolean.class).addAliasKey("liquibase.report.suppressException")
                .setDescription("Setting to prevent the display of exceptions (which might contain SQL) in operation reports.")
                .setDefaultValue(false)
                .build();
        SUPPRESS_SKIPPED = builder.define("suppressSkipped", Boolean.class).addAliasKey("liquibase.report.suppressSkipped")
                .setDescription("Setting to exclude skipped (filtered out) changesets from operation reports.")
                .setDefaultValue(false)
                .build();
        QUIET = builder.define("quiet", Boolean.class).addAliasKey("liquibase.report.quiet")
                .setDescription("Send only a short message to the console when a report is written or cannot be written.")
                .setDefaultValue(false)
                .build();
        OPEN = builder.define("open", Boolean.class).addAliasKey("liquibase.report.open")
                .setDescription("Open a written report in the default viewer.")
                .setDefaultValue(false)
                .build();
        DRIFT_MAX_DETAILED_OBJECTS = builder.define("drift.maxDetailedObjects", Integer.class)
                .setDescription("Above this many differences the drift report holds only the summary and object listings.")
                .setDefaultValue(500)
                .build();
    }
}
