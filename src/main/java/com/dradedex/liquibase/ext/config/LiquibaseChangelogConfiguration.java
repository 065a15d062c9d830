package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Settings of the changelogs this extension writes.
 */
public class LiquibaseChangelogConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<Boolean> PRETTY_PRINT_SQL;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.changelog");
        PRETTY_PRINT_SQL = builder.define("prettyPrintSql", Boolean.class)
                .setDescription("Format the SQL written into formatted SQL changelogs.")
                .setDefaultValue(false)
                .build();
    }
}
