package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Settings of the psql native executor under "liquibase.psql". They have no defaults: an unset
 * value leaves the one from liquibase.psql.conf or the runner's own in place.
 */
public class PsqlConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<String> PATH;
    public static final ConfigurationDefinition<String> ARGS;
    public static final ConfigurationDefinition<Integer> TIMEOUT;
    public static final ConfigurationDefinition<String> LOG_FILE;
    public static final ConfigurationDefinition<Boolean> TEMP_KEEP;
    public static final ConfigurationDefinition<String> TEMP_NAME;
    public static final ConfigurationDefinition<String> TEMP_PATH;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder(ConfigurationKeys.PREFIX);
        PATH = builder.define("path", String.class)
                .setDescription("Path to the psql executable.")
                .build();
        ARGS = builder.define("args", String.class)
                .setDescription("Extra arguments passed to psql.")
                .build();
        TIMEOUT = builder.define("timeout", Integer.class)
                .setDescription("Seconds psql may run before it is stopped; -1 waits without limit.")
                .build();
        LOG_FILE = builder.define("logFile", String.class)
                .setDescription("Directory in which each changeset run by psql gets a log file of its own with the psql output.")
                .build();
        TEMP_KEEP = builder.define("keep.temp", Boolean.class)
                .setDescription("Keep the temporary SQL file psql runs.")
                .build();
        TEMP_NAME = builder.define("keep.temp.name", String.class)
                .setDescription("Name of the kept temporary SQL file.")
                .build();
        TEMP_PATH = builder.define("keep.temp.path", String.class)
                .setDescription("Directory of the kept temporary SQL file.")
                .build();
    }

    /**
     * The full keys of these settings, as liquibase.psql.conf names them.
     */
    public static final class ConfigurationKeys {
        static final String PREFIX = "liquibase.psql";

        private ConfigurationKeys() {
        }

        public static String getFullKey(String name) {
            return PREFIX + "." + name;
        }
    }
}
