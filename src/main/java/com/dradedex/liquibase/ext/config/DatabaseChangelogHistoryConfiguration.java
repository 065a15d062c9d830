package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.database.Database;
import liquibase.license.LicenseServiceUtils;
import liquibase.structure.core.Table;

/**
 * Settings of the DATABASECHANGELOGHISTORY table under the "liquibase.dbclhistory" namespace.
 */
public class DatabaseChangelogHistoryConfiguration implements AutoloadedConfigurations {

    private static final String TABLE_NAME = "DATABASECHANGELOGHISTORY";

    public static final ConfigurationDefinition<Boolean> ENABLED;
    public static final ConfigurationDefinition<Boolean> CAPTURE_SQL;
    public static final ConfigurationDefinition<Boolean> CAPTURE_EXTENSIONS;
    public static final ConfigurationDefinition<Integer> SEVERITY;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.dbclhistory");
        ENABLED = builder.define("enabled", Boolean.class)
                .setDescription("Record every changeset event in the DATABASECHANGELOGHISTORY table. Requires a valid license.")
                .setDefaultValue(false)
                .build();
        CAPTURE_SQL = builder.define("captureSql", Boolean.class)
                .setDescription("Store the SQL that each changeset ran in the DATABASECHANGELOGHISTORY table.")
                .setDefaultValue(true)
                .build();
        CAPTURE_EXTENSIONS = builder.define("captureExtensions", Boolean.class)
                .setDescription("Store the extension fields of each changeset event in the DATABASECHANGELOGHISTORY table.")
                .setDefaultValue(true)
                .build();
        SEVERITY = builder.define("severity", Integer.class)
                .setDescription("Exit code used when a DATABASECHANGELOGHISTORY row cannot be written. 0 logs the failure and carries on.")
                .setDefaultValue(1)
                .build();
    }

    /**
     * History is written only when it is enabled and a valid license is installed.
     */
    public static boolean isHistoryEnabled() {
        return Boolean.TRUE.equals(ENABLED.getCurrentValue()) && LicenseServiceUtils.isProLicenseValid();
    }

    /**
     * The history table name in the case the database stores it.
     */
    public static String getTableName(Database database) {
        return database.correctObjectName(TABLE_NAME, Table.class);
    }
}
