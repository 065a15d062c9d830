package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.ConfigurationValueObfuscator;

/**
 * Snowflake key-pair authentication settings.
 */
public class LiquibaseSnowflakeConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<String> PRIVATE_KEY_FILE_PATH;
    public static final ConfigurationDefinition<String> PRIVATE_KEY_FILE_PASSPHRASE;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.snowflake.auth");
        PRIVATE_KEY_FILE_PATH = builder.define("privateKeyPath", String.class)
                .setDescription("Path to the private key file for Snowflake key-pair authentication.")
                .build();
        PRIVATE_KEY_FILE_PASSPHRASE = builder.define("privateKeyPassphrase", String.class)
                .setDescription("Passphrase of an encrypted Snowflake private key file.")
                .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
                .build();
    }
}
