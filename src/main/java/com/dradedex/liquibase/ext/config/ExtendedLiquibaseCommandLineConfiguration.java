package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Command-line settings the extension adds to the host's "liquibase" namespace.
 */
public class ExtendedLiquibaseCommandLineConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<String> CUSTOM_LOG_DATA_FILE;
    public static final ConfigurationDefinition<CustomLogDataFrequency> CUSTOM_LOG_DATA_FREQUENCY;
    public static final ConfigurationDefinition<Boolean> PRO_STRICT;
    public static final ConfigurationDefinition<Boolean> MIRROR_OUTPUT_TO_CONSOLE;

    /**
     * Whether custom log data is logged once per command or kept on every later log line.
     */
    public enum CustomLogDataFrequency {
        ONCE,
        REPEATED
    }

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase");

        CUSTOM_LOG_DATA_FILE = builder.define("customLogDataFile", String.class)
                .setDescription("YAML file of user metadata added to the log (MDC), for every command or per command.")
                .build();
        // Read without a null check, so it needs a default.
        CUSTOM_LOG_DATA_FREQUENCY = builder.define("customLogDataFrequency", CustomLogDataFrequency.class)
                .setDescription("ONCE logs the custom log data once per command; REPEATED adds it to every log line.")
                .setDefaultValue(CustomLogDataFrequency.REPEATED)
                .build();
        PRO_STRICT = builder.define("proStrict", Boolean.class)
                .setDescription("Also validate the rollback changes of every changeset.")
                .setDefaultValue(false)
                .build();
        MIRROR_OUTPUT_TO_CONSOLE = builder.define("mirrorOutputToConsole", Boolean.class)
                .setDescription("With --output-file, also write the command output to the console.")
                .setDefaultValue(false)
                .build();
    }
}
