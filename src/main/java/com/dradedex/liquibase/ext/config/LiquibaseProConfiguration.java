package com.dradedex.liquibase.ext.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Global changeset settings: end delimiter and strip-comments overrides, partial rollback on error,
 * and the scope flag for inline SQL.
 */
public class LiquibaseProConfiguration implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<String> GLOBAL_END_DELIMITER;
    public static final ConfigurationDefinition<Boolean> GLOBAL_END_DELIMITER_PRIORITIZED;
    public static final ConfigurationDefinition<Boolean> GLOBAL_STRIP_COMMENTS;
    public static final ConfigurationDefinition<Boolean> GLOBAL_STRIP_COMMENTS_PRIORITIZED;
    public static final ConfigurationDefinition<Boolean> FORCE_ROLLBACK_ON_ERROR_PARTIAL_CHANGES;
    public static final ConfigurationDefinition<Boolean> INLINE_SQL_KEY;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("liquibase.pro");
        GLOBAL_END_DELIMITER = builder.define("globalEndDelimiter", String.class)
                .setDescription("End delimiter applied to every SQL change that sets none.")
                .build();
        GLOBAL_END_DELIMITER_PRIORITIZED = builder.define("globalEndDelimiterPrioritization", Boolean.class)
                .setDescription("Let the global end delimiter override the end delimiter set on a change.")
                .setDefaultValue(false)
                .build();
        GLOBAL_STRIP_COMMENTS = builder.define("globalStripComments", Boolean.class)
                .setDescription("Strip-comments value applied to every SQL change that sets none.")
                .build();
        GLOBAL_STRIP_COMMENTS_PRIORITIZED = new ConfigurationDefinition.Builder("liquibase")
                .define("stripCommentsPrioritized", Boolean.class)
                .setDescription("Let the global strip-comments value override the value set on a changeset.")
                .setDefaultValue(false)
                .build();
        FORCE_ROLLBACK_ON_ERROR_PARTIAL_CHANGES = builder.define("forceRollbackOnErrorPartialChanges", Boolean.class)
                .setDescription("On PostgreSQL, SQL Server and DB2, also roll back the partial changes of a failed changeset when rolling back on error.")
                .setDefaultValue(false)
                .build();
        INLINE_SQL_KEY = builder.define("inlineSql", Boolean.class)
                .setDescription("Set in the scope when generated changelogs keep SQL inline.")
                .setDefaultValue(false)
                .setInternal(true)
                .build();
    }
}
