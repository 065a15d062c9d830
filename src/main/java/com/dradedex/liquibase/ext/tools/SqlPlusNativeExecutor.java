package com.dradedex.liquibase.ext.tools;

import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.sql.Sql;

/**
 * The executor of changesets with runWith="sqlplus".
 */
public class SqlPlusNativeExecutor extends AbstractNativeToolExecutor {

    @Override
    public String getName() {
        // Matches the runWith value of a changeset.
        return "sqlplus";
    }

    @Override
    public boolean supports(Database database) {
        // Serves OracleDatabase and any subclass of it.
        return database instanceof OracleDatabase;
    }

    @Override
    protected NativeExecutorRunner createRunner(ChangeSet changeSet, Sql[] sql) {
        // A new runner for every run, so nothing carries over between changes.
        return new SqlPlusRunner(changeSet, sql, false);
    }
}
