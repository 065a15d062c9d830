package com.dradedex.liquibase.ext.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;

/**
 * Runs a snapshot's bulk metadata query once and keeps its rows in the snapshot's scratch data.
 */
public final class CachedQueryUtil {

    private CachedQueryUtil() {
    }

    /**
     * Returns the rows of {@code sql}, running it only if this snapshot has not run it yet.
     *
     * @param spansSchemas true when the query reads every schema at once: its rows are kept under
     *                     {@code key} alone and serve every later schema. Otherwise the query is
     *                     limited to one schema and its rows are kept under the key, the SQL and
     *                     its values together, so another schema runs its own query.
     * @param parameters   the values the SQL binds
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, ?>> queryIfNotCached(boolean spansSchemas, String sql, String key,
                                                        DatabaseSnapshot snapshot, Object... parameters) throws DatabaseException {
        // For example, key "fk", SQL S and the parameter "public" give "fk:S[public]". With no
        // parameters the suffix is "[]".
        String scratchKey = spansSchemas ? key : key + ":" + sql + Arrays.toString(parameters);
        List<Map<String, ?>> rows = (List<Map<String, ?>>) snapshot.getScratchData(scratchKey);
        // Any list the query returns is stored, so a query that found no rows does not run again.
        // Every caller gets the same list instance, so changing it changes the cache.
        if (rows == null) {
            rows = Scope.getCurrentScope().getSingleton(ExecutorService.class)
                    .getExecutor("jdbc", snapshot.getDatabase())
                    .queryForList(new RawParameterizedSqlStatement(sql, parameters));
            snapshot.setScratchData(scratchKey, rows);
        }
        return rows;
    }
}
