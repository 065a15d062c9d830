package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * MySQL settings.
 */
public class MySqlConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<Boolean> ENABLE_PRIMARY_KEY;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.mysql");
        ENABLE_PRIMARY_KEY = builder.define("enablePrimaryKey", Boolean.class)
                .setDescription("Create the DATABASECHANGELOG table on MySQL with a primary key on ID, AUTHOR and FILENAME.")
                .setDefaultValue(false)
                .build();
    }
}
