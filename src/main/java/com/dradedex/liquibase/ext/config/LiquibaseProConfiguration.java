package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Settings of the extension's own behaviour ("liquibase.pro.*").
 */
public class LiquibaseProConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<Boolean> FORCE_ROLLBACK_ON_ERROR_PARTIAL_CHANGES;
    public static final ConfigurationDefinition<String> GLOBAL_END_DELIMITER;
    public static final ConfigurationDefinition<Boolean> GLOBAL_END_DELIMITER_PRIORITIZED;
    public static final ConfigurationDefinition<Boolean> GLOBAL_STRIP_COMMENTS;
    public static final ConfigurationDefinition<Boolean> GLOBAL_STRIP_COMMENTS_PRIORITIZED;
    public static final ConfigurationDefinition<Boolean> INLINE_SQL_KEY;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.pro");

        // Unboxed by its reader, so it needs a default.
        FORCE_ROLLBACK_ON_ERROR_PARTIAL_CHANGES = builder.define("forceRollbackOnErrorPartialChanges", Boolean.class)
                .setDescription("With rollback-on-error, also roll back the changes a failed changeset already made on PostgreSQL, SQL Server and DB2.")
                .setDefaultValue(false)
                .build();
        GLOBAL_END_DELIMITER = builder.define("global.endDelimiter", String.class)
                .setDescription("The end delimiter of every SQL changeset that sets none.")
                .build();
        GLOBAL_END_DELIMITER_PRIORITIZED = builder.define("global.endDelimiter.prioritized", Boolean.class)
                .setDescription("The global end delimiter wins over the changesets' own.")
                .setDefaultValue(false)
                .build();
        GLOBAL_STRIP_COMMENTS = builder.define("global.stripComments", Boolean.class)
                .setDescription("Strip comments of every SQL changeset that sets nothing.")
                .build();
        GLOBAL_STRIP_COMMENTS_PRIORITIZED = builder.define("global.stripComments.prioritized", Boolean.class)
                .setDescription("The global strip-comments value wins over the changesets' own.")
                .setDefaultValue(false)
                .build();
        INLINE_SQL_KEY = builder.define("inlineSql", Boolean.class)
                .setDescription("Generated changes carry their SQL inline.")
                .setDefaultValue(false)
                .setHidden(true)
                .build();
    }
}
