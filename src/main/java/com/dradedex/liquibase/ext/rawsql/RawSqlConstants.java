package com.dradedex.liquibase.ext.rawsql;

import liquibase.changelog.ChangeSet;

/**
 * Marker and identity constants for the rawsql extension.
 */
public final class RawSqlConstants {

    /**
     * Change set attribute marking a change set synthesized from raw SQL.
     */
    public static final String RAW_SQL_SYNTHESIZED = "RAW_SQL_SYNTHESIZED";

    /**
     * Author name for raw-SQL change sets.
     */
    public static final String RAW_SQL_AUTHOR = "raw-sql";

    /** Whether the change set carries the synthesized marker set to true. */
    public static boolean isRawSqlSynthesized(ChangeSet changeSet) {
        // A null change set, an absent attribute or a value other than Boolean.TRUE all give
        // false; the string "true" does not count.
        return (changeSet != null)
            && Boolean.TRUE.equals(changeSet.getAttribute(RAW_SQL_SYNTHESIZED));
    }

    private RawSqlConstants() {
    }
}
