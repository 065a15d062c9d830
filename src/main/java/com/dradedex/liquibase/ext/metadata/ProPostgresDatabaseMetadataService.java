/*
 * Supplies Liquibase snapshot metadata for PostgreSQL databases other than CockroachDatabase when
 * a Pro license is valid. It replaces per-table catalog lookups with one query per schema each for
 * indexes, primary keys, foreign keys and views. Each getter resolves the schema name and looks up
 * a map in the snapshot's scratch data under a key built from the kind of object and the schema.
 * It runs the matching bulk load only when that lookup misses, stores the result, then filters it
 * by table or object name. Bulk loaders query pg_catalog with the schema as the only bind
 * parameter and turn each row into a CachedRow keyed by JDBC DatabaseMetaData column names. Raw
 * column queries, raw queries and table lookups instead run caller SQL, go through the Liquibase
 * executor, defer to EdbRedwoodLikeMetadata, or return fixed results.
 */
package com.dradedex.liquibase.ext.metadata;

import com.dradedex.liquibase.ext.executor.RowQuery;
import com.dradedex.liquibase.ext.util.StreamingQueryUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseErrors;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.metadata.DatabaseMetadataService;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.Schema;
import com.dradedex.liquibase.ext.util.ProLogUtil;
import liquibase.util.StringUtil;

/**
 * Holds no fields; every cache lives in the DatabaseSnapshot passed to each call, so one instance
 * can serve several snapshots, each with separate cached maps.
 */
public class ProPostgresDatabaseMetadataService implements DatabaseMetadataService {

    /**
     * Both checks must pass to return 51. An invalid license or any other database yields -1,
     * including CockroachDatabase, which is excluded explicitly because it is itself a
     * PostgresDatabase.
     */
    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        if (database instanceof PostgresDatabase && !(database instanceof CockroachDatabase)) {
            return 51;
        }
        return -1;
    }

    /**
     * Applies the same test as getPriority in a different order; because && short-circuits, a
     * non-PostgreSQL database never reaches the license check.
     */
    @Override
    public boolean supports(Database database) {
        return database instanceof PostgresDatabase && !(database instanceof CockroachDatabase)
            && LicenseServiceUtils.isProLicenseValid();
    }

    /**
     * The unchecked cast means a Database that is not a PostgresDatabase fails here with
     * ClassCastException.
     */
    @Override
    public List<CachedRow> getIndexInfo(Database database, Schema schema, String tableName, String indexName,
                                         DatabaseSnapshot snapshot) throws DatabaseException {
        return getIndexInfoWithBulkCaching((PostgresDatabase) database, schema, tableName, indexName, snapshot);
    }

    /**
     * The first call per schema and snapshot loads every index row of the schema, and later calls
     * only filter the cached map. Example: with the cache {orders: [pk_orders/id,
     * ix_orders_date/created]}, tableName orders and indexName IX_ORDERS_DATE return just the
     * ix_orders_date row. Index names compare ignoring case, but the table name must equal the map
     * key exactly.
     */
    @SuppressWarnings("unchecked")
    private List<CachedRow> getIndexInfoWithBulkCaching(PostgresDatabase database, Schema schema,
                                                         String tableName, String indexName, DatabaseSnapshot snapshot)
            throws DatabaseException {
        String schemaName = schema.getName();
        // A null schema name falls back to the database default, so the key never contains null
        // and an unnamed schema shares its cache entry with the default schema.
        if (schemaName == null) {
            schemaName = database.getDefaultSchemaName();
        }
        String cacheKey = "ProPostgresIndexes_" + schemaName;

        // Only this method writes under this key, and it always stores a map from table name to
        // that table's index rows.
        Map<String, List<CachedRow>> cachedIndexes =
                (Map<String, List<CachedRow>>) snapshot.getScratchData(cacheKey);

        // A schema without indexes caches an empty map, which is non-null, so it is not queried
        // again.
        if (cachedIndexes == null) {
            Scope.getCurrentScope().getLog(getClass()).info("Loading indexes for schema " + schemaName + "...");
            cachedIndexes = bulkLoadIndexesForSchema(database, schema);
            snapshot.setScratchData(cacheKey, cachedIndexes);
            Scope.getCurrentScope().getLog(getClass()).info("Loaded indexes for " + cachedIndexes.size() + " tables in schema " + schemaName);
        }

        List<CachedRow> result = new ArrayList<>();

        if (tableName != null) {
            List<CachedRow> tableIndexes = cachedIndexes.get(tableName);
            if (tableIndexes != null) {
                for (CachedRow indexRow : tableIndexes) {
                    if (indexName == null || indexName.equalsIgnoreCase(indexRow.getString("INDEX_NAME"))) {
                        result.add(indexRow);
                    }
                }
            }
        } else {
            // With no table name, rows from every table are returned in HashMap iteration order,
            // not sorted by table.
            for (List<CachedRow> tableIndexes : cachedIndexes.values()) {
                for (CachedRow indexRow : tableIndexes) {
                    if (indexName == null || indexName.equalsIgnoreCase(indexRow.getString("INDEX_NAME"))) {
                        result.add(indexRow);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns rows grouped by indexed table name, one row per index column, ordered by index name
     * and column position within each table.
     */
    private Map<String, List<CachedRow>> bulkLoadIndexesForSchema(PostgresDatabase database, Schema schema)
            throws DatabaseException {
        String schemaName = BulkMetadataSupport.resolveQuerySchemaName(database, schema);

        try {
            // The query below joins each index to its own pg_attribute rows with attnum above 0,
            // producing one row per index column. indkey is zero-based, hence attnum - 1, and a 0
            // entry marks an expression, whose text comes from pg_get_indexdef. Example: for an
            // index on (lower(email), id), column 1 reads indkey[0] = 0 and yields lower(email),
            // while column 2 yields id. Bit 1 of indoption marks a descending column, TYPE 3 is
            // the JDBC tableIndexOther value, and only ordinary and partitioned tables ('r', 'p')
            // are included.
            JdbcConnection connection = (JdbcConnection) database.getConnection();

            // Bulk query that fetches all index data for all tables in schema
            String bulkQuery = """
                SELECT
                    NULL AS TABLE_CAT,
                    ns.nspname AS TABLE_SCHEM,
                    tab.relname AS TABLE_NAME,
                    CASE WHEN idx.indisunique THEN 0 ELSE 1 END AS NON_UNIQUE,
                    NULL AS INDEX_QUALIFIER,
                    cls.relname AS INDEX_NAME,
                    3 AS TYPE,
                    a.attnum AS ORDINAL_POSITION,
                    -- Functional-index columns have pg_attribute.attname = 'pg_expression_N'
                    -- rather than the real expression text. PostgresDatabaseDependencyParser
                    -- requires the expression text in COLUMN_NAME to detect function references
                    -- and order functions before the indexes that call them (DAT-22334).
                    CASE WHEN idx.indkey[a.attnum - 1] = 0
                         THEN pg_get_indexdef(idx.indexrelid, a.attnum, true)
                         ELSE a.attname
                    END AS COLUMN_NAME,
                    CASE WHEN (idx.indoption[a.attnum - 1]) & 1 = 1
                         THEN 'D' ELSE 'A' END AS ASC_OR_DESC,
                    cls.reltuples::bigint AS CARDINALITY,
                    cls.relpages AS PAGES,
                    pg_get_expr(idx.indpred, idx.indrelid) AS FILTER_CONDITION,
                    am.amname AS INDEX_TYPE
                FROM pg_index idx
                JOIN pg_class cls ON cls.oid = idx.indexrelid
                JOIN pg_class tab ON tab.oid = idx.indrelid
                JOIN pg_am am ON am.oid = cls.relam
                JOIN pg_namespace ns ON ns.oid = cls.relnamespace
                JOIN pg_attribute a ON a.attrelid = cls.oid AND a.attnum > 0
                WHERE ns.nspname = ?
                  AND tab.relkind IN ('r', 'p')
                ORDER BY tab.relname, cls.relname, a.attnum
                """;

            Map<String, List<CachedRow>> indexesByTable = new HashMap<>();
            Set<String> processedTables = new HashSet<>();
            // tablesProcessed always equals processedTables.size(); both totals feed only the log
            // lines.
            int totalRowsProcessed = 0, tablesProcessed = 0;

            try (PreparedStatement stmt = BulkMetadataSupport.prepareBulkQuery(connection, bulkQuery)) {
                stmt.setFetchSize(database.getFetchSize()); // Streaming for large result sets
                // The schema name is the single bind parameter and is never concatenated into the
                // SQL text.
                stmt.setString(1, schemaName);

                // The timed span ends when executeQuery returns, so reading and converting the
                // rows in the loop below is not included in the logged time.
                long startTime = System.nanoTime();
                try (ResultSet rs = stmt.executeQuery()) {
                    long endTime = System.nanoTime();
                    ProLogUtil.printTimingMessage(startTime, endTime, bulkQuery, getClass());

                    while (rs.next()) {
                        String currentTableName = rs.getString("TABLE_NAME");
                        totalRowsProcessed++;

                        // Set.add returns true only on a table's first row, so a table is counted
                        // once even though it spans several rows.
                        if (processedTables.add(currentTableName)) {
                            tablesProcessed++;
                            // Use adaptive progress interval based on table count
                            int progressInterval = ProLogUtil.getProgressInterval(processedTables.size());
                            if (tablesProcessed % progressInterval == 0) {
                                Scope.getCurrentScope().getLog(getClass()).info("Loading indexes for table " + tablesProcessed + " (" + currentTableName + ")...");
                            }
                        }

                        // Create CachedRow from ResultSet data
                        CachedRow cachedRow = createCachedRowFromIndexResult(rs);

                        // computeIfAbsent creates a table's list on its first row; rows keep the
                        // query's ORDER BY order within each list.
                        indexesByTable.computeIfAbsent(currentTableName, k -> new ArrayList<>()).add(cachedRow);
                    }
                }
            }

            Scope.getCurrentScope().getLog(getClass()).info("Processed " + totalRowsProcessed + " index rows for " + tablesProcessed + " tables in schema " + schemaName);
            return indexesByTable;

        } catch (SQLException e) {
            // The SQLException is rethrown as a DatabaseException carrying the schema name, with
            // the original kept as the cause.
            throw new DatabaseException(LiquibaseErrors.message("LB-DBX-0012",
                    new Object[]{"Error bulk loading PostgreSQL index metadata for schema: " + schemaName}), e);
        }
    }

    /**
     * Numeric columns are read with getObject, keeping whatever Java type the driver returns,
     * while text and always-NULL columns are read with getString. All keys are the upper-case
     * names used in the query aliases.
     */
    private CachedRow createCachedRowFromIndexResult(ResultSet rs) throws SQLException {
        Map<String, Object> rowData = new HashMap<>();

        // Copy all columns from ResultSet to simulate getIndexInfo() format
        rowData.put("TABLE_CAT", rs.getObject("TABLE_CAT"));
        rowData.put("TABLE_SCHEM", rs.getString("TABLE_SCHEM"));
        rowData.put("TABLE_NAME", rs.getString("TABLE_NAME"));
        rowData.put("NON_UNIQUE", rs.getObject("NON_UNIQUE"));
        rowData.put("INDEX_QUALIFIER", rs.getString("INDEX_QUALIFIER"));
        rowData.put("INDEX_NAME", rs.getString("INDEX_NAME"));
        rowData.put("TYPE", rs.getObject("TYPE"));
        rowData.put("ORDINAL_POSITION", rs.getObject("ORDINAL_POSITION"));
        rowData.put("COLUMN_NAME", rs.getString("COLUMN_NAME"));
        rowData.put("ASC_OR_DESC", rs.getString("ASC_OR_DESC"));
        rowData.put("CARDINALITY", rs.getObject("CARDINALITY"));
        rowData.put("PAGES", rs.getObject("PAGES"));
        rowData.put("FILTER_CONDITION", rs.getString("FILTER_CONDITION"));
        rowData.put("INDEX_TYPE", rs.getString("INDEX_TYPE"));

        return new CachedRow(rowData);
    }

    /**
     * The same unchecked cast as getIndexInfo applies; any other Database type fails with
     * ClassCastException.
     */
    @Override
    public List<CachedRow> getPrimaryKeys(Database database, Schema schema, String tableName,
                                           DatabaseSnapshot snapshot) throws DatabaseException {
        return getPrimaryKeysWithBulkCaching((PostgresDatabase) database, schema, tableName, snapshot);
    }

    /**
     * Used by both the read path and warmPrimaryKeyCache, so the two always address the same
     * scratch-data entry.
     */
    private String primaryKeyCacheKey(String schemaName) {
        return "ProPostgresPrimaryKeys_" + schemaName;
    }

    /**
     * Always calls warmPrimaryKeyCache first, so the scratch entry exists before it is read back;
     * filtering by table is left to BulkMetadataSupport.rowsForTable.
     */
    @SuppressWarnings("unchecked")
    private List<CachedRow> getPrimaryKeysWithBulkCaching(PostgresDatabase database, Schema schema,
                                                           String tableName, DatabaseSnapshot snapshot)
            throws DatabaseException {
        String schemaName = schema.getName();
        if (schemaName == null) {
            schemaName = database.getDefaultSchemaName();
        }
        warmPrimaryKeyCache(database, schema, snapshot);
        String cacheKey = primaryKeyCacheKey(schemaName);
        Map<String, List<CachedRow>> cachedPrimaryKeys =
                (Map<String, List<CachedRow>>) snapshot.getScratchData(cacheKey);
        return BulkMetadataSupport.rowsForTable(cachedPrimaryKeys, tableName);
    }

    /**
     * Public, so the cache can be filled before individual lookups; a repeated call for the same
     * schema and snapshot does nothing. It resolves a null schema name to the default exactly as
     * the getter does, which keeps both on the same key.
     */
    public void warmPrimaryKeyCache(Database database, Schema schema, DatabaseSnapshot snapshot)
            throws DatabaseException {
        String schemaName = schema.getName();
        if (schemaName == null) {
            schemaName = database.getDefaultSchemaName();
        }
        String cacheKey = primaryKeyCacheKey(schemaName);
        // An empty map from a schema with no primary keys still counts as loaded.
        if (snapshot.getScratchData(cacheKey) == null) {
            Scope.getCurrentScope().getLog(getClass())
                    .info("Loading primary keys for schema " + schemaName + "...");
            // This method takes a plain Database, so the cast to PostgresDatabase happens here
            // rather than in an override.
            Map<String, List<CachedRow>> cached = bulkLoadPrimaryKeysForSchema((PostgresDatabase) database, schema);
            snapshot.setScratchData(cacheKey, cached);
            Scope.getCurrentScope().getLog(getClass())
                    .info("Loaded primary keys for " + cached.size() + " tables in schema " + schemaName);
        }
    }

    /**
     * Returns one row per primary-key column, grouped by table name and ordered by key position
     * within each table.
     */
    private Map<String, List<CachedRow>> bulkLoadPrimaryKeysForSchema(PostgresDatabase database, Schema schema)
            throws DatabaseException {
        String schemaName = BulkMetadataSupport.resolveQuerySchemaName(database, schema);
        try {
            // KEY_SEQ is the column's 1-based position in conkey, not its attribute number.
            // Example: PRIMARY KEY (b, a) on a table where a is attribute 1 and b is attribute 2
            // gives conkey {2,1}, so b gets KEY_SEQ 1 and a gets KEY_SEQ 2. contype 'p' keeps only
            // primary-key constraints.
            JdbcConnection connection = (JdbcConnection) database.getConnection();

            String bulkQuery = """
                    SELECT
                        NULL AS TABLE_CAT,
                        n.nspname AS TABLE_SCHEM,
                        c.relname AS TABLE_NAME,
                        a.attname AS COLUMN_NAME,
                        (array_position(con.conkey, a.attnum)) AS KEY_SEQ,
                        con.conname AS PK_NAME
                    FROM pg_constraint con
                    JOIN pg_class c ON c.oid = con.conrelid
                    JOIN pg_namespace n ON n.oid = c.relnamespace
                    JOIN pg_attribute a ON a.attrelid = con.conrelid
                        AND a.attnum = ANY(con.conkey)
                    WHERE con.contype = 'p'
                      AND n.nspname = ?
                    ORDER BY c.relname, con.conname,
                             array_position(con.conkey, a.attnum)
                    """;

            Map<String, List<CachedRow>> keysByTable = new HashMap<>();
            Set<String> processedTables = new HashSet<>();
            int totalRowsProcessed = 0, tablesProcessed = 0;

            try (PreparedStatement stmt = BulkMetadataSupport.prepareBulkQuery(connection, bulkQuery)) {
                stmt.setFetchSize(database.getFetchSize());
                stmt.setString(1, schemaName);

                long startTime = System.nanoTime();
                try (ResultSet rs = stmt.executeQuery()) {
                    long endTime = System.nanoTime();
                    ProLogUtil.printTimingMessage(startTime, endTime, bulkQuery, getClass());

                    while (rs.next()) {
                        String currentTableName = rs.getString("TABLE_NAME");
                        totalRowsProcessed++;

                        if (processedTables.add(currentTableName)) {
                            tablesProcessed++;
                            int progressInterval = ProLogUtil.getProgressInterval(processedTables.size());
                            if (tablesProcessed % progressInterval == 0) {
                                Scope.getCurrentScope().getLog(getClass())
                                        .info("Loading primary keys for table " + tablesProcessed
                                                + " (" + currentTableName + ")...");
                            }
                        }

                        Map<String, Object> rowData = new HashMap<>();
                        rowData.put("TABLE_CAT", rs.getObject("TABLE_CAT"));
                        rowData.put("TABLE_SCHEM", rs.getString("TABLE_SCHEM"));
                        // Reuses the table name already read for grouping instead of reading the
                        // column again.
                        rowData.put("TABLE_NAME", currentTableName);
                        rowData.put("COLUMN_NAME", rs.getString("COLUMN_NAME"));
                        rowData.put("KEY_SEQ", rs.getObject("KEY_SEQ"));
                        rowData.put("PK_NAME", rs.getString("PK_NAME"));
                        CachedRow cachedRow = new CachedRow(rowData);
                        keysByTable.computeIfAbsent(currentTableName, k -> new ArrayList<>()).add(cachedRow);
                    }
                }
            }

            Scope.getCurrentScope().getLog(getClass())
                    .info("Processed " + totalRowsProcessed + " primary key rows for "
                            + tablesProcessed + " tables in schema " + schemaName);
            return keysByTable;

        } catch (SQLException e) {
            throw new DatabaseException(LiquibaseErrors.message("LB-DBX-0012",
                    new Object[]{"Error bulk loading PostgreSQL primary key metadata for schema: " + schemaName}), e);
        }
    }

    /**
     * The same unchecked cast to PostgresDatabase as the other bulk-cached getters.
     */
    @Override
    public List<CachedRow> getForeignKeys(Database database, Schema schema, String tableName, String fkName,
                                           DatabaseSnapshot snapshot) throws DatabaseException {
        return getForeignKeysWithBulkCaching((PostgresDatabase) database, schema, tableName, fkName, snapshot);
    }

    /**
     * Follows the same load-once-then-filter pattern as indexes, keyed by the referencing table. A
     * multi-column key yields one row per column, all with the same FK_NAME, so a name filter
     * returns every one of them. Example: fk_a over (x, y) returns two rows, with KEY_SEQ 1 and 2.
     */
    @SuppressWarnings("unchecked")
    private List<CachedRow> getForeignKeysWithBulkCaching(PostgresDatabase database, Schema schema,
                                                           String tableName, String fkName, DatabaseSnapshot snapshot)
            throws DatabaseException {
        String schemaName = schema.getName();
        if (schemaName == null) {
            schemaName = database.getDefaultSchemaName();
        }
        String cacheKey = "ProPostgresForeignKeys_" + schemaName;

        Map<String, List<CachedRow>> cachedForeignKeys =
                (Map<String, List<CachedRow>>) snapshot.getScratchData(cacheKey);

        if (cachedForeignKeys == null) {
            Scope.getCurrentScope().getLog(getClass()).info("Loading foreign keys for schema " + schemaName + "...");
            cachedForeignKeys = bulkLoadForeignKeysForSchema(database, schema);
            snapshot.setScratchData(cacheKey, cachedForeignKeys);
            Scope.getCurrentScope().getLog(getClass()).info("Loaded foreign keys for " + cachedForeignKeys.size() + " tables in schema " + schemaName);
        }

        List<CachedRow> result = new ArrayList<>();

        if (tableName != null) {
            List<CachedRow> tableForeignKeys = cachedForeignKeys.get(tableName);
            if (tableForeignKeys != null) {
                for (CachedRow fkRow : tableForeignKeys) {
                    if (fkName == null || fkName.equalsIgnoreCase(fkRow.getString("FK_NAME"))) {
                        result.add(fkRow);
                    }
                }
            }
        } else {
            // With no table name, matching rows from every referencing table in the schema are
            // returned, in HashMap order.
            for (List<CachedRow> tableForeignKeys : cachedForeignKeys.values()) {
                for (CachedRow fkRow : tableForeignKeys) {
                    if (fkName == null || fkName.equalsIgnoreCase(fkRow.getString("FK_NAME"))) {
                        result.add(fkRow);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Loads every foreign key declared on a table in the schema. The referenced table may sit in
     * another schema, because only the referencing namespace is filtered.
     */
    private Map<String, List<CachedRow>> bulkLoadForeignKeysForSchema(PostgresDatabase database, Schema schema)
            throws DatabaseException {
        String schemaName = BulkMetadataSupport.resolveQuerySchemaName(database, schema);

        try {
            // The query pairs each referencing column with the referenced column at the same
            // position, via confkey[array_position(conkey, attnum)]. Rule letters map to the JDBC
            // importedKey values: c cascade 0, r restrict 1, n set null 2, a no action 3, d set
            // default 4, and anything else 3. DEFERRABILITY is 5 for initially deferred, 6 for
            // initially immediate and 7 for not deferrable. PK_NAME comes from a primary or unique
            // constraint on the referenced table with the identical key array; primary wins
            // because 'p' sorts before 'u', and it stays null if none matches.
            JdbcConnection connection = (JdbcConnection) database.getConnection();

            String bulkQuery = """
                SELECT
                    NULL AS PKTABLE_CAT,
                    pn.nspname AS PKTABLE_SCHEM,
                    pc.relname AS PKTABLE_NAME,
                    pa.attname AS PKCOLUMN_NAME,
                    NULL AS FKTABLE_CAT,
                    fn.nspname AS FKTABLE_SCHEM,
                    fc.relname AS FKTABLE_NAME,
                    fa.attname AS FKCOLUMN_NAME,
                    (array_position(con.conkey, fa.attnum)) AS KEY_SEQ,
                    CASE con.confupdtype
                        WHEN 'c' THEN 0  WHEN 'r' THEN 1  WHEN 'n' THEN 2
                        WHEN 'a' THEN 3  WHEN 'd' THEN 4  ELSE 3
                    END AS UPDATE_RULE,
                    CASE con.confdeltype
                        WHEN 'c' THEN 0  WHEN 'r' THEN 1  WHEN 'n' THEN 2
                        WHEN 'a' THEN 3  WHEN 'd' THEN 4  ELSE 3
                    END AS DELETE_RULE,
                    con.conname AS FK_NAME,
                    pk.pk_name AS PK_NAME,
                    CASE
                        WHEN con.condeferrable AND con.condeferred THEN 5
                        WHEN con.condeferrable AND NOT con.condeferred THEN 6
                        ELSE 7
                    END AS DEFERRABILITY,
                    con.convalidated AS CONVALIDATED
                FROM pg_constraint con
                JOIN pg_class fc ON fc.oid = con.conrelid
                JOIN pg_namespace fn ON fn.oid = fc.relnamespace
                JOIN pg_class pc ON pc.oid = con.confrelid
                JOIN pg_namespace pn ON pn.oid = pc.relnamespace
                JOIN pg_attribute fa ON fa.attrelid = con.conrelid AND fa.attnum = ANY(con.conkey)
                JOIN pg_attribute pa ON pa.attrelid = con.confrelid
                    AND pa.attnum = con.confkey[array_position(con.conkey, fa.attnum)]
                LEFT JOIN LATERAL (
                    SELECT rc.conname AS pk_name FROM pg_constraint rc
                    WHERE rc.conrelid = con.confrelid AND rc.contype IN ('p', 'u')
                      AND rc.conkey = con.confkey
                    ORDER BY rc.contype
                    LIMIT 1
                ) pk ON true
                WHERE con.contype = 'f' AND fn.nspname = ?
                ORDER BY fc.relname, con.conname, array_position(con.conkey, fa.attnum)
                """;

            Map<String, List<CachedRow>> fksByTable = new HashMap<>();
            Set<String> processedTables = new HashSet<>();
            int totalRowsProcessed = 0, tablesProcessed = 0;

            try (PreparedStatement stmt = BulkMetadataSupport.prepareBulkQuery(connection, bulkQuery)) {
                stmt.setFetchSize(database.getFetchSize()); // Streaming for large result sets
                stmt.setString(1, schemaName);

                long startTime = System.nanoTime();
                try (ResultSet rs = stmt.executeQuery()) {
                    long endTime = System.nanoTime();
                    ProLogUtil.printTimingMessage(startTime, endTime, bulkQuery, getClass());

                    while (rs.next()) {
                        // Rows are grouped by the referencing table, so a tableName lookup finds
                        // the keys that table declares, not the keys pointing at it.
                        String currentTableName = rs.getString("FKTABLE_NAME");
                        totalRowsProcessed++;

                        if (processedTables.add(currentTableName)) {
                            tablesProcessed++;
                            // Use adaptive progress interval based on table count
                            int progressInterval = ProLogUtil.getProgressInterval(processedTables.size());
                            if (tablesProcessed % progressInterval == 0) {
                                Scope.getCurrentScope().getLog(getClass()).info("Loading foreign keys for table " + tablesProcessed + " (" + currentTableName + ")...");
                            }
                        }

                        // Create CachedRow from ResultSet data
                        CachedRow cachedRow = createCachedRowFromForeignKeyResult(rs);

                        fksByTable.computeIfAbsent(currentTableName, k -> new ArrayList<>()).add(cachedRow);
                    }
                }
            }

            Scope.getCurrentScope().getLog(getClass()).info("Processed " + totalRowsProcessed + " foreign key rows for " + tablesProcessed + " tables in schema " + schemaName);
            return fksByTable;

        } catch (SQLException e) {
            throw new DatabaseException(LiquibaseErrors.message("LB-DBX-0012",
                    new Object[]{"Error bulk loading PostgreSQL foreign key metadata for schema: " + schemaName}), e);
        }
    }

    /**
     * UPDATE_RULE, DELETE_RULE and DEFERRABILITY hold the numbers chosen in the query.
     * CONVALIDATED is carried alongside the standard JDBC columns.
     */
    private CachedRow createCachedRowFromForeignKeyResult(ResultSet rs) throws SQLException {
        Map<String, Object> rowData = new HashMap<>();

        // Copy all columns from ResultSet to simulate getForeignKeys() format
        rowData.put("PKTABLE_CAT", rs.getObject("PKTABLE_CAT"));
        rowData.put("PKTABLE_SCHEM", rs.getString("PKTABLE_SCHEM"));
        rowData.put("PKTABLE_NAME", rs.getString("PKTABLE_NAME"));
        rowData.put("PKCOLUMN_NAME", rs.getString("PKCOLUMN_NAME"));
        rowData.put("FKTABLE_CAT", rs.getObject("FKTABLE_CAT"));
        rowData.put("FKTABLE_SCHEM", rs.getString("FKTABLE_SCHEM"));
        rowData.put("FKTABLE_NAME", rs.getString("FKTABLE_NAME"));
        rowData.put("FKCOLUMN_NAME", rs.getString("FKCOLUMN_NAME"));
        rowData.put("KEY_SEQ", rs.getObject("KEY_SEQ"));
        rowData.put("UPDATE_RULE", rs.getObject("UPDATE_RULE"));
        rowData.put("DELETE_RULE", rs.getObject("DELETE_RULE"));
        rowData.put("FK_NAME", rs.getString("FK_NAME"));
        rowData.put("PK_NAME", rs.getString("PK_NAME"));
        rowData.put("DEFERRABILITY", rs.getObject("DEFERRABILITY"));
        rowData.put("CONVALIDATED", rs.getObject("CONVALIDATED"));

        return new CachedRow(rowData);
    }

    /**
     * Runs the caller's SQL as given, with no bind parameters and no caching, and keeps every row
     * in memory. The fetch size limits how many rows each round trip brings back, not how many are
     * retained.
     */
    @Override
    public List<CachedRow> getColumns(String sql, Database database) throws DatabaseException {
        List<CachedRow> results = new ArrayList<>();

        try {
            JdbcConnection connection = (JdbcConnection) database.getConnection();

            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                // Enable streaming for large result sets to reduce memory usage
                stmt.setFetchSize(database.getFetchSize());

                try (ResultSet rs = stmt.executeQuery()) {
                    ResultSetMetaData metaData = rs.getMetaData();
                    int columnCount = metaData.getColumnCount();

                    // Pre-allocate column names array
                    String[] columnNames = new String[columnCount];
                    for (int i = 1; i <= columnCount; i++) {
                        // Upper-casing with Locale.US keeps keys the same whatever the default
                        // locale is. Two columns whose names differ only in case map to the same
                        // key, and the later one wins in each row.
                        columnNames[i-1] = metaData.getColumnName(i).toUpperCase(Locale.US);
                    }

                    // Stream through results and create CachedRow objects as we go
                    int rowCount = 0;
                    while (rs.next()) {
                        Map<String, Object> rowData = new HashMap<>();

                        for (int i = 1; i <= columnCount; i++) {
                            Object value = rs.getObject(i);

                            // Trim string values
                            if (value instanceof String) {
                                // Only String values are trimmed, so ' abc ' becomes 'abc'; nulls
                                // and other types are stored unchanged.
                                value = ((String) value).trim();
                            }

                            rowData.put(columnNames[i-1], value);
                        }

                        results.add(new CachedRow(rowData));
                        rowCount++;

                        // Progress logging for large result sets
                        if (rowCount % ProLogUtil.getProgressInterval(null) == 0) {
                            Scope.getCurrentScope().getLog(getClass()).info(String.format("Streaming PostgreSQL columns: processed %,d rows...", rowCount));
                        }
                    }

                    // Log summary for large result sets
                    if (results.size() > 10000) {
                        Scope.getCurrentScope().getLog(getClass()).info(String.format("Successfully streamed %,d PostgreSQL columns", results.size()));
                    }
                }
            }
        } catch (SQLException e) {
            // Unlike the bulk loaders, this wraps the error with a plain message and no
            // LiquibaseErrors code.
            throw new DatabaseException("Error executing PostgreSQL column query", e);
        }

        return results;
    }

    @Override
    public List<CachedRow> getNotNullConstraints(Database database, String catalogName, String schemaName, String tableName, boolean bulk) throws DatabaseException {
        // Not handled here; always returns an empty list
        return Collections.emptyList();
    }

    /**
     * This overload is never served here; it throws for every database.
     */
    @Override
    public List<CachedRow> getTables(Database database, String catalogName, String schemaName, String tableName)
            throws DatabaseException {
        throw new UnsupportedOperationException(
                "PostgreSQL table metadata is handled by standard JDBC DatabaseMetaData.getTables()");
    }

    /**
     * Returns null, not an empty list, when the database fails
     * EdbRedwoodLikeMetadata.isRedwoodLike. Otherwise it delegates, and the snapshot argument is
     * not used.
     */
    @Override
    public List<CachedRow> getTables(Database database, String catalogName, String schemaName,
            String tableName, String[] types, DatabaseSnapshot snapshot) throws DatabaseException {
        if (!EdbRedwoodLikeMetadata.isRedwoodLike(database)) {
            return null;
        }
        return EdbRedwoodLikeMetadata.getTables(database, catalogName, schemaName, tableName, types);
    }

    /**
     * Uses the same gate as the snapshot-aware getTables, but here the snapshot is passed through
     * to the delegate.
     */
    @Override
    public List<CachedRow> getColumns(Database database, Schema schema, String tableName, String columnName,
            DatabaseSnapshot snapshot) throws DatabaseException {
        if (!EdbRedwoodLikeMetadata.isRedwoodLike(database)) {
            return null;
        }
        return EdbRedwoodLikeMetadata.getColumns(database, schema, tableName, columnName, snapshot);
    }

    /**
     * The unchecked cast matches the other bulk-cached getters; catalog and schema names are
     * passed as plain strings.
     */
    @Override
    public List<CachedRow> getViews(Database database, String catalogName, String schemaName,
            String viewName, DatabaseSnapshot snapshot) throws DatabaseException {
        return getViewsWithBulkCaching((PostgresDatabase) database, catalogName, schemaName, viewName, snapshot);
    }

    /**
     * Views are cached per catalog and schema, one row per view name. Example: catalogName null
     * and schema public give the key ProPostgresViews_null_public. A null catalog and a named
     * catalog for the same schema therefore load and cache separately.
     */
    @SuppressWarnings("unchecked")
    private List<CachedRow> getViewsWithBulkCaching(PostgresDatabase database, String catalogName,
            String schemaName, String viewName, DatabaseSnapshot snapshot) throws DatabaseException {
        // Only the schema name gets a default; the catalog goes into the key exactly as given,
        // null included.
        String resolvedSchema = (schemaName != null) ? schemaName : database.getDefaultSchemaName();
        String cacheKey = "ProPostgresViews_" + catalogName + "_" + resolvedSchema;

        Map<String, CachedRow> cachedViews = (Map<String, CachedRow>) snapshot.getScratchData(cacheKey);

        if (cachedViews == null) {
            Scope.getCurrentScope().getLog(getClass()).info(
                    "Loading views (with definitions) for schema " + resolvedSchema + "...");
            cachedViews = bulkLoadViewsForSchema(database, resolvedSchema);
            snapshot.setScratchData(cacheKey, cachedViews);
            Scope.getCurrentScope().getLog(getClass()).info(
                    "Loaded " + cachedViews.size() + " views for schema " + resolvedSchema);
        }

        List<CachedRow> result = new ArrayList<>();
        // A view name must match exactly, case included. A null name returns every view in name
        // order, because the LinkedHashMap was filled in the query's ORDER BY order.
        if (viewName != null) {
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
     * Takes an already resolved schema name rather than a Schema, and binds it directly without
     * BulkMetadataSupport.resolveQuerySchemaName.
     */
    private Map<String, CachedRow> bulkLoadViewsForSchema(PostgresDatabase database, String schemaName)
            throws DatabaseException {
        try {
            // In the query below, TABLE_CAT is current_database(), REMARKS is the pg_class
            // comment, and OBJECT_BODY is the view's query text from pg_get_viewdef in non-pretty
            // form. relkind 'v' keeps plain views only.
            JdbcConnection connection = (JdbcConnection) database.getConnection();

            String bulkQuery = """
                SELECT
                    current_database() AS TABLE_CAT,
                    n.nspname AS TABLE_SCHEM,
                    c.relname AS TABLE_NAME,
                    'VIEW' AS TABLE_TYPE,
                    obj_description(c.oid, 'pg_class') AS REMARKS,
                    pg_get_viewdef(c.oid, false) AS OBJECT_BODY
                FROM pg_class c
                JOIN pg_namespace n ON c.relnamespace = n.oid
                WHERE c.relkind = 'v'
                  AND n.nspname = ?
                ORDER BY c.relname
                """;

            Map<String, CachedRow> viewsByName = new LinkedHashMap<>();

            try (PreparedStatement stmt = BulkMetadataSupport.prepareBulkQuery(connection, bulkQuery)) {
                stmt.setFetchSize(database.getFetchSize());
                stmt.setString(1, schemaName);

                long startTime = System.nanoTime();
                try (ResultSet rs = stmt.executeQuery()) {
                    long endTime = System.nanoTime();
                    ProLogUtil.printTimingMessage(startTime, endTime, bulkQuery, getClass());

                    while (rs.next()) {
                        CachedRow row = createCachedRowFromViewResult(rs);
                        // A null name is skipped, so the map never holds a null key.
                        String name = rs.getString("TABLE_NAME");
                        if (name != null) {
                            viewsByName.put(name, row);
                        }
                    }
                }
            }

            return viewsByName;

        } catch (SQLException e) {
            throw new DatabaseException(LiquibaseErrors.message("LB-DBX-0012",
                    new Object[]{"Error bulk loading PostgreSQL view metadata for schema: " + schemaName}), e);
        }
    }

    private CachedRow createCachedRowFromViewResult(ResultSet rs) throws SQLException {
        Map<String, Object> rowData = new HashMap<>();
        rowData.put("TABLE_CAT", rs.getString("TABLE_CAT"));
        rowData.put("TABLE_SCHEM", rs.getString("TABLE_SCHEM"));
        rowData.put("TABLE_NAME", rs.getString("TABLE_NAME"));
        rowData.put("TABLE_TYPE", rs.getString("TABLE_TYPE"));
        rowData.put("REMARKS", rs.getString("REMARKS"));
        // Trims the view definition and stores null when nothing is left.
        rowData.put("OBJECT_BODY", StringUtil.trimToNull(rs.getString("OBJECT_BODY")));
        return new CachedRow(rowData);
    }

    /**
     * Runs through the Liquibase jdbc executor and hands the result set and a shared list to
     * StreamingQueryUtil.streamToResultMap, which fills it. parameters must not be null, because
     * toArray is called on it directly.
     */
    @Override
    public List<Map<String, ?>> executeQuery(String rawSql, List<String> parameters, Database database) throws DatabaseException {
        List<Map<String, ?>> rows = new ArrayList<>();
        RowQuery.query(Scope.getCurrentScope().getSingleton(ExecutorService.class)
                .getExecutor("jdbc", database),
                new RawParameterizedSqlStatement(rawSql, parameters.toArray()),
                        rs -> {
                            // Any exception from the helper is wrapped in a RuntimeException with
                            // the original as its cause, so it surfaces unchecked rather than as a
                            // DatabaseException.
                            try {
                                StreamingQueryUtil.streamToResultMap(rows, rs);
                            } catch (Exception e) {
                                throw new RuntimeException("Error processing row in Pro streaming query", e);
                            }
                        });
        return rows;
    }
}
