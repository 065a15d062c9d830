/*
 * Declares the troubleshooting settings as Liquibase configuration definitions, all under the
 * "liquibase.troubleshooting" prefix. They cover whether troubleshooting is on, where its output
 * goes, what it includes (environment variables, system properties, the log file, an extra
 * directory), which property patterns count as sensitive, and size caps. A single static
 * initializer builds every definition in turn from one shared builder, so the class holds no state
 * beyond these constants.
 */
package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Implementing AutoloadedConfigurations marks this as a holder of configuration definitions; it
 * adds no methods of its own.
 */
public class TroubleshootingConfiguration implements AutoloadedConfigurations {

    /**
     * These fields are final but assigned in the static block rather than inline, so any read of
     * one first runs that block and builds all nine definitions.
     */
    public static final ConfigurationDefinition<Boolean> TROUBLESHOOTING_MODE_ENABLED;
    public static final ConfigurationDefinition<String> TROUBLESHOOTING_OUTPUT_FILE;
    public static final ConfigurationDefinition<Boolean> INCLUDE_ENVIRONMENT_VARIABLES;
    public static final ConfigurationDefinition<Boolean> INCLUDE_SYSTEM_PROPERTIES;
    public static final ConfigurationDefinition<String> SENSITIVE_PROPERTY_PATTERNS;
    public static final ConfigurationDefinition<Boolean> INCLUDE_LOG_FILE;
    public static final ConfigurationDefinition<String> ADDITIONAL_FILES_DIRECTORY;
    /**
     * Both size limits are whole megabytes held as Long, not bytes, so any byte comparison must
     * multiply by 1024 * 1024 or an equivalent.
     */
    public static final ConfigurationDefinition<Long> MAX_FILE_SIZE_MB;
    public static final ConfigurationDefinition<Long> MAX_BUNDLE_SIZE_MB;

    static {
        // Each define call prefixes its name with this builder's prefix, so "enabled" becomes the
        // key "liquibase.troubleshooting.enabled".
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.troubleshooting");

        TROUBLESHOOTING_MODE_ENABLED = builder.define("enabled", Boolean.class)
                .setDescription("Enable troubleshooting mode to collect diagnostic data after command execution. When enabled, detailed information about the Liquibase environment, configuration, and execution context will be collected and written to the output file. This data is useful for support troubleshooting.")
                .setDefaultValue(false)
                .build();

        // The default is null, so an unset output file reads as null and a reader must pick the
        // file name itself.
        TROUBLESHOOTING_OUTPUT_FILE = builder.define("outputFile", String.class)
                .setDescription("File path where troubleshooting data should be written. If not specified, data will be written to 'liquibase-troubleshooting-<timestamp>.zip' in the current directory.")
                .setDefaultValue(null)
                .build();

        INCLUDE_ENVIRONMENT_VARIABLES = builder.define("includeEnvironmentVariables", Boolean.class)
                .setDescription("Include environment variables in the troubleshooting data. Sensitive values will be obfuscated based on the sensitive property patterns.")
                .setDefaultValue(true)
                .build();

        INCLUDE_SYSTEM_PROPERTIES = builder.define("includeSystemProperties", Boolean.class)
                .setDescription("Include Java system properties in the troubleshooting data. Sensitive values will be obfuscated based on the sensitive property patterns.")
                .setDefaultValue(true)
                .build();

        // The default is one comma-separated string rather than a list, so splitting it into
        // separate patterns is left to whoever reads it.
        SENSITIVE_PROPERTY_PATTERNS = builder.define("sensitivePropertyPatterns", String.class)
                .setDescription("Comma-separated list of patterns (case-insensitive) to identify sensitive properties that should be obfuscated in the troubleshooting output. " +
                        "Patterns can use '*' as a wildcard. Allowed characters: alphanumeric (a-z, A-Z, 0-9), wildcards (*), dots (.), underscores (_), and hyphens (-). " +
                        "Default patterns include: password, secret, key, token, credential, auth, username.")
                .setDefaultValue("*password*,*secret*,*key*,*token*,*credential*,*auth*,*api*key*,*access*key*,*username*")
                .build();

        INCLUDE_LOG_FILE = builder.define("includeLogFile", Boolean.class)
                .setDescription("Include the command execution log file in the troubleshooting bundle. " +
                        "If a log file is configured via --log-file, it will be included in the troubleshooting zip bundle. " +
                        "The log file will be copied into the zip archive along with the troubleshooting data.")
                .setDefaultValue(true)
                .build();

        // Unlike the other definitions, this one sets no default value, so when nothing is
        // configured it has no value at all.
        ADDITIONAL_FILES_DIRECTORY = builder.define("additionalFilesDirectory", String.class)
                .setDescription("Directory path containing additional files to include in the troubleshooting bundle. " +
                        "All files in the specified directory will be zipped and included in the troubleshooting bundle. " +
                        "WARNING: Ensure this directory does not contain sensitive files beyond what is needed for troubleshooting. " +
                        "If not specified, no additional files will be included (only troubleshooting data and log file). " +
                        "Duplicate files (e.g., log files already being included) will be automatically excluded.")
                .build();

        // The default must be written as the Long literal 100L because the definition's type is
        // Long; a plain int 100 would box to Integer and not match.
        MAX_FILE_SIZE_MB = builder.define("maxFileSize", Long.class)
                .setDescription("Maximum size in MB for individual files in the troubleshooting bundle. " +
                        "Files exceeding this size will be skipped with a warning. " +
                        "This prevents out-of-memory errors and excessive bundle sizes.")
                .setDefaultValue(100L)
                .build();

        // The bundle cap defaults to 500 MB, five times the 100 MB per-file cap, so at least five
        // files at the per-file maximum fit in one bundle.
        MAX_BUNDLE_SIZE_MB = builder.define("maxBundleSize", Long.class)
                .setDescription("Maximum total size in MB for the entire troubleshooting bundle. " +
                        "Collection will stop when this limit is reached. " +
                        "This prevents disk exhaustion and ensures bundles remain manageable for sharing with support.")
                .setDefaultValue(500L)
                .build();
    }

}
