package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Oracle settings of the JDBC executor.
 */
public class OracleConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<SqlplusConfiguration.SqlplusFailOptions> FAIL_OPTIONS;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.oracle");
        FAIL_OPTIONS = builder.define("failOptions", SqlplusConfiguration.SqlplusFailOptions.class)
                .setDescription("Fail a stored-logic change whose object compiles with errors, warnings or both: "
                        + SqlplusConfiguration.getFailOptionsAllowedValues() + ".")
                .setDefaultValue(SqlplusConfiguration.SqlplusFailOptions.NONE)
                .build();
    }

    /**
     * The command-line flag of {@link #FAIL_OPTIONS}.
     */
    public static String getFailOptionsCliFlag() {
        return "--oracle-fail-options";
    }
}
