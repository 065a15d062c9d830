package com.dradedex.liquibase.ext.database.core;

import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.PostgresDatabase;

/**
 * Which Pro snapshot generators a Postgres-family database supports. CockroachDB and EnterpriseDB
 * extend PostgresDatabase, so each answer names the members it leaves out.
 */
public final class PostgresSnapshotSupport {

    private PostgresSnapshotSupport() {
    }

    /**
     * Functions and other stored logic: every member except CockroachDB, whose catalog the
     * function queries do not serve.
     */
    public static boolean supportsStoredLogicSnapshot(PostgresDatabase database) {
        // EnterpriseDB passes here; only CockroachDB is excluded.
        return !(database instanceof CockroachDatabase);
    }

    /**
     * Composite types: plain PostgreSQL only, the same databases whose type attributes are
     * snapshotted.
     */
    public static boolean supportsCompositeTypeSnapshot(PostgresDatabase database) {
        // Both family members are excluded, so this answers true only for other PostgresDatabase
        // kinds.
        return !(database instanceof CockroachDatabase) && !(database instanceof EnterpriseDBDatabase);
    }

    /**
     * Check constraints: every member except CockroachDB.
     */
    public static boolean supportsCheckConstraintSnapshot(PostgresDatabase database) {
        // The same rule as stored logic, kept as its own method so each generator can change its
        // answer separately.
        return !(database instanceof CockroachDatabase);
    }
}
