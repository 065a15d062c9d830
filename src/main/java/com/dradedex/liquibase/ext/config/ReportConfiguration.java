package com.dradedex.liquibase.ext.config;

import com.dradedex.liquibase.ext.reports.ReportFormat;
import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Global settings of the operation reports under the "liquibase.reports" namespace; the command
 * arguments of the same names override them.
 */
public class ReportConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<Boolean> ENABLED;
    public static final ConfigurationDefinition<String> NAME;
    public static final ConfigurationDefinition<String> PATH;
    public static final ConfigurationDefinition<ReportFormat> FORMAT;
    public static final ConfigurationDefinition<Boolean> OPEN;
    public static final ConfigurationDefinition<Boolean> QUIET;
    public static final ConfigurationDefinition<Boolean> SUPPRESS_SQL;
    public static final ConfigurationDefinition<Boolean> SUPPRESS_EXCEPTION;
    public static final ConfigurationDefinition<Boolean> SUPPRESS_SKIPPED;
    public static final ConfigurationDefinition<Integer> DRIFT_MAX_DETAILED_OBJECTS;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.reports");
        ENABLED = builder.define("enabled", Boolean.class)
                .addAliasKey("liquibase.report.enabled")
                .setDescription("Enable or disable reporting.")
                .setDefaultValue(true)
                .build();
        // ReportCommandArguments swaps this exact default for a name built from the command.
        NAME = builder.define("name", String.class)
                .addAliasKey("liquibase.report.name")
                .setDescription("The name of the report.")
                .setDefaultValue("report-dd-MMM-yyyy-HHmmss")
                .build();
        PATH = builder.define("path", String.class)
                .addAliasKey("liquibase.report.path")
                .setDescription("The path to the directory to generate the report.")
                .setDefaultValue("./")
                .build();
        FORMAT = builder.define("format", ReportFormat.class)
                .addAliasKey("liquibase.report.format")
                .setDescription("The format of the report. Currently, can only be set to \"html\".")
                .setDefaultValue(ReportFormat.HTML)
                .setHidden(true)
                .build();
        OPEN = builder.define("open", Boolean.class)
                .setDescription("Open the report in the default application after it is written.")
                .setDefaultValue(false)
                .build();
        QUIET = builder.define("quiet", Boolean.class)
                .setDescription("Print only the path of a written report instead of the full notice.")
                .setDefaultValue(false)
                .build();
        SUPPRESS_SQL = builder.define("suppressSql", Boolean.class)
                .setDescription("Leave SQL out of reports.")
                .setDefaultValue(false)
                .build();
        SUPPRESS_EXCEPTION = builder.define("suppressException", Boolean.class)
                .setDescription("Leave exception text out of reports. Follows suppressSql unless set.")
                .setDefaultValue(false)
                .build();
        SUPPRESS_SKIPPED = builder.define("suppressSkipped", Boolean.class)
                .setDescription("Leave skipped changesets out of reports.")
                .setDefaultValue(false)
                .build();
        DRIFT_MAX_DETAILED_OBJECTS = builder.define("driftMaxDetailedObjects", Integer.class)
                .setDescription("Above this number of differing objects the drift report lists them without the detailed JSON and SQL diff.")
                .setDefaultValue(500)
                .build();
    }
}
