package com.dradedex.liquibase.ext.metadata;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.LiquibaseTableNamesFactory;

/**
 * Liquibase tracking-table predicate.
 *
 * <p>Matching is unqualified and case-insensitive, against the tracking-table names Liquibase
 * itself reports via {@link LiquibaseTableNamesFactory}.
 */
public final class TrackingTableNames {

    private TrackingTableNames() {
    }

    /**
     * Returns true when {@code tableName} names one of the database's Liquibase tracking tables.
     * Comparison is case-insensitive. A null table name is never a tracking table.
     */
    public static boolean isLiquibaseTable(Database database, String tableName) {
        // Checked before the factory lookup, so a null name needs no scope access.
        if (tableName == null) {
            return false;
        }
        LiquibaseTableNamesFactory tableNamesFactory =
            Scope.getCurrentScope().getSingleton(LiquibaseTableNamesFactory.class);
        return tableNamesFactory.getLiquibaseTableNames(database).stream()
            .anyMatch(tableName::equalsIgnoreCase);
    }
}
