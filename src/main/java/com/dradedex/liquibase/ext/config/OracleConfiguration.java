package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Oracle settings of the JDBC executor.
 */
public class OracleConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<SqlplusConfiguration.SqlplusFailOptions> FAIL_OPTIONS;
    public static final ConfigurationDefinition<Integer> MAX_RESULT_SET_SIZE;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.oracle");
        FAIL_OPTIONS = builder.define("failOptions", SqlplusConfiguration.SqlplusFailOptions.class)
                .setDescription("Fail a stored-logic change whose object compiles with errors, warnings or both: "
                        + SqlplusConfiguration.getFailOptionsAllowedValues() + ".")
                .setDefaultValue(SqlplusConfiguration.SqlplusFailOptions.NONE)
                .build();
        MAX_RESULT_SET_SIZE = new ConfigurationDefinition.Builder("liquibase.sql").define("maxResultSetSize", Integer.class)
                .setDescription("Most rows a parameterized Oracle query may return; 0 or less sets no limit. Unset: 100000.")
                .build();
    }

    /**
     * The command-line flag of {@link #FAIL_OPTIONS}.
     */
    public static String getFailOptionsCliFlag() {
        return "--oracle-fail-options";
    }
}
