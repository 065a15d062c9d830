package com.dradedex.liquibase.ext.tools;

import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.sql.Sql;

/**
 * The executor of changesets with runWith="psql".
 */
public class PsqlNativeExecutor extends AbstractNativeToolExecutor {

    @Override
    public String getName() {
        // Matches the runWith value of a changeset.
        return "psql";
    }

    @Override
    public boolean supports(Database database) {
        // Serves PostgresDatabase and any subclass of it.
        return database instanceof PostgresDatabase;
    }

    @Override
    protected NativeExecutorRunner createRunner(ChangeSet changeSet, Sql[] sql) {
        // A new runner for every run, so no script or state carries over between changes.
        return new PsqlRunner(changeSet, sql);
    }
}
