package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Command-line settings this extension adds: custom log data, mirroring output to the console
 * and strict validation.
 */
public class ExtendedLiquibaseCommandLineConfiguration implements AutoloadedConfigurations {

    public enum CustomLogDataFrequency {
        ONCE,
        REPEAT
    }

    public static final ConfigurationDefinition<String> CUSTOM_LOG_DATA_FILE;
    public static final ConfigurationDefinition<CustomLogDataFrequency> CUSTOM_LOG_DATA_FREQUENCY;
    public static final ConfigurationDefinition<Boolean> MIRROR_OUTPUT_TO_CONSOLE;
    public static final ConfigurationDefinition<Boolean> PRO_STRICT;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase");
        CUSTOM_LOG_DATA_FILE = builder.define("customLogDataFile", String.class)
                .setDescription("YAML file holding custom data added to every structured log entry.")
                .build();
        CUSTOM_LOG_DATA_FREQUENCY = builder.define("customLogDataFrequency", CustomLogDataFrequency.class)
                .setDescription("Whether the custom log data is logged ONCE or on every entry (REPEAT).")
                .setDefaultValue(CustomLogDataFrequency.REPEAT)
                .build();
        MIRROR_OUTPUT_TO_CONSOLE = builder.define("mirrorOutputToConsole", Boolean.class)
                .setDescription("Also print to the console what a command writes to its output file.")
                .setDefaultValue(false)
                .build();
        PRO_STRICT = builder.define("proStrict", Boolean.class)
                .setDescription("Fail validation on changelog problems that are otherwise only warned about.")
                .setDefaultValue(false)
                .build();
    }
}
