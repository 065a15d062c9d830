package com.dradedex.liquibase.ext.config;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.ConfigurationValueObfuscator;

/**
 * Settings of the SQL*Plus native executor under "liquibase.sqlplus". Apart from the fail options
 * and the slash-terminator mode they have no defaults: an unset value leaves the one from
 * liquibase.sqlplus.conf or the runner's own in place.
 */
public class SqlplusConfiguration implements AutoloadedConfigurations {

    /**
     * Which compile messages fail a run.
     */
    public enum SqlplusFailOptions {
        NONE,
        ERRORS,
        WARNINGS,
        ALL
    }

    /**
     * What to do with a PL/SQL block whose slash terminator is missing or doubled.
     */
    public enum SlashTerminatorValidationMode {
        FIX,
        LOG,
        HALT
    }

    public static final ConfigurationDefinition<String> PATH;
    public static final ConfigurationDefinition<String> ARGS;
    public static final ConfigurationDefinition<Integer> TIMEOUT;
    public static final ConfigurationDefinition<Boolean> TEMP_KEEP;
    public static final ConfigurationDefinition<String> TEMP_NAME;
    public static final ConfigurationDefinition<String> TEMP_PATH;
    public static final ConfigurationDefinition<Boolean> TEMP_OVERWRITE;
    public static final ConfigurationDefinition<String> SQLERROR;
    public static final ConfigurationDefinition<Boolean> CREATE_SPOOL;
    public static final ConfigurationDefinition<String> USERNAME;
    public static final ConfigurationDefinition<String> PASSWORD;
    public static final ConfigurationDefinition<SqlplusFailOptions> FAIL_OPTIONS;
    public static final ConfigurationDefinition<SlashTerminatorValidationMode> SLASH_TERMINATOR_VALIDATION;

    static {
        // Keys defined here become "liquibase.sqlplus." plus the name, e.g. "timeout" is read as
        // liquibase.sqlplus.timeout.
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder(ConfigurationKeys.PREFIX);
        PATH = builder.define("path", String.class)
                .setDescription("Path to the sqlplus executable.")
                .build();
        ARGS = builder.define("args", String.class)
                .setDescription("Extra arguments passed to sqlplus.")
                .build();
        TIMEOUT = builder.define("timeout", Integer.class)
                .setDescription("Seconds sqlplus may run before it is stopped; -1 waits without limit.")
                .build();
        TEMP_KEEP = builder.define("keep.temp", Boolean.class)
                .setDescription("Keep the temporary SQL file sqlplus runs.")
                .build();
        TEMP_NAME = builder.define("keep.temp.name", String.class)
                .setDescription("Name of the kept temporary SQL file.")
                .build();
        TEMP_PATH = builder.define("keep.temp.path", String.class)
                .setDescription("Directory of the kept temporary SQL file.")
                .build();
        TEMP_OVERWRITE = builder.define("keep.temp.overwrite", Boolean.class)
                .setDescription("Overwrite a kept temporary or spool file of the same name.")
                .build();
        SQLERROR = builder.define("sqlerror", String.class)
                .setDescription("The WHENEVER SQLERROR clause the script starts with.")
                .build();
        CREATE_SPOOL = builder.define("createSpool", Boolean.class)
                .setDescription("Write a spool file of the sqlplus output.")
                .build();
        USERNAME = builder.define("username", String.class)
                .setDescription("User sqlplus connects as, instead of the connection's user.")
                .build();
        PASSWORD = builder.define("password", String.class)
                .setDescription("Password sqlplus connects with, instead of the connection's password.")
                .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
                .build();
        // The allowed values in the description come from the enum at class initialisation, so a
        // new constant shows up there without editing this text.
        FAIL_OPTIONS = builder.define("failOptions", SqlplusFailOptions.class)
                .setDescription("Fail when the compiled objects report errors, warnings or both: " + getFailOptionsAllowedValues() + ".")
                .setDefaultValue(SqlplusFailOptions.NONE)
                .build();
        // FIX is the default, so a missing or doubled slash is corrected unless LOG or HALT is
        // set.
        SLASH_TERMINATOR_VALIDATION = builder.define("slashTerminatorValidation", SlashTerminatorValidationMode.class)
                .setDescription("How a PL/SQL block with a missing or doubled slash terminator is handled: FIX, LOG or HALT.")
                .setDefaultValue(SlashTerminatorValidationMode.FIX)
                .build();
    }

    /**
     * The accepted fail options as the user types them, e.g. "none, errors, warnings, all".
     */
    public static String getFailOptionsAllowedValues() {
        // Locale.ROOT keeps the lowercasing independent of the default locale. With the four
        // constants this gives "none, errors, warnings, all", in declaration order.
        return Arrays.stream(SqlplusFailOptions.values())
                .map(option -> option.name().toLowerCase(Locale.ROOT))
                .collect(Collectors.joining(", "));
    }

    /**
     * The full keys of these settings, as liquibase.sqlplus.conf names them.
     */
    public static final class ConfigurationKeys {
        /**
         * Package-private because only the builder above and getFullKey use it.
         */
        static final String PREFIX = "liquibase.sqlplus";

        private ConfigurationKeys() {
        }

        /**
         * Builds the same key the builder defines, e.g. getFullKey("keep.temp") gives
         * "liquibase.sqlplus.keep.temp".
         */
        public static String getFullKey(String name) {
            return PREFIX + "." + name;
        }
    }
}
