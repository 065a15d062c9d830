package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Settings of the object dependency analysis that orders generated changelogs.
 */
public class DependencyParserConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<Boolean> FAIL_ON_INCOMPLETE_DEPENDENCIES;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.diff");
        FAIL_ON_INCOMPLETE_DEPENDENCIES = builder.define("failOnIncompleteDependencies", Boolean.class)
                .setDescription("Fail instead of warning when the dependency analysis of a generated changelog is incomplete.")
                .setDefaultValue(false)
                .build();
    }
}
