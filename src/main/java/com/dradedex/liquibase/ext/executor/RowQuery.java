package com.dradedex.liquibase.ext.executor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Consumer;

import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.jvm.JdbcExecutor;
import liquibase.executor.jvm.RowMapperResultSetExtractor;
import liquibase.statement.SqlStatement;

/**
 * Runs a query and hands each row to a callback while the result set is open, so large metadata
 * queries are processed without first building a list of all rows.
 */
public final class RowQuery {

    private RowQuery() {
    }

    /**
     * Calls {@code rowCallback} once per row, in result order, with the result set positioned on
     * that row. The callback must not move the cursor. Exceptions it throws end the query.
     *
     * @throws DatabaseException if the query fails, or if the executor is not a JDBC executor (such
     *                           as the logging executor of the *-sql commands), which reads no rows
     */
    public static void query(Executor executor, SqlStatement statement, Consumer<ResultSet> rowCallback)
            throws DatabaseException {
        // Checked before any work, so a non-JDBC executor fails with a DatabaseException instead
        // of silently returning no rows.
        if (!(executor instanceof JdbcExecutor)) {
            throw new DatabaseException("Cannot read rows through the " + executor.getName() + " executor");
        }
        ((JdbcExecutor) executor).query(statement, new RowStreamingExtractor(rowCallback));
    }

    /**
     * Extends the core's public row extractor only to be accepted by {@link JdbcExecutor#query};
     * the row mapper it is given is never called.
     */
    private static final class RowStreamingExtractor extends RowMapperResultSetExtractor {

        private final Consumer<ResultSet> rowCallback;

        private RowStreamingExtractor(Consumer<ResultSet> rowCallback) {
            // The mapper returns null and is never called, because extractData below is
            // overridden.
            super((rs, rowNum) -> null);
            this.rowCallback = rowCallback;
        }

        @Override
        public Object extractData(ResultSet rs) throws SQLException {
            // Each row is handed over before the cursor moves on, so the callback must read what
            // it needs at once; nothing is kept after it returns.
            while (rs.next()) {
                rowCallback.accept(rs);
            }
            // The executor's result is not used; rows reach the caller only through the callback.
            return null;
        }
    }
}
