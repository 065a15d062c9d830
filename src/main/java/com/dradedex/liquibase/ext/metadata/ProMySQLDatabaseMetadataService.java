package com.dradedex.liquibase.ext.metadata;

import com.dradedex.liquibase.ext.util.ProLogUtil;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.StandardCheckConstraintService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.DbUrlConnectionCommandStep;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.DatabaseFactory;
import liquibase.database.core.MariaDBDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.metadata.StandardDatabaseMetadataService;
import liquibase.resource.ResourceAccessor;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Sequence;
import liquibase.util.JdbcUtil;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Pro metadata service for MySQL/MariaDB that bulk-fetches data from INFORMATION_SCHEMA
 * instead of issuing per-table JDBC metadata calls. Primary keys are derived from the same
 * STATISTICS bulk fetch used for indexes, avoiding a getPrimaryKeys() JDBC call per table.
 */
public class ProMySQLDatabaseMetadataService extends StandardDatabaseMetadataService {

    /** Columns copied from STATISTICS rows into derived primary key rows. */
    private static final String[] STATISTICS_COLUMNS = {
            "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE", "INDEX_QUALIFIER",
            "INDEX_NAME", "TYPE", "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC",
            "CARDINALITY", "PAGES", "FILTER_CONDITION", "KEY_SEQ", "PK_NAME",
            "INDEX_TYPE", "SUB_PART"
    };

    private Map<String, List<CachedRow>> indexCache;
    private Map<String, List<CachedRow>> fkCache;
    private Map<String, List<CachedRow>> pkCache;
    private Map<String, List<CachedRow>> ucCache;
    private List<Map<String, Object>> sequenceCache;

    private boolean statisticsFetchAttempted;
    private boolean fkFetchAttempted;
    private volatile CompletableFuture<Void> fkFetchFuture;
    private boolean ucFetchAttempted;
    private boolean sequenceFetchAttempted;

    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        if (database instanceof MySQLDatabase) {
            return 51;
        }
        return -1;
    }

    @Override
    public boolean supports(Database database) {
        return database instanceof MySQLDatabase && LicenseServiceUtils.isProLicenseValid();
    }

    /**
     * Column metadata is not supported by this service; always returns null.
     */
    @Override
    public List<CachedRow> getColumns(Database database, Schema schema, String tableName, String columnName,
                                      DatabaseSnapshot snapshot) throws DatabaseException {
        // A null return here is what the caller receives for every table, because this service
        // never supplies column metadata.
        return null;
    }

    /**
     * Ensures the cached statistics, FK, sequence, and UC metadata are fresh
     * for the current snapshot. A sentinel in the snapshot's scratch data marks
     * that the caches have already been reset for it.
     */
    private void ensureFreshForSnapshot(DatabaseSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        // The marker lives in the snapshot's scratch data, so a new snapshot object always
        // triggers one reset, while repeated calls for the same snapshot do nothing.
        final String sentinel = "ProMySQLDb_loaded";
        if (snapshot.getScratchData(sentinel) != null) {
            return; // Already loaded for this snapshot
        }
        // Wait for any in-flight async FK fetch before resetting the cache
        if (fkFetchFuture != null) {
            try {
                // Any failure of the old task is ignored, because its results are discarded
                // anyway.
                fkFetchFuture.join();
            } catch (Exception ignored) {
            }
            fkFetchFuture = null;
        }
        // Reset all caches for the new snapshot
        indexCache = null;
        pkCache = null;
        fkCache = null;
        ucCache = null;
        sequenceCache = null;
        statisticsFetchAttempted = false;
        fkFetchAttempted = false;
        ucFetchAttempted = false;
        sequenceFetchAttempted = false;
        // This is set last, after every cache and flag has been cleared.
        snapshot.setScratchData(sentinel, Boolean.TRUE);
    }

    @Override
    public List<CachedRow> getIndexInfo(Database database, Schema schema, String tableName, String indexName,
                                        DatabaseSnapshot snapshot) throws DatabaseException {
        ensureFreshForSnapshot(snapshot);
        if (!statisticsFetchAttempted) {
            bulkFetchStatistics(database, schema, snapshot);
        }
        if (indexCache != null) {
            // indexName is compared with equalsIgnoreCase, so a filter on "pk_x" also matches an
            // index named "PK_X".
            List<CachedRow> rows = BulkMetadataSupport.rowsForTable(indexCache, tableName);
            if (indexName != null) {
                List<CachedRow> filtered = new ArrayList<>();
                for (CachedRow row : rows) {
                    if (indexName.equalsIgnoreCase(row.getString("INDEX_NAME"))) {
                        filtered.add(row);
                    }
                }
                return filtered;
            }
            return rows;
        }
        // This path is reached only when the bulk fetch failed or could not be built.
        return super.getIndexInfo(database, schema, tableName, indexName, snapshot);
    }

    @Override
    public List<CachedRow> getForeignKeys(Database database, Schema schema, String tableName, String fkName,
                                          DatabaseSnapshot snapshot) throws DatabaseException {
        ensureFreshForSnapshot(snapshot);
        // Wait for async FK fetch to complete if it was started by startAsyncFkFetch()
        waitForAsyncFkFetch();
        if (!fkFetchAttempted) {
            bulkFetchForeignKeys(database, schema, snapshot);
        }
        if (fkCache != null) {
            List<CachedRow> rows = BulkMetadataSupport.rowsForTable(fkCache, tableName);
            if (fkName != null) {
                List<CachedRow> filtered = new ArrayList<>();
                for (CachedRow row : rows) {
                    if (fkName.equalsIgnoreCase(row.getString("FK_NAME"))) {
                        filtered.add(row);
                    }
                }
                return filtered;
            }
            return rows;
        }
        return super.getForeignKeys(database, schema, tableName, fkName, snapshot);
    }

    @Override
    public List<CachedRow> getPrimaryKeys(Database database, Schema schema, String tableName,
                                          DatabaseSnapshot snapshot) throws DatabaseException {
        ensureFreshForSnapshot(snapshot);
        if (!statisticsFetchAttempted) {
            bulkFetchStatistics(database, schema, snapshot);
        }
        if (pkCache != null) {
            return BulkMetadataSupport.rowsForTable(pkCache, tableName);
        }
        // Statistics fetch failed; fall back to per-table JDBC
        return super.getPrimaryKeys(database, schema, tableName, snapshot);
    }

    /**
     * Uniques are derived from the STATISTICS cache filtered to
     * NON_UNIQUE=0, excluding the PRIMARY index. Returns null if the
     * STATISTICS bulk fetch itself fails.
     */
    @Override
    public List<CachedRow> getUniqueConstraints(Database database, Schema schema, String tableName,
                                                DatabaseSnapshot snapshot) throws DatabaseException {
        ensureFreshForSnapshot(snapshot);
        if (!statisticsFetchAttempted) {
            bulkFetchStatistics(database, schema, snapshot);
        }
        // Unique constraints are derived from indexCache, so without it there is nothing to
        // derive. A null return signals this to the caller instead of falling back to per-table
        // calls.
        if (indexCache == null) {
            return null; // STATISTICS bulk fetch failed
        }
        if (!ucFetchAttempted) {
            buildUcCacheFromStatistics();
        }
        if (ucCache != null) {
            // Unlike indexes and foreign keys, this is an exact-case lookup on the table name. A
            // table that has no unique indexes gets an empty list, not null.
            List<CachedRow> rows = ucCache.get(tableName);
            return rows != null ? rows : new ArrayList<>();
        }
        return null;
    }

    /**
     * Returns views for a schema, bulk-fetching view definitions from
     * INFORMATION_SCHEMA.VIEWS once per schema and snapshot.
     */
    @Override
    public List<CachedRow> getViews(Database database, String catalogName, String schemaName, String viewName,
                                    DatabaseSnapshot snapshot) throws DatabaseException {
        return getViewsWithBulkCaching((MySQLDatabase) database, catalogName, schemaName, viewName, snapshot);
    }

    /**
     * Get views with bulk caching of view definitions from INFORMATION_SCHEMA.VIEWS.
     */
    private List<CachedRow> getViewsWithBulkCaching(MySQLDatabase database, String catalogName, String schemaName,
                                                    String viewName, DatabaseSnapshot snapshot) throws DatabaseException {
        // Resolve schema name
        String resolvedSchema = schemaName != null ? schemaName
                : (catalogName != null ? catalogName : database.getDefaultSchemaName());
        // The key includes the catalog and the resolved schema, so each schema is loaded at most
        // once per snapshot. A catalog of null becomes the literal text "null" in the key.
        final String cacheKey = "ProMySQLViews_" + catalogName + "_" + resolvedSchema;

        @SuppressWarnings("unchecked")
        Map<String, CachedRow> cachedViews = (Map<String, CachedRow>) snapshot.getScratchData(cacheKey);
        if (cachedViews == null) {
            // Bulk fetch all views with definitions for this schema
            Scope.getCurrentScope().getLog(getClass()).info("Loading views (with definitions) for schema " + resolvedSchema + "...");
            cachedViews = bulkLoadViewsForSchema(database, resolvedSchema);
            snapshot.setScratchData(cacheKey, cachedViews);
            Scope.getCurrentScope().getLog(getClass()).info("Loaded " + cachedViews.size() + " views for schema " + resolvedSchema);
        }

        List<CachedRow> result = new ArrayList<>();
        if (viewName != null) {
            // The lookup is case-sensitive and uses the name exactly as returned by
            // INFORMATION_SCHEMA.VIEWS.
            CachedRow row = cachedViews.get(viewName);
            if (row != null) {
                result.add(row);
            }
        } else {
            result.addAll(cachedViews.values());
        }
        return result;
    }

    /**
     * Bulk load all views for a MySQL/MariaDB schema from INFORMATION_SCHEMA.VIEWS.
     */
    private Map<String, CachedRow> bulkLoadViewsForSchema(MySQLDatabase database, String schemaName) throws DatabaseException {
        String sql = "SELECT v.TABLE_SCHEMA AS TABLE_CAT, " +
                "NULL AS TABLE_SCHEM, " +
                "v.TABLE_NAME AS TABLE_NAME, " +
                "'VIEW' AS TABLE_TYPE, " +
                "t.TABLE_COMMENT AS REMARKS, " +
                "v.VIEW_DEFINITION AS OBJECT_BODY " +
                "FROM INFORMATION_SCHEMA.VIEWS v " +
                "LEFT JOIN INFORMATION_SCHEMA.TABLES t " +
                "  ON t.TABLE_SCHEMA = v.TABLE_SCHEMA " +
                " AND t.TABLE_NAME = v.TABLE_NAME " +
                " AND t.TABLE_TYPE = 'VIEW' " +
                "WHERE v.TABLE_SCHEMA = ? " +
                "ORDER BY v.TABLE_NAME";

        try {
            JdbcConnection connection = (JdbcConnection) database.getConnection();
            Connection rawConn = connection.getUnderlyingConnection();
            // A LinkedHashMap keeps the ORDER BY TABLE_NAME order when all views are returned.
            Map<String, CachedRow> viewsByName = new LinkedHashMap<>();

            try (java.sql.PreparedStatement stmt = rawConn.prepareStatement(sql)) {
                stmt.setFetchSize(database.getFetchSize());
                stmt.setString(1, schemaName);

                long startTime = System.nanoTime();
                try (ResultSet rs = stmt.executeQuery()) {
                    long endTime = System.nanoTime();
                    ProLogUtil.printTimingMessage(startTime, endTime, sql, getClass());

                    while (rs.next()) {
                        CachedRow row = createCachedRowFromViewResult(rs);
                        String name = rs.getString("TABLE_NAME");
                        if (name != null) {
                            viewsByName.put(name, row);
                        }
                    }
                }
            }

            return viewsByName;

        } catch (SQLException e) {
            throw new DatabaseException("Error bulk loading MySQL view metadata for schema: " + schemaName, e);
        }
    }

    /**
     * Create a CachedRow from a view metadata result set.
     */
    private CachedRow createCachedRowFromViewResult(ResultSet rs) throws SQLException {
        Map<String, Object> rowData = new java.util.HashMap<>();
        rowData.put("TABLE_CAT", rs.getString("TABLE_CAT"));
        rowData.put("TABLE_SCHEM", rs.getString("TABLE_SCHEM"));
        rowData.put("TABLE_NAME", rs.getString("TABLE_NAME"));
        rowData.put("TABLE_TYPE", rs.getString("TABLE_TYPE"));
        rowData.put("REMARKS", rs.getString("REMARKS"));
        // An empty or whitespace-only view definition is stored as null.
        rowData.put("OBJECT_BODY", StringUtils.trimToNull(rs.getString("OBJECT_BODY")));

        return new CachedRow(rowData);
    }

    /**
     * Build the unique constraint cache from the STATISTICS bulk fetch data.
     * Scans all index rows with NON_UNIQUE=0, excluding PRIMARY, and deduplicates
     * by (table, index_name). Eliminates the need for a separate TABLE_CONSTRAINTS query.
     */
    private void buildUcCacheFromStatistics() {
        ucFetchAttempted = true;
        Map<String, List<CachedRow>> cache = new HashMap<>();
        int totalConstraints = 0;

        for (Map.Entry<String, List<CachedRow>> entry : indexCache.entrySet()) {
            String tableName = entry.getKey();
            Set<String> seenIndexNames = new HashSet<>();

            for (CachedRow row : entry.getValue()) {
                String indexName = row.getString("INDEX_NAME");

                // A unique index appears as one STATISTICS row per column. The set keeps only the
                // first row of each index, so a two-column unique index yields one constraint, not
                // two.
                if ("PRIMARY".equals(indexName)) {
                    continue;
                }

                Object nonUniqueObj = row.get("NON_UNIQUE");
                // NON_UNIQUE may arrive as a number or as text depending on the driver. A value of
                // either 0 or "0" counts as unique, and null counts as not unique.
                boolean isUnique = nonUniqueObj != null &&
                        (nonUniqueObj instanceof Number n ? n.intValue() == 0 : "0".equals(nonUniqueObj.toString()));

                if (!isUnique || !seenIndexNames.add(indexName)) {
                    continue;
                }

                Map<String, Object> ucRow = new HashMap<>(3);
                ucRow.put("CONSTRAINT_NAME", indexName);
                ucRow.put("TABLE_NAME", tableName);
                ucRow.put("CONSTRAINT_SCHEM", null);

                cache.computeIfAbsent(tableName, k -> new ArrayList<>()).add(new CachedRow(ucRow));
                totalConstraints++;
            }
        }

        this.ucCache = cache;
        Scope.getCurrentScope().getLog(getClass()).info(
                "Derived " + totalConstraints + " unique constraints from STATISTICS cache (" +
                cache.size() + " tables) — no TABLE_CONSTRAINTS query needed");
    }

    /**
     * Bulk-fetch all STATISTICS metadata for the schema in a single query,
     * populating indexCache and pkCache. Building both from the same result set
     * ensures PK column names are identical to index column names.
     */
    private void bulkFetchStatistics(Database database, Schema schema, DatabaseSnapshot snapshot) {
        // The flag is set before the query runs, so a failed fetch is not retried for this
        // snapshot. The caches stay null, and callers use the per-table JDBC calls instead.
        statisticsFetchAttempted = true;
        try {
            String sql = buildStatisticsSql(database, schema);
            // A null result means the SQL could not be built. The caches stay null and callers
            // fall back in the same way as after a query failure.
            if (sql == null) {
                return;
            }
            Scope.getCurrentScope().getLog(getClass()).info("Starting synchronous STATISTICS bulk fetch");
            List<CachedRow> allRows = executeQuery(sql, database);
            populateStatisticsCaches(allRows);
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).fine("Failed to bulk-fetch statistics metadata, falling back to per-table: " + e.getMessage());
            // indexCache and pkCache remain null — callers fall back to per-table JDBC
        }
    }

    private String buildStatisticsSql(Database database, Schema schema) {
        try {
            CatalogAndSchema catalogAndSchema = new CatalogAndSchema(
                    ((AbstractJdbcDatabase) database).getJdbcCatalogName(schema),
                    ((AbstractJdbcDatabase) database).getJdbcSchemaName(schema)).customize(database);
            String schemaName = database.correctObjectName(catalogAndSchema.getCatalogName(), Catalog.class);
            String filterConditionValue = "NULL";
            // MariaDB always gets the NULL filter condition. MySQL gets the EXPRESSION column from
            // major version 9 onward, from any 8.x minor version above 0, or from 8.0 with a patch
            // version of at least 13. For example, 8.0.12 gets NULL and 8.0.13 gets EXPRESSION.
            if (!(database instanceof MariaDBDatabase)
                    && (database.getDatabaseMajorVersion() > 8
                            || (database.getDatabaseMajorVersion() == 8
                                    && ((MySQLDatabase) database).getDatabasePatchVersion() >= 13)
                            || (database.getDatabaseMajorVersion() == 8 && database.getDatabaseMinorVersion() > 0))) {
                filterConditionValue = "EXPRESSION";
            }
            // The catalog name is used as the schema filter, because MySQL reports its databases
            // as JDBC catalogs. The aliases follow the column names of JDBC getIndexInfo, so the
            // cached rows can stand in for that call.
            return "SELECT TABLE_CATALOG AS TABLE_CAT, TABLE_SCHEMA AS TABLE_SCHEM, TABLE_NAME, " +
                    "NON_UNIQUE, NULL AS INDEX_QUALIFIER, INDEX_NAME,3 AS TYPE, SEQ_IN_INDEX AS ORDINAL_POSITION, " +
                    "COLUMN_NAME, COLLATION AS ASC_OR_DESC, CARDINALITY, 0 AS PAGES, " +
                    filterConditionValue + " AS FILTER_CONDITION, SEQ_IN_INDEX AS KEY_SEQ, " +
                    "INDEX_NAME AS PK_NAME, INDEX_TYPE, SUB_PART " +
                    "FROM INFORMATION_SCHEMA.STATISTICS WHERE TABLE_SCHEMA = '" +
                    database.escapeStringForDatabase(schemaName) + "'";
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).fine("Failed to build STATISTICS SQL: " + e.getMessage());
            return null;
        }
    }

    /**
     * Converts a STATISTICS row for a PRIMARY index into a primary key row,
     * copying the STATISTICS columns and moving the TABLE_SCHEM value into TABLE_CAT.
     */
    private static CachedRow toPrimaryKeyRow(CachedRow statisticsRow) {
        Map<String, Object> pkRow = new HashMap<>(STATISTICS_COLUMNS.length);
        for (String column : STATISTICS_COLUMNS) {
            pkRow.put(column, statisticsRow.get(column));
        }
        // The schema name that STATISTICS returns as TABLE_SCHEM is moved into TABLE_CAT, and
        // TABLE_SCHEM is cleared, which is the catalog-only layout used for MySQL elsewhere.
        pkRow.put("TABLE_CAT", statisticsRow.getString("TABLE_SCHEM"));
        pkRow.put("TABLE_SCHEM", null);
        return new CachedRow(pkRow);
    }

    private void populateStatisticsCaches(List<CachedRow> allRows) {
        Map<String, List<CachedRow>> idxCache = new HashMap<>();
        Map<String, List<CachedRow>> primaryKeyCache = new HashMap<>();
        for (CachedRow row : allRows) {
            String tbl = row.getString("TABLE_NAME");
            // Each row goes into the index cache. Rows that belong to the PRIMARY index also go
            // into the PK cache, so both caches come from the same result set.
            idxCache.computeIfAbsent(tbl, k -> new ArrayList<>()).add(row);
            if ("PRIMARY".equals(row.getString("INDEX_NAME"))) {
                primaryKeyCache.computeIfAbsent(tbl, k -> new ArrayList<>())
                        .add(toPrimaryKeyRow(row));
            }
        }
        // Both caches are assigned only after the loop has finished, so they are either both fully
        // built or both left as they were.
        this.indexCache = idxCache;
        this.pkCache = primaryKeyCache;
        Scope.getCurrentScope().getLog(getClass())
                .info("Bulk-fetched " + allRows.size() + " statistics rows (indexes: " +
                      idxCache.size() + " tables, PKs: " + primaryKeyCache.size() + " tables)");
    }

    /**
     * Starts an async FK bulk fetch on a parallel connection so it can overlap
     * with other work on the main connection.
     */
    public void startAsyncFkFetch(Database database, Schema schema, DatabaseSnapshot snapshot) {
        ensureFreshForSnapshot(snapshot);
        // A fetch that has already been attempted, or one still in flight, is never started a
        // second time for the same snapshot.
        if (fkFetchAttempted || fkFetchFuture != null) {
            return;
        }
        DatabaseConnection parallelDbConn = openParallelConnection();
        if (parallelDbConn == null) {
            return;
        }
        // If the schema cannot be resolved, the connection opened just above must be closed here,
        // because no task will exist to close it later.
        String escapedSchema = resolveAndEscapeSchema(database, schema);
        if (escapedSchema == null) {
            closeConnection(parallelDbConn);
            return;
        }
        Scope.getCurrentScope().getLog(getClass()).info("Starting async FK bulk fetch for schema " + escapedSchema);
        // The lambda captures the parallel connection and closes it in finally, so the connection
        // is released whether the fetch succeeds or throws. The main connection is never used by
        // this task.
        fkFetchFuture = CompletableFuture.runAsync(() -> {
            try {
                Connection rawConn = ((JdbcConnection) parallelDbConn).getUnderlyingConnection();
                fetchAndMergeForeignKeys(rawConn, escapedSchema);
            } finally {
                closeConnection(parallelDbConn);
            }
        });
    }

    /**
     * Waits for the async FK fetch to complete, if one was started.
     */
    private void waitForAsyncFkFetch() {
        // The volatile field is read once into a local variable, so a reset running at the same
        // moment cannot null it between the null check and join().
        CompletableFuture<Void> future = fkFetchFuture;
        if (future != null) {
            // join() rethrows a failure of the task as CompletionException.
            // fetchAndMergeForeignKeys catches its own exceptions, so in practice this only waits.
            future.join();
        }
    }

    private void bulkFetchForeignKeys(Database database, Schema schema, DatabaseSnapshot snapshot) {
        fkFetchAttempted = true;
        String escapedSchema = resolveAndEscapeSchema(database, schema);
        if (escapedSchema == null) return;

        Scope.getCurrentScope().getLog(getClass()).info("Starting synchronous FK bulk fetch for schema " + escapedSchema);
        try {
            String kcuSql = buildKcuSql(escapedSchema);
            String rcSql = buildRcSql(escapedSchema);

            List<CachedRow> kcuRows = executeQuery(kcuSql, database);
            List<CachedRow> rcRows = executeQuery(rcSql, database);
            mergeFkResults(kcuRows, rcRows);
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).fine("Failed to bulk-fetch FK metadata: " + e.getMessage());
            // fkCache remains null — getForeignKeys() falls back to per-table JDBC
        }
    }

    /**
     * Fetches FK metadata from a raw connection and merges it into fkCache.
     * Runs on the parallel connection, executing two queries (KCU + RC) and
     * merging the results into the standard foreign key cache format.
     */
    private void fetchAndMergeForeignKeys(Connection rawConn, String escapedSchema) {
        try {
            String kcuSql = buildKcuSql(escapedSchema);
            String rcSql = buildRcSql(escapedSchema);

            List<CachedRow> kcuRows = executeQueryOnRawConnection(rawConn, kcuSql);
            List<CachedRow> rcRows = executeQueryOnRawConnection(rawConn, rcSql);
            mergeFkResults(kcuRows, rcRows);
            // This flag is set only after the merge succeeds. If the async fetch fails, the flag
            // stays false and getForeignKeys runs the synchronous bulk fetch instead.
            fkFetchAttempted = true;
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).fine("Async FK fetch failed: " + e.getMessage());
            // fkFetchAttempted stays false so sync path can retry if needed
        }
    }

    /**
     * Builds the base KEY_COLUMN_USAGE SQL for foreign key bulk fetching.
     */
    private String buildKcuSql(String escapedSchema) {
        return "SELECT REFERENCED_TABLE_SCHEMA AS PKTABLE_CAT, NULL AS PKTABLE_SCHEM, " +
               "REFERENCED_TABLE_NAME AS PKTABLE_NAME, REFERENCED_COLUMN_NAME AS PKCOLUMN_NAME, " +
               "TABLE_SCHEMA AS FKTABLE_CAT, NULL AS FKTABLE_SCHEM, " +
               "TABLE_NAME AS FKTABLE_NAME, COLUMN_NAME AS FKCOLUMN_NAME, " +
               "ORDINAL_POSITION AS KEY_SEQ, CONSTRAINT_NAME AS FK_NAME, " +
               "REFERENCED_TABLE_NAME AS PK_NAME, 7 AS DEFERRABILITY " +
               "FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE " +
               "WHERE TABLE_SCHEMA = '" + escapedSchema + "' " +
               "  AND REFERENCED_TABLE_NAME IS NOT NULL";
    }

    /**
     * Builds the base REFERENTIAL_CONSTRAINTS SQL for foreign key rule lookup.
     */
    private String buildRcSql(String escapedSchema) {
        return "SELECT CONSTRAINT_NAME, UPDATE_RULE, DELETE_RULE " +
               "FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS " +
               "WHERE CONSTRAINT_SCHEMA = '" + escapedSchema + "'";
    }

    /**
     * Merges KCU rows with RC rules and populates fkCache.
     */
    private void mergeFkResults(List<CachedRow> kcuRows, List<CachedRow> rcRows) {
        // Build RC rules map
        Map<String, int[]> rulesMap = new HashMap<>();
        // If two RC rows have the same constraint name, the later one wins.
        for (CachedRow rc : rcRows) {
            String name = rc.getString("CONSTRAINT_NAME");
            rulesMap.put(name, new int[]{
                mapRule(rc.getString("UPDATE_RULE")),
                mapRule(rc.getString("DELETE_RULE"))
            });
        }

        // Merge KCU + RC rules and populate cache
        Map<String, List<CachedRow>> cache = new HashMap<>();
        for (CachedRow row : kcuRows) {
            String fkName = row.getString("FK_NAME");
            // A constraint with no matching RC row gets the value 1 for both rules, the same as
            // RESTRICT in mapRule.
            int[] rules = rulesMap.getOrDefault(fkName, new int[]{1, 1});
            row.set("UPDATE_RULE", rules[0]);
            row.set("DELETE_RULE", rules[1]);
            cache.computeIfAbsent(row.getString("FKTABLE_NAME"), k -> new ArrayList<>()).add(row);
        }

        // The cache is assigned in one step, so a reader never sees a half-built map.
        this.fkCache = cache;
        Scope.getCurrentScope().getLog(getClass()).info("Bulk-fetched " + kcuRows.size() + " foreign key rows");
    }

    /**
     * Resolves the schema name from the JDBC catalog name and escapes it for SQL interpolation.
     */
    private String resolveAndEscapeSchema(Database database, Schema schema) {
        try {
            CatalogAndSchema catalogAndSchema = new CatalogAndSchema(
                    ((AbstractJdbcDatabase) database).getJdbcCatalogName(schema),
                    ((AbstractJdbcDatabase) database).getJdbcSchemaName(schema)).customize(database);
            String schemaName = database.correctObjectName(catalogAndSchema.getCatalogName(), Catalog.class);
            return database.escapeStringForDatabase(schemaName);
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).fine("Failed to resolve schema name: " + e.getMessage());
            return null;
        }
    }

    /**
     * Opens a parallel database connection for background metadata fetching.
     * The connection uses the same URL, username, and password as the current
     * CommandScope. Returns null if CommandScope is unavailable or if the
     * connection fails.
     *
     * @return a parallel database connection, or null
     */
    private DatabaseConnection openParallelConnection() {
        CommandScope commandScope = Scope.getCurrentScope().get(
                "proSnapshotCommandScope", CommandScope.class);
        if (commandScope == null) {
            Scope.getCurrentScope().getLog(getClass()).fine("CommandScope not available — parallel FK fetch skipped");
            return null;
        }

        try {
            String url = commandScope.getArgumentValue(DbUrlConnectionCommandStep.URL_ARG);
            String username = commandScope.getArgumentValue(DbUrlConnectionCommandStep.USERNAME_ARG);
            String password = commandScope.getArgumentValue(DbUrlConnectionCommandStep.PASSWORD_ARG);
            ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();

            return DatabaseFactory.getInstance().openConnection(url, username, password, null, resourceAccessor);
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).fine("Failed to open parallel connection for FK fetch: " + e.getMessage());
            return null;
        }
    }

    /**
     * Safely closes a non-pooled DatabaseConnection.
     */
    private void closeConnection(DatabaseConnection conn) {
        if (conn == null) {
            return;
        }
        try {
            conn.close();
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).fine("Failed to close parallel connection: " + e.getMessage());
        }
    }

    /**
     * Executes a SQL query on a raw JDBC Connection and returns the results as CachedRow objects.
     * Throws an unchecked exception if the query fails.
     *
     * @param conn the raw JDBC connection to use
     * @param sql  the SQL query to execute
     * @return list of CachedRow objects containing the result
     */
    private List<CachedRow> executeQueryOnRawConnection(Connection conn, String sql) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Every failure here is rethrown as an unchecked exception. As a result, a failed query on
        // the async path never reaches mergeFkResults, and fkFetchAttempted stays false so the
        // synchronous fetch runs instead.
        try {
            stmt = conn.prepareStatement(sql);
            rs = stmt.executeQuery();
            return buildCachedRows(rs);
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).fine("Parallel FK query failed: " + e.getMessage());
            throw new IllegalStateException("Parallel FK query failed: " + e.getMessage(), e);
        } finally {
            JdbcUtil.close(rs, stmt);
        }
    }

    /**
     * Builds a CachedRow list from a ResultSet with uppercase column names and trimmed strings.
     */
    private List<CachedRow> buildCachedRows(ResultSet rs) throws SQLException {
        // This does the same label upper-casing and string trimming as executeQuery, so rows
        // fetched on the parallel connection merge in the same shape as rows fetched on the main
        // connection.
        ResultSetMetaData rsMeta = rs.getMetaData();
        int columnCount = rsMeta.getColumnCount();

        List<CachedRow> rows = new ArrayList<>();
        while (rs.next()) {
            Map<String, Object> row = new HashMap<>(columnCount);
            for (int i = 1; i <= columnCount; i++) {
                String key = rsMeta.getColumnLabel(i).toUpperCase(Locale.US);
                Object value = rs.getObject(i);
                if (value instanceof String stringVal) {
                    value = stringVal.trim();
                }
                row.put(key, value);
            }
            rows.add(new CachedRow(row));
        }
        return rows;
    }

    /**
     * Ensures the STATISTICS bulk fetch has completed, populating indexCache and pkCache.
     * Safe to call multiple times — subsequent calls are no-ops after the first fetch.
     */
    public void ensureStatisticsLoaded(Database database, Schema schema, DatabaseSnapshot snapshot) {
        ensureFreshForSnapshot(snapshot);
        if (!statisticsFetchAttempted) {
            bulkFetchStatistics(database, schema, snapshot);
        }
    }

    /**
     * Builds a unique constraint column cache from the STATISTICS bulk fetch data:
     *   key: {schema}_{table}_{index_name}
     *   value: List of Maps with CONSTRAINT_CONTAINER, CONSTRAINT_NAME, TABLE_NAME, COLUMN_NAME
     * Only includes unique indexes (NON_UNIQUE = 0) other than PRIMARY KEY.
     * Returns null if the STATISTICS cache is not loaded.
     */
    public Map<String, List<Map<String, ?>>> buildUniqueConstraintColumnCache() {
        if (indexCache == null) {
            return null;
        }
        // A ConcurrentHashMap is returned, so callers can read the map from several threads. It is
        // filled here on a single thread.
        Map<String, List<Map<String, ?>>> cache = new ConcurrentHashMap<>();
        for (Map.Entry<String, List<CachedRow>> entry : indexCache.entrySet()) {
            String tableName = entry.getKey();
            for (CachedRow row : entry.getValue()) {
                // NON_UNIQUE = 0 means unique index
                Object nonUniqueObj = row.get("NON_UNIQUE");
                boolean isUnique = nonUniqueObj != null &&
                        (nonUniqueObj instanceof Number n ? n.intValue() == 0 : "0".equals(nonUniqueObj.toString()));
                String indexName = row.getString("INDEX_NAME");
                if (isUnique && !"PRIMARY".equals(indexName)) {
                    String schemaName = row.getString("TABLE_SCHEM");
                    // The key combines schema, table and index name, for example "db_t1_uk_a".
                    // Rows for a multi-column index collect under one key, in STATISTICS row
                    // order.
                    String cacheKey = schemaName + "_" + tableName + "_" + indexName;
                    Map<String, Object> ucRow = new HashMap<>(4);
                    ucRow.put("CONSTRAINT_NAME", indexName);
                    ucRow.put("TABLE_NAME", tableName);
                    ucRow.put("COLUMN_NAME", row.getString("COLUMN_NAME"));
                    ucRow.put("CONSTRAINT_CONTAINER", schemaName);
                    cache.computeIfAbsent(cacheKey, k -> new ArrayList<>()).add(ucRow);
                }
            }
        }
        return cache;
    }

    /**
     * Converts MySQL referential action strings to JDBC integer values;
     * NO ACTION and unknown values map to the RESTRICT value.
     */
    static int mapRule(String rule) {
        // For example, "SET DEFAULT" maps to 4, while null, "NO ACTION" and any unknown text all
        // map to 1.
        if (rule == null) {
            return 1;
        }
        switch (rule) {
            case "CASCADE":
                return 0;
            case "RESTRICT":
                return 1;
            case "SET NULL":
                return 2;
            case "NO ACTION":
                return 1;
            case "SET DEFAULT":
                return 4;
            default:
                return 1;
        }
    }

    /**
     * Bulk-fetch sequences for the specified schema (MariaDB only).
     * MariaDB lists sequences in INFORMATION_SCHEMA.TABLES with TABLE_TYPE='SEQUENCE'
     * and exposes their data via individual SELECT queries against each sequence.
     * This method first fetches the list of sequence names, then fetches data for each sequence.
     * Returns a list of maps with keys: SEQUENCE_NAME, START_VALUE, MIN_VALUE, MAX_VALUE,
     * INCREMENT_BY, WILL_CYCLE. Returns null for databases other than MariaDB.
     */
    public List<Map<String, Object>> getSequences(Database database, Schema schema, DatabaseSnapshot snapshot) throws DatabaseException {
        // For any database other than MariaDB, this returns null without resetting the caches.
        if (!(database instanceof MariaDBDatabase)) {
            return null;
        }
        ensureFreshForSnapshot(snapshot);
        // After the first attempt, later calls return the cached result. If the first attempt
        // threw an exception, the cache is still null, so later calls return null without querying
        // again.
        if (sequenceFetchAttempted) {
            return sequenceCache;
        }
        sequenceFetchAttempted = true;
        try {
            String schemaName = schema.getName();
            String escapedSchema = database.escapeStringForDatabase(schemaName);
            // First, get the list of sequence names
            String namesSql = "SELECT TABLE_NAME AS SEQUENCE_NAME FROM INFORMATION_SCHEMA.TABLES" +
                       " WHERE TABLE_SCHEMA = '" + escapedSchema + "'" +
                       " AND TABLE_TYPE = 'SEQUENCE'" +
                       " ORDER BY TABLE_NAME";
            List<CachedRow> nameRows = executeQuery(namesSql, database);

            // When a schema has no sequences, the result is cached as an empty list, so the
            // per-sequence query never runs.
            if (nameRows.isEmpty()) {
                sequenceCache = new ArrayList<>();
                Scope.getCurrentScope().getLog(getClass()).info("No sequences found for schema " + schemaName);
                return sequenceCache;
            }

            // Now fetch data for each sequence individually
            List<Map<String, Object>> results = new ArrayList<>(nameRows.size());
            for (CachedRow nameRow : nameRows) {
                String seqName = nameRow.getString("SEQUENCE_NAME");
                // The name is escaped twice in different ways: once as a string literal for the
                // SEQUENCE_NAME column, and once as an object name for the FROM clause.
                String seqSql = "SELECT '" + database.escapeStringForDatabase(seqName) + "' AS SEQUENCE_NAME, " +
                            "START_VALUE AS START_VALUE, MINIMUM_VALUE AS MIN_VALUE, " +
                            "MAXIMUM_VALUE AS MAX_VALUE, INCREMENT AS INCREMENT_BY, " +
                            "CYCLE_OPTION AS WILL_CYCLE " +
                            "FROM " + database.escapeObjectName(schemaName, Schema.class) + "." +
                            database.escapeObjectName(seqName, Sequence.class);
                List<CachedRow> seqRows = executeQuery(seqSql, database);
                // A sequence that returns no row is left out, so the result can contain fewer
                // entries than the name list.
                if (!seqRows.isEmpty()) {
                    var row = seqRows.get(0);
                    Map<String, Object> seqData = new HashMap<>(6);
                    seqData.put("SEQUENCE_NAME", row.getString("SEQUENCE_NAME"));
                    seqData.put("START_VALUE", row.get("START_VALUE"));
                    seqData.put("MIN_VALUE", row.get("MIN_VALUE"));
                    seqData.put("MAX_VALUE", row.get("MAX_VALUE"));
                    seqData.put("INCREMENT_BY", row.get("INCREMENT_BY"));
                    // Normalize a Boolean WILL_CYCLE to "Y"/"N"
                    Object cycleVal = row.get("WILL_CYCLE");
                    if (cycleVal instanceof Boolean boolVal) {
                        seqData.put("WILL_CYCLE", boolVal ? "Y" : "N");
                    } else {
                        // A null WILL_CYCLE becomes "N". Any other value that is not a Boolean is
                        // stored as its string form.
                        seqData.put("WILL_CYCLE", cycleVal != null ? cycleVal.toString() : "N");
                    }
                    results.add(seqData);
                }
            }
            sequenceCache = results;
            Scope.getCurrentScope().getLog(getClass()).info(String.format(
                "Bulk-fetched %d sequences for schema %s (individual queries)",
                results.size(), schemaName));
            return sequenceCache;
        } catch (SQLException e) {
            throw new DatabaseException("Error fetching sequences for schema " + schema.getName(), e);
        }
    }

    /**
     * Bulk-fetch check constraints for the specified schema from
     * INFORMATION_SCHEMA.TABLE_CONSTRAINTS and INFORMATION_SCHEMA.CHECK_CONSTRAINTS.
     * Returns a list of maps with keys: TABLE_SCHEMA, TABLE_NAME, CONSTRAINT_NAME,
     * SEARCH_CONDITION, ENFORCED (and CONSTRAINT_LEVEL when the MariaDB LEVEL column exists).
     */
    public List<Map<String, ?>> getCheckConstraints(Database database, Schema schema, DatabaseSnapshot snapshot) throws DatabaseException {
        String schemaName = schema.getName();
        String escapedSchema = database.escapeStringForDatabase(schemaName);
        try {
            // Step 1: fetch constraint names from TABLE_CONSTRAINTS
            String constraintsSql = "SELECT TABLE_SCHEMA, TABLE_NAME, CONSTRAINT_NAME, 'YES' AS ENFORCED" +
                    " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS" +
                    " WHERE CONSTRAINT_TYPE = 'CHECK'" +
                    " AND TABLE_SCHEMA = '" + escapedSchema + "'";

            List<CachedRow> constraintRows = executeQuery(constraintsSql, database);

            // Returning early avoids building an empty IN () list, which is invalid SQL.
            if (constraintRows.isEmpty()) {
                Scope.getCurrentScope().getLog(getClass()).info("No check constraints found for schema " + schemaName);
                return new ArrayList<>();
            }

            // Step 2: fetch check clauses from CHECK_CONSTRAINTS
            // Build an IN list of the constraint names from step 1
            StringBuilder inClause = new StringBuilder();
            for (int i = 0; i < constraintRows.size(); i++) {
                if (i > 0) inClause.append(", ");
                inClause.append("'").append(database.escapeStringForDatabase(
                        constraintRows.get(i).getString("CONSTRAINT_NAME"))).append("'");
            }
            // The LEVEL column is selected only when it exists, so this query also works on
            // servers whose CHECK_CONSTRAINTS table has no such column.
            boolean includeLevel = StandardCheckConstraintService.hasMariaDbLevelColumn(database);
            String levelColumn = includeLevel ? ", LEVEL AS CONSTRAINT_LEVEL" : "";
            String clauseSql = "SELECT CONSTRAINT_NAME, CHECK_CLAUSE AS SEARCH_CONDITION" + levelColumn +
                    " FROM INFORMATION_SCHEMA.CHECK_CONSTRAINTS" +
                    " WHERE CONSTRAINT_SCHEMA = '" + escapedSchema + "'" +
                    " AND CONSTRAINT_NAME IN (" + inClause + ")";

            List<CachedRow> clauseRows = executeQuery(clauseSql, database);

            Map<String, String> clauseMap = new HashMap<>(clauseRows.size());
            Map<String, String> levelMap = new HashMap<>(clauseRows.size());
            for (CachedRow row : clauseRows) {
                String name = row.getString("CONSTRAINT_NAME");
                clauseMap.put(name, row.getString("SEARCH_CONDITION"));
                if (includeLevel) {
                    levelMap.put(name, row.getString("CONSTRAINT_LEVEL"));
                }
            }

            List<Map<String, ?>> result = new ArrayList<>(constraintRows.size());
            for (CachedRow row : constraintRows) {
                Map<String, Object> merged = new HashMap<>();
                String name = row.getString("CONSTRAINT_NAME");
                merged.put("TABLE_SCHEMA", row.getString("TABLE_SCHEMA"));
                merged.put("TABLE_NAME", row.getString("TABLE_NAME"));
                merged.put("CONSTRAINT_NAME", name);
                // ENFORCED is always the literal 'YES' from the query, not a value read from the
                // server.
                merged.put("ENFORCED", row.getString("ENFORCED"));
                // A constraint that has no matching clause row keeps a null SEARCH_CONDITION but
                // is still included in the result.
                merged.put("SEARCH_CONDITION", clauseMap.get(name));
                if (includeLevel) {
                    merged.put("CONSTRAINT_LEVEL", levelMap.get(name));
                }
                result.add(merged);
            }
            Scope.getCurrentScope().getLog(getClass()).info(String.format(
                    "Bulk-fetched %d check constraints for schema %s",
                    result.size(), schemaName));
            return result;
        } catch (SQLException e) {
            throw new DatabaseException("Error fetching check constraints for schema " + schemaName, e);
        }
    }

    /**
     * Executes a SQL query against the database's JDBC connection and returns
     * the results as a list of CachedRow objects with uppercase column names.
     */
    private List<CachedRow> executeQuery(String sql, Database database) throws DatabaseException, SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            JdbcConnection conn = (JdbcConnection) database.getConnection();
            long startTime = System.nanoTime();
            stmt = conn.prepareStatement(sql);
            rs = stmt.executeQuery();
            long endTime = System.nanoTime();
            ProLogUtil.printTimingMessage(startTime, endTime, sql, ProMySQLDatabaseMetadataService.class);
            // The fetch size is set on the result set only after the query has already run. Moving
            // this line changes nothing about how the query itself executes.
            rs.setFetchSize(database.getFetchSize());
            // JDBC numbers columns from 1. Keys are the column labels (the SQL aliases),
            // upper-cased with Locale.US so that a Turkish or similar default locale cannot change
            // how "i" is upper-cased, and so callers can always look up names like "FK_NAME".
            ResultSetMetaData rsMeta = rs.getMetaData();
            int columnCount = rsMeta.getColumnCount();

            List<CachedRow> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>(columnCount);
                for (int i = 1; i <= columnCount; i++) {
                    String key = rsMeta.getColumnLabel(i).toUpperCase(Locale.US);
                    Object value = rs.getObject(i);
                    // String values are trimmed before they are cached, so a padded name still
                    // matches on equality. For example, a value of "PRIMARY " becomes "PRIMARY"
                    // and is recognised as the primary index.
                    if (value instanceof String stringVal) {
                        value = stringVal.trim();
                    }
                    row.put(key, value);
                }
                rows.add(new CachedRow(row));
            }
            return rows;
        } finally {
            JdbcUtil.close(rs, stmt);
        }
    }

}
