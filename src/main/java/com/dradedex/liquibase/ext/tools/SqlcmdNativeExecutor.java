package com.dradedex.liquibase.ext.tools;

import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.sql.Sql;

/**
 * The executor of changesets with runWith="sqlcmd".
 */
public class SqlcmdNativeExecutor extends AbstractNativeToolExecutor {

    @Override
    public String getName() {
        // Matches the runWith value of a changeset.
        return "sqlcmd";
    }

    @Override
    public boolean supports(Database database) {
        // Serves MSSQLDatabase and any subclass of it.
        return database instanceof MSSQLDatabase;
    }

    @Override
    protected NativeExecutorRunner createRunner(ChangeSet changeSet, Sql[] sql) {
        // A new runner for every run, so nothing carries over between changes.
        return new SqlcmdRunner(changeSet, sql);
    }
}
