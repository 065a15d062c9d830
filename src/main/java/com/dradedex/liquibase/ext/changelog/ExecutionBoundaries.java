package com.dradedex.liquibase.ext.changelog;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.executor.ExecutorService;
import liquibase.executor.LoggingExecutor;

/**
 * Shared definitions of when Liquibase commits changes, so all changelog tooling makes the same decision:
 * a changeset commits outside the JDBC transaction when the database is in auto-commit mode, when
 * {@code runInTransaction=false}, or when {@code runWith} names an executor other than {@code jdbc}.
 */
public final class ExecutionBoundaries {

    private ExecutionBoundaries() {
    }

    public static boolean committedOutsideTheTransaction(ChangeSet changeSet, Database database) {
        // With a null changeSet only auto-commit decides, and no changeset check runs.
        return database.getAutoCommitMode()
                || changeSet != null && runsOutsideTheJdbcTransaction(changeSet);
    }

    public static boolean runsOutsideTheJdbcTransaction(ChangeSet changeSet) {
        String runWith = changeSet.getRunWith();
        // A null runWith, or "jdbc" in any case, stays inside the transaction. Any other runWith
        // value, or runInTransaction=false, commits outside it.
        return !changeSet.isRunInTransaction()
                || runWith != null && !"jdbc".equalsIgnoreCase(runWith);
    }

    /**
     * True when the {@code jdbc} executor for the database only records the SQL
     * (a {@link LoggingExecutor}) rather than executing it against the database.
     */
    public static boolean onlyRecordsSql(Database database) {
        // The executor is looked up in the current scope on every call, so the answer follows
        // whatever is registered at that moment.
        return Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
                instanceof LoggingExecutor;
    }
}
