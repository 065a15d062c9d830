package com.dradedex.liquibase.ext.metadata;

import com.dradedex.liquibase.ext.executor.RowQuery;
import com.dradedex.liquibase.ext.util.StreamingQueryUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseErrors;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.metadata.DatabaseMetadataService;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.JdbcDatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.Schema;
import liquibase.util.JdbcResultSetUtil;
import com.dradedex.liquibase.ext.util.ProLogUtil;
import liquibase.util.StringUtil;

/**
 * Liquibase Pro extension for Oracle database metadata service.
 * This service provides Oracle metadata operations using bulk catalog queries.
 */
public class ProOracleDatabaseMetadataService implements DatabaseMetadataService {

    private static final String[] INDEX_RESULT_COLUMNS = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE", "INDEX_QUALIFIER", "INDEX_NAME", "TYPE", "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC", "CARDINALITY", "PAGES", "FILTER_CONDITION", "TABLESPACE_NAME"};
    private static final String[] PRIMARY_KEY_RESULT_COLUMNS = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME", "VALIDATED"};

    private static String[] extractColumnNames(ResultSetMetaData metaData) throws SQLException {
        int columnCount = metaData.getColumnCount();
        String[] columnNames = new String[columnCount];
        for (int i = 0; i < columnCount; i++) {
            columnNames[i] = metaData.getColumnName(i + 1);
        }
        return columnNames;
    }

    @Override
    public int getPriority(Database database) {
        // A missing or invalid Pro license returns -1 before the database type is checked, so this
        // service is never chosen without a license.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        if (database instanceof OracleDatabase) {
            // For an Oracle database with a valid license, the priority is 51.
            return 51;
        }
        return -1;
    }

    @Override
    public boolean supports(Database database) {
        return database instanceof OracleDatabase && LicenseServiceUtils.isProLicenseValid();
    }

    @Override
    public List<CachedRow> getIndexInfo(Database database, Schema schema, String tableName, String indexName, DatabaseSnapshot snapshot) throws DatabaseException {
        return getIndexInfoWithBulkCaching((OracleDatabase) database, schema, tableName, indexName, snapshot);
    }

    @Override
    public List<CachedRow> getPrimaryKeys(Database database, Schema schema, String tableName, DatabaseSnapshot snapshot) throws DatabaseException {
        return getPrimaryKeysWithBulkCaching((OracleDatabase) database, schema, tableName, snapshot);
    }

    /**
     * Resolves the appropriate schema name for Oracle metadata queries, falling back to catalog or default schema.
     */
    public static String resolveSchemaName(OracleDatabase database, Schema schema) {
        String schemaName = schema.getName();
        // The name falls back from the schema name to the catalog name to the database default
        // schema, in that order. The result is null only when all three are null.
        if (schemaName == null) {
            schemaName = schema.getCatalogName();
        }
        if (schemaName == null) {
            schemaName = database.getDefaultSchemaName();
        }
        return schemaName;
    }

    /**
     * Provides Oracle index retrieval using bulk schema-level queries with caching.
     * This implementation:
     * 1. Loads all index metadata for the schema on first access and caches it in the snapshot scratch data
     * 2. Uses cached data for all subsequent requests within the schema
     * 3. Filters the cached rows by table name and index name
     */
    private List<CachedRow> getIndexInfoWithBulkCaching(OracleDatabase database, Schema schema, String tableName, String indexName, DatabaseSnapshot snapshot) throws DatabaseException {
        String schemaName = resolveSchemaName(database, schema);
        // The cache key is built from the resolved schema name. If that name is null, the key
        // becomes "ProOracleIndexes_null".
        String cacheKey = "ProOracleIndexes_" + schemaName;
        // The cache lives in the snapshot scratch data under a key per schema, so each schema is
        // queried at most once per snapshot. The key uses resolveSchemaName, while the query
        // itself uses BulkMetadataSupport.resolveQuerySchemaName.
        Map<String, List<CachedRow>> cachedIndexes = (Map<String, List<CachedRow>>) snapshot.getScratchData(cacheKey);
        if (cachedIndexes == null) {
            Scope.getCurrentScope().getLog(getClass()).info("Loading indexes for schema " + schemaName + "...");
            cachedIndexes = bulkLoadIndexesForSchema(database, schema);
            snapshot.setScratchData(cacheKey, cachedIndexes);
            Scope.getCurrentScope().getLog(getClass()).info("Loaded indexes for " + cachedIndexes.size() + " tables in schema " + schemaName);
        }
        List<CachedRow> result = new ArrayList<>();
        if (tableName != null) {
            // The index cache is keyed by upper-cased table name, so the lookup must upper-case
            // too. A table absent from the schema yields an empty list, not null.
            List<CachedRow> tableIndexes = cachedIndexes.get(tableName.toUpperCase(Locale.ROOT));
            if (tableIndexes != null) {
                for (CachedRow indexRow : tableIndexes) {
                    if (indexName != null && !indexName.equalsIgnoreCase(indexRow.getString("INDEX_NAME"))) {
                        continue;
                    }
                    result.add(indexRow);
                }
            }
        } else {
            // When tableName is null, rows from every table in the schema are returned. With an
            // indexName as well, the match is case-insensitive on INDEX_NAME.
            for (List<CachedRow> tableIndexes : cachedIndexes.values()) {
                for (CachedRow indexRow : tableIndexes) {
                    if (indexName != null && !indexName.equalsIgnoreCase(indexRow.getString("INDEX_NAME"))) {
                        continue;
                    }
                    result.add(indexRow);
                }
            }
        }
        return result;
    }

    /**
     * Executes a single bulk query to load all index metadata for the entire schema.
     * Uses PreparedStatement with bound schema parameters.
     */
    private Map<String, List<CachedRow>> bulkLoadIndexesForSchema(OracleDatabase database, Schema schema) throws DatabaseException {
        String schemaName = BulkMetadataSupport.resolveQuerySchemaName(database, schema);
        try {
            JdbcConnection connection = (JdbcConnection) database.getConnection();
            String bulkQuery = "SELECT\n" +
                "    NULL as TABLE_CAT,\n" +
                "    i.TABLE_OWNER as TABLE_SCHEM,\n" +
                "    i.TABLE_NAME,\n" +
                "    CASE WHEN i.UNIQUENESS = 'UNIQUE' THEN 0 ELSE 1 END as NON_UNIQUE,\n" +
                "    NULL as INDEX_QUALIFIER,\n" +
                "    i.INDEX_NAME,\n" +
                "    3 as TYPE,\n" +
                "    NVL(ic.COLUMN_POSITION, 0) as ORDINAL_POSITION,\n" +
                "    ic.COLUMN_NAME,\n" +
                "    CASE ic.DESCEND WHEN 'Y' THEN 'D' WHEN 'DESC' THEN 'D' WHEN 'N' THEN 'A' WHEN 'ASC' THEN 'A' END as ASC_OR_DESC,\n" +
                "    NVL(i.DISTINCT_KEYS, 0) as CARDINALITY,\n" +
                "    NVL(i.LEAF_BLOCKS, 0) as PAGES,\n" +
                "    NULL as FILTER_CONDITION,\n" +
                "    CASE WHEN i.TABLESPACE_NAME = (SELECT DEFAULT_TABLESPACE FROM USER_USERS) THEN NULL ELSE i.TABLESPACE_NAME END as TABLESPACE_NAME\n" +
                "FROM ALL_INDEXES i\n" +
                "LEFT JOIN ALL_IND_COLUMNS ic ON i.INDEX_NAME = ic.INDEX_NAME AND i.OWNER = ic.INDEX_OWNER AND i.TABLE_OWNER = ic.TABLE_OWNER\n" +
                "WHERE i.TABLE_OWNER = ?\n" +
                "    AND i.INDEX_TYPE NOT IN ('LOB', 'CLUSTER')\n" +
                "UNION ALL\n" +
                "SELECT\n" +
                "    NULL as TABLE_CAT,\n" +
                "    ? as TABLE_SCHEM,\n" +
                "    t.table_name as TABLE_NAME,\n" +
                "    0 as NON_UNIQUE,\n" +
                "    NULL as INDEX_QUALIFIER,\n" +
                "    NULL as INDEX_NAME,\n" +
                "    0 as TYPE,\n" +
                "    0 as ORDINAL_POSITION,\n" +
                "    NULL as COLUMN_NAME,\n" +
                "    NULL as ASC_OR_DESC,\n" +
                "    0 as CARDINALITY,\n" +
                "    0 as PAGES,\n" +
                "    NULL as FILTER_CONDITION,\n" +
                "    NULL as TABLESPACE_NAME\n" +
                "FROM ALL_TABLES t\n" +
                "WHERE t.owner = ?\n" +
                "ORDER BY TABLE_NAME, INDEX_NAME NULLS FIRST, ORDINAL_POSITION\n";
            Map<String, List<CachedRow>> indexesByTable = new HashMap<>();
            Set<String> processedTables = new HashSet<>();
            int totalRowsProcessed = 0;
            int tablesProcessed = 0;
            try (PreparedStatement stmt = BulkMetadataSupport.prepareBulkQuery(connection, bulkQuery)) {
                stmt.setFetchSize(database.getFetchSize());
                // There are three positional parameters: the index owner, the literal TABLE_SCHEM
                // of the placeholder branch, and the ALL_TABLES owner. All three must be bound to
                // the same schema name, in this order.
                stmt.setString(1, schemaName);
                stmt.setString(2, schemaName);
                stmt.setString(3, schemaName);
                long startTime = System.nanoTime();
                try (ResultSet rs = stmt.executeQuery()) {
                    long endTime = System.nanoTime();
                    ProLogUtil.printTimingMessage(startTime, endTime, bulkQuery, getClass());
                    while (rs.next()) {
                        String tableName = rs.getString("TABLE_NAME");
                        totalRowsProcessed++;
                        // Table names are keyed upper-cased here, and getIndexInfoWithBulkCaching
                        // looks them up upper-cased too. The column cache keys on lower case
                        // instead, so the two caches cannot share lookup code.
                        if (processedTables.add(tableName.toUpperCase(Locale.ROOT))) {
                            tablesProcessed++;
                            // The progress interval is computed from the number of tables seen so
                            // far. Logging therefore happens only on the first row of a newly seen
                            // table whose running count is a multiple of that interval.
                            int progressInterval = ProLogUtil.getProgressInterval(processedTables.size());
                            if (tablesProcessed % progressInterval == 0) {
                                Scope.getCurrentScope().getLog(getClass()).info("Loading indexes for table " + tablesProcessed + " (" + tableName + ")...");
                            }
                        }
                        CachedRow cachedRow = createCachedRowFromIndexResult(rs);
                        indexesByTable.computeIfAbsent(tableName.toUpperCase(Locale.ROOT), k -> new ArrayList<>()).add(cachedRow);
                    }
                }
            }
            Scope.getCurrentScope().getLog(getClass()).info("Processed " + totalRowsProcessed + " index rows for " + tablesProcessed + " tables in schema " + schemaName);
            // Expressions are merged after the main load, so FILTER_CONDITION, which is always
            // NULL in the SQL, is filled in place on rows that are already cached.
            mergeExpressionIndexData(connection, schemaName, indexesByTable, database.getFetchSize());
            return indexesByTable;
        } catch (SQLException e) {
            throw new DatabaseException(LiquibaseErrors.message("LB-DBX-0012", new Object[]{"Error bulk loading Oracle index metadata for schema: " + schemaName}), e);
        }
    }

    /**
     * Supplements the main index query with expression data from ALL_IND_EXPRESSIONS.
     * Expressions are matched on index name and column position and stored as FILTER_CONDITION.
     */
    private void mergeExpressionIndexData(JdbcConnection connection, String schemaName, Map<String, List<CachedRow>> indexesByTable, int fetchSize) throws DatabaseException, SQLException {
        String expressionQuery = "SELECT INDEX_NAME, COLUMN_POSITION, COLUMN_EXPRESSION\n" +
                "FROM ALL_IND_EXPRESSIONS\n" +
                "WHERE INDEX_OWNER = ?\n";
        int expressionCount = 0;
        try (PreparedStatement stmt = BulkMetadataSupport.prepareBulkQuery(connection, expressionQuery)) {
            stmt.setFetchSize(fetchSize);
            stmt.setString(1, schemaName);
            try (ResultSet rs = stmt.executeQuery()) {
                Map<String, String> expressionMap = new HashMap<>();
                while (rs.next()) {
                    // The key is "INDEX_NAME|position", for example "IDX_A|2". It must be built
                    // exactly like the key in the merge loop below, or expressions will silently
                    // not match. Index owner is not part of the key, so two indexes with the same
                    // name in this owner's rows would collide.
                    String key = rs.getString("INDEX_NAME") + "|" + rs.getInt("COLUMN_POSITION");
                    expressionMap.put(key, rs.getString("COLUMN_EXPRESSION"));
                    expressionCount++;
                }
                if (!expressionMap.isEmpty()) {
                    for (List<CachedRow> rows : indexesByTable.values()) {
                        for (CachedRow row : rows) {
                            String indexName = row.getString("INDEX_NAME");
                            // Placeholder rows that stand for tables without indexes have a null
                            // INDEX_NAME and are skipped.
                            if (indexName == null) {
                                continue;
                            }
                            Object ordinalObj = row.get("ORDINAL_POSITION");
                            // A non-numeric ORDINAL_POSITION is treated as 0. Expression positions
                            // start at 1, so such a row never matches.
                            int ordinal = ordinalObj instanceof Number numberVal ? numberVal.intValue() : 0;
                            String key = indexName + "|" + ordinal;
                            String expression = expressionMap.get(key);
                            if (expression != null) {
                                row.set("FILTER_CONDITION", expression);
                            }
                        }
                    }
                }
            }
        }
        Scope.getCurrentScope().getLog(getClass()).info(
                "Schema " + schemaName + (expressionCount > 0
                        ? " has " + expressionCount + " expression index entries — merged into index data"
                        : " has no expression indexes — skipping ALL_IND_EXPRESSIONS join for performance"));
    }

    /**
     * Creates a CachedRow from an Oracle index query result set, mapping columns to match the parent class structure.
     */
    private CachedRow createCachedRowFromIndexResult(ResultSet rs) throws SQLException {
        // The value order must match INDEX_RESULT_COLUMNS position by position.
        // CachedRow.fromColumns pairs the two arrays by index.
        Object[] values = new Object[INDEX_RESULT_COLUMNS.length];
        values[0] = rs.getObject("TABLE_CAT");
        values[1] = rs.getString("TABLE_SCHEM");
        values[2] = rs.getString("TABLE_NAME");
        values[3] = rs.getObject("NON_UNIQUE");
        values[4] = rs.getString("INDEX_QUALIFIER");
        values[5] = rs.getString("INDEX_NAME");
        values[6] = rs.getObject("TYPE");
        values[7] = rs.getObject("ORDINAL_POSITION");
        values[8] = rs.getString("COLUMN_NAME");
        values[9] = rs.getString("ASC_OR_DESC");
        values[10] = rs.getObject("CARDINALITY");
        values[11] = rs.getObject("PAGES");
        values[12] = rs.getString("FILTER_CONDITION");
        values[13] = rs.getString("TABLESPACE_NAME");
        return CachedRow.fromColumns(INDEX_RESULT_COLUMNS, values);
    }

    /**
     * Provides Oracle primary key metadata retrieval using bulk schema-level queries with caching.
     * The whole schema is loaded once; rows for the requested table (or all tables when tableName is null) are returned.
     */
    private List<CachedRow> getPrimaryKeysWithBulkCaching(OracleDatabase database, Schema schema, String tableName, DatabaseSnapshot snapshot) throws DatabaseException {
        String schemaName = resolveSchemaName(database, schema);
        String cacheKey = "ProOraclePrimaryKeys_" + schemaName;

        // Primary keys use their own scratch key, so the index and primary key caches for the same
        // schema never overwrite each other.
        Map<String, List<CachedRow>> cachedPrimaryKeys = (Map<String, List<CachedRow>>) snapshot.getScratchData(cacheKey);
        if (cachedPrimaryKeys == null) {
            Scope.getCurrentScope().getLog(getClass()).info("Loading primary keys for schema " + schemaName + "...");
            cachedPrimaryKeys = bulkLoadPrimaryKeysForSchema(database, schema);
            snapshot.setScratchData(cacheKey, cachedPrimaryKeys);
            Scope.getCurrentScope().getLog(getClass()).info("Loaded primary keys for " + cachedPrimaryKeys.size() + " tables in schema " + schemaName);
        }
        // A null tableName passes a null key through. What that returns is decided by
        // BulkMetadataSupport.rowsForTable.
        String tableKey = tableName != null ? tableName.toUpperCase(Locale.ROOT) : null;
        return BulkMetadataSupport.rowsForTable(cachedPrimaryKeys, tableKey);
    }

    /**
     * Loads all primary key metadata for a schema using a single bulk query.
     * Uses PreparedStatement with a bound schema parameter.
     */
    private Map<String, List<CachedRow>> bulkLoadPrimaryKeysForSchema(OracleDatabase database, Schema schema) throws DatabaseException {
        String schemaName = BulkMetadataSupport.resolveQuerySchemaName(database, schema);
        try {
            JdbcConnection connection = (JdbcConnection) database.getConnection();
            String bulkQuery = "SELECT\n" +
                    "    NULL as TABLE_CAT,\n" +
                    "    c.OWNER as TABLE_SCHEM,\n" +
                    "    c.TABLE_NAME,\n" +
                    "    cc.COLUMN_NAME,\n" +
                    "    cc.POSITION as KEY_SEQ,\n" +
                    "    c.CONSTRAINT_NAME as PK_NAME,\n" +
                    "    c.VALIDATED\n" +
                    "FROM ALL_CONSTRAINTS c\n" +
                    "JOIN ALL_CONS_COLUMNS cc ON c.CONSTRAINT_NAME = cc.CONSTRAINT_NAME\n" +
                    "    AND c.OWNER = cc.OWNER\n" +
                    "WHERE c.OWNER = ?\n" +
                    "    AND c.CONSTRAINT_TYPE = 'P'\n" +
                    "ORDER BY c.TABLE_NAME, c.CONSTRAINT_NAME, cc.POSITION\n";

            Map<String, List<CachedRow>> keysByTable = new HashMap<>();
            Set<String> processedTables = new HashSet<>();
            int totalRowsProcessed = 0;
            int tablesProcessed = 0;
            try (PreparedStatement stmt = BulkMetadataSupport.prepareBulkQuery(connection, bulkQuery)) {
                stmt.setFetchSize(database.getFetchSize());
                stmt.setString(1, schemaName);
                long startTime = System.nanoTime();
                try (ResultSet rs = stmt.executeQuery()) {
                    long endTime = System.nanoTime();
                    ProLogUtil.printTimingMessage(startTime, endTime, bulkQuery, getClass());
                    while (rs.next()) {
                        String tableName = rs.getString("TABLE_NAME");
                        totalRowsProcessed++;
                        if (processedTables.add(tableName.toUpperCase(Locale.ROOT))) {
                            tablesProcessed++;
                            int progressInterval = ProLogUtil.getProgressInterval(processedTables.size());
                            if (tablesProcessed % progressInterval == 0) {
                                Scope.getCurrentScope().getLog(getClass()).info("Loading primary keys for table " + tablesProcessed + " (" + tableName + ")...");
                            }
                        }
                        Object[] values = new Object[PRIMARY_KEY_RESULT_COLUMNS.length];
                        values[0] = rs.getObject("TABLE_CAT");
                        values[1] = rs.getString("TABLE_SCHEM");
                        // The table name is stored as returned by Oracle. Only the map key is
                        // upper-cased.
                        values[2] = tableName;
                        values[3] = rs.getString("COLUMN_NAME");
                        values[4] = rs.getObject("KEY_SEQ");
                        values[5] = rs.getString("PK_NAME");
                        values[6] = rs.getString("VALIDATED");
                        CachedRow cachedRow = CachedRow.fromColumns(PRIMARY_KEY_RESULT_COLUMNS, values);
                        keysByTable.computeIfAbsent(tableName.toUpperCase(Locale.ROOT), k -> new ArrayList<>()).add(cachedRow);
                    }
                }
            }
            Scope.getCurrentScope().getLog(getClass()).info("Processed " + totalRowsProcessed + " primary key rows for " + tablesProcessed + " tables in schema " + schemaName);
            return keysByTable;
        } catch (SQLException e) {
            throw new DatabaseException(LiquibaseErrors.message("LB-DBX-0012", new Object[]{"Error bulk loading Oracle primary key metadata for schema: " + schemaName}), e);
        }
    }

    @Override
    public List<CachedRow> getForeignKeys(Database database, Schema schema, String tableName, String fkName, DatabaseSnapshot snapshot) throws DatabaseException {
        try {
            JdbcDatabaseSnapshot.CachingDatabaseMetaData metaData = ((JdbcDatabaseSnapshot) snapshot).getMetaDataFromCache();
            return metaData.getForeignKeys(
                    ((AbstractJdbcDatabase) database).getJdbcCatalogName(schema),
                    ((AbstractJdbcDatabase) database).getJdbcSchemaName(schema),
                    tableName,
                    fkName
            );
        } catch (SQLException e) {
            throw new DatabaseException("Error retrieving foreign key metadata for table: " + tableName, e);
        }
    }

    @Override
    public List<CachedRow> getColumns(Database database, Schema schema, String tableName, String columnName, DatabaseSnapshot snapshot) throws DatabaseException {
        // A non-Oracle database, or a table that TrackingTableNames reports as a Liquibase table,
        // returns null rather than an empty list. Callers can therefore tell "not handled here"
        // apart from "no columns".
        if (!(database instanceof OracleDatabase oracleDatabase) || TrackingTableNames.isLiquibaseTable(database, tableName)) {
            return null;
        }
        return getColumnsWithBulkCaching(oracleDatabase, schema, tableName, columnName, snapshot);
    }

    /**
     * Loads all columns of the schema once, caches them in the snapshot scratch data and returns the matching rows.
     */
    private List<CachedRow> getColumnsWithBulkCaching(OracleDatabase database, Schema schema, String tableName, String columnName, DatabaseSnapshot snapshot) throws DatabaseException {
        // The schema is customized for the database before it becomes part of the cache key. Two
        // Schema objects that resolve to the same JDBC schema therefore share one column cache.
        CatalogAndSchema catalogAndSchema = new CatalogAndSchema(schema.getCatalogName(), schema.getName()).customize(database);
        String jdbcSchemaName = database.getJdbcSchemaName(catalogAndSchema);
        String cacheKey = "ProOracleColumns_" + jdbcSchemaName;
        Map<String, List<CachedRow>> cachedColumns = (Map<String, List<CachedRow>>) snapshot.getScratchData(cacheKey);
        if (cachedColumns == null) {
            cachedColumns = bulkLoadColumnsForSchema(database, jdbcSchemaName);
            snapshot.setScratchData(cacheKey, cachedColumns);
        }
        return extractColumns(cachedColumns, tableName, columnName);
    }

    /**
     * Bulk-loads every column in {@code jdbcSchemaName} using {@code ALL_TAB_COLS} as the primary source, then merges
     * identity generation types (Oracle 12+ only, from {@code ALL_TAB_IDENTITY_COLS}) and column comments
     * (from {@code ALL_COL_COMMENTS}). Rows are grouped by lower-cased table name.
     */
    private Map<String, List<CachedRow>> bulkLoadColumnsForSchema(OracleDatabase database, String jdbcSchemaName) throws DatabaseException {
        // Identity metadata is read only on Oracle 12 and later. Older versions skip both the
        // extra select columns and the ALL_TAB_IDENTITY_COLS query.
        boolean collectIdentityData = database.getDatabaseMajorVersion() >= 12;
        String mainSql = buildMainColumnSql(database, jdbcSchemaName, collectIdentityData);
        List<CachedRow> mainRows;
        Map<String, String> identityTypes;
        Map<String, String> columnRemarks;
        try {
            mainRows = executeStreamingColumnQuery(mainSql, database);
            identityTypes = collectIdentityData
                    ? loadIdentityColumnTypes(database, jdbcSchemaName)
                    : Collections.emptyMap();
            columnRemarks = loadColumnRemarks(database, jdbcSchemaName);
        } catch (SQLException e) {
            throw new DatabaseException(LiquibaseErrors.message("LB-DBX-0012", new Object[]{"Error bulk loading Oracle column metadata for schema: " + jdbcSchemaName}), e);
        }

        Map<String, List<CachedRow>> grouped = new HashMap<>();
        for (CachedRow row : mainRows) {
            String tn = row.getString("TABLE_NAME");
            String cn = row.getString("COLUMN_NAME");
            // Rows missing a table or column name cannot be keyed, so they are dropped from the
            // result.
            if (tn == null || cn == null) {
                continue;
            }
            // The join key is the raw "TABLE.COLUMN", for example "ORDERS.ID". It must match
            // exactly how loadIdentityColumnTypes and loadColumnRemarks build their keys. Values
            // are trimmed in every query here, so the keys stay consistent.
            String key = tn + "." + cn;
            String remarks = columnRemarks.get(key);
            if (remarks != null) {
                row.set("REMARKS", remarks);
            }
            if (collectIdentityData) {
                String genType = identityTypes.get(key);
                if (genType != null) {
                    row.set("GENERATION_TYPE", genType);
                }
            }
            // Columns are grouped by lower-cased table name using Locale.US. extractColumns must
            // lower-case with the same locale, or lookups will miss.
            grouped.computeIfAbsent(tn.toLowerCase(Locale.US), k -> new ArrayList<>()).add(row);
        }
        // The main query has no ORDER BY; sort each table's columns by ORDINAL_POSITION, rows without one last.
        for (List<CachedRow> tableRows : grouped.values()) {
            tableRows.sort(Comparator.comparingInt(r -> {
                // For example, positions 3, null, 1 sort to 1, 3, null.
                Integer pos = r.getInt("ORDINAL_POSITION");
                return pos == null ? Integer.MAX_VALUE : pos;
            }));
        }
        return grouped;
    }

    /**
     * Produces the main column metadata query against the ALL_TAB_COLS view. Includes only non-hidden columns
     * ({@code hidden_column='NO'}) of tables that pass the system table filter. Identity columns are selected
     * only when {@code collectIdentityData} is set.
     */
    private String buildMainColumnSql(OracleDatabase database, String jdbcSchemaName, boolean collectIdentityData) {
        StringBuilder sql = new StringBuilder();
        sql.append("select NULL AS TABLE_CAT, c.OWNER AS TABLE_SCHEM, 'NO' as IS_AUTOINCREMENT, NULL AS REMARKS,");
        sql.append("c.OWNER, c.TABLE_NAME, c.COLUMN_NAME, c.DATA_TYPE AS DATA_TYPE_NAME, c.DATA_TYPE_MOD, c.DATA_TYPE_OWNER, ");
        // DECODE maps Oracle type names to java.sql.Types codes, and any unlisted type falls back
        // to 1111, which is OTHER. Only the exact strings listed match. For example, TIMESTAMP(3)
        // falls through to 1111.
        sql.append("DECODE (c.data_type, 'CHAR', 1, 'VARCHAR2', 12, 'NUMBER', 3, 'LONG', -1, 'DATE', 93, 'RAW', -3, 'LONG RAW', -4, ");
        sql.append("'BLOB', 2004, 'CLOB', 2005, 'BFILE', -13, 'FLOAT', 6, 'TIMESTAMP(6)', 93, ");
        sql.append("'TIMESTAMP(6) WITH TIME ZONE', -101, 'TIMESTAMP(6) WITH LOCAL TIME ZONE', -102, 'INTERVAL YEAR(2) TO MONTH', -103, ");
        sql.append("'INTERVAL DAY(2) TO SECOND(6)', -104, 'BINARY_FLOAT', 100, 'BINARY_DOUBLE', 101, 'XMLTYPE', 2009, 1111) AS data_type, ");
        // Emit CHAR_LENGTH for CHAR_USED='C' columns, DATA_LENGTH otherwise.
        sql.append("DECODE( c.CHAR_USED, 'C', c.CHAR_LENGTH, c.DATA_LENGTH ) as DATA_LENGTH, ");
        sql.append("c.DATA_PRECISION, c.DATA_SCALE, c.NULLABLE, c.COLUMN_ID as ORDINAL_POSITION, c.DEFAULT_LENGTH, ");
        sql.append("c.DATA_DEFAULT, c.NUM_BUCKETS, c.CHARACTER_SET_NAME, c.CHAR_COL_DECL_LENGTH, c.CHAR_LENGTH, ");
        sql.append("c.CHAR_USED, c.VIRTUAL_COLUMN");
        if (collectIdentityData) {
            // GENERATION_TYPE is selected as NULL here and filled in later from
            // ALL_TAB_IDENTITY_COLS.
            sql.append(", c.DEFAULT_ON_NULL, c.IDENTITY_COLUMN, NULL AS GENERATION_TYPE");
        }
        sql.append(" FROM ALL_TAB_COLS c WHERE c.OWNER='");
        // The schema name is inlined as a literal, so it has to pass through
        // escapeStringForDatabase before it is embedded.
        sql.append(database.escapeStringForDatabase(jdbcSchemaName)).append("'");
        sql.append(" AND c.hidden_column='NO'");
        // The system table filter is applied in SQL, so filtered tables never reach the cache.
        sql.append(" AND ").append(database.getSystemTableWhereClause("c.TABLE_NAME"));
        return sql.toString();
    }

    /**
     * Returns a {@code (TABLE_NAME, COLUMN_NAME) -> GENERATION_TYPE} map from the {@code ALL_TAB_IDENTITY_COLS} view.
     */
    private Map<String, String> loadIdentityColumnTypes(OracleDatabase database, String jdbcSchemaName) throws SQLException {
        String sql = "SELECT TABLE_NAME, COLUMN_NAME, GENERATION_TYPE FROM ALL_TAB_IDENTITY_COLS WHERE OWNER='"
                + database.escapeStringForDatabase(jdbcSchemaName) + "'";
        Map<String, String> result = new HashMap<>();
        for (CachedRow row : executeSupplementalQuery(sql, database)) {
            String tn = row.getString("TABLE_NAME");
            String cn = row.getString("COLUMN_NAME");
            String gen = row.getString("GENERATION_TYPE");
            if (tn != null && cn != null && gen != null) {
                result.put(tn + "." + cn, gen);
            }
        }
        return result;
    }

    /**
     * Returns a {@code (TABLE_NAME, COLUMN_NAME) -> COMMENTS} map from {@code ALL_COL_COMMENTS}. Only columns with
     * non-null comments are queried and stored.
     */
    private Map<String, String> loadColumnRemarks(OracleDatabase database, String jdbcSchemaName) throws SQLException {
        String sql = "SELECT TABLE_NAME, COLUMN_NAME, COMMENTS FROM ALL_COL_COMMENTS WHERE OWNER='"
                + database.escapeStringForDatabase(jdbcSchemaName) + "' AND COMMENTS IS NOT NULL";
        Map<String, String> result = new HashMap<>();
        for (CachedRow row : executeSupplementalQuery(sql, database)) {
            String tn = row.getString("TABLE_NAME");
            String cn = row.getString("COLUMN_NAME");
            String comments = row.getString("COMMENTS");
            if (tn != null && cn != null && comments != null) {
                result.put(tn + "." + cn, comments);
            }
        }
        return result;
    }

    /**
     * Executes a supplemental query and returns rows as {@link CachedRow} objects keyed on the raw column names. Used for
     * supporting queries (identity types, remarks). String values are trimmed.
     */
    private List<CachedRow> executeSupplementalQuery(String sql, Database database) throws SQLException {
        List<CachedRow> rows = new ArrayList<>();
        JdbcConnection connection = (JdbcConnection) database.getConnection();
        try (PreparedStatement stmt = BulkMetadataSupport.prepareBulkQuery(connection, sql);
             ResultSet rs = stmt.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            int colCount = md.getColumnCount();
            String[] colNames = new String[colCount];
            for (int i = 1; i <= colCount; i++) {
                colNames[i - 1] = md.getColumnName(i);
            }
            while (rs.next()) {
                Map<String, Object> rowData = new HashMap<>();
                for (int i = 1; i <= colCount; i++) {
                    Object value = rs.getObject(i);
                    // Strings are trimmed because Oracle CHAR values come back padded with
                    // trailing spaces. The trimming also keeps the map keys aligned with the
                    // trimmed main rows.
                    if (value instanceof String stringVal) {
                        value = stringVal.trim();
                    }
                    rowData.put(colNames[i - 1], value);
                }
                rows.add(new CachedRow(rowData));
            }
        }
        return rows;
    }

    /**
     * Executes the main column query, reading the result set row by row with the database fetch size
     * and logging progress periodically.
     */
    private List<CachedRow> executeStreamingColumnQuery(String sql, Database database) throws SQLException {
        List<CachedRow> results = new ArrayList<>();
        int rowCount = 0;
        Scope.getCurrentScope().getLog(getClass()).info("Executing optimized Oracle column query (no ORDER BY, supplemental joins)...");
        JdbcConnection connection = (JdbcConnection) database.getConnection();
        try (PreparedStatement stmt = BulkMetadataSupport.prepareBulkQuery(connection, sql)) {
            stmt.setFetchSize(database.getFetchSize());
            long queryStart = System.nanoTime();
            try (ResultSet rs = stmt.executeQuery()) {
                // This measures only the time until executeQuery returns, not the time spent
                // fetching rows.
                long queryMs = (System.nanoTime() - queryStart) / 1_000_000;
                Scope.getCurrentScope().getLog(getClass()).info(String.format(Locale.ROOT, "Optimized Oracle column query returned in %,d ms, streaming rows...", queryMs));
                ResultSetMetaData metaData = rs.getMetaData();
                int columnCount = metaData.getColumnCount();
                String[] columnNames = new String[columnCount];
                for (int i = 1; i <= columnCount; i++) {
                    columnNames[i - 1] = metaData.getColumnName(i);
                }
                while (rs.next()) {
                    Map<String, Object> rowData = new HashMap<>();
                    for (int i = 1; i <= columnCount; i++) {
                        Object value = rs.getObject(i);
                        if (value instanceof String stringVal) {
                            value = stringVal.trim();
                        }
                        rowData.put(columnNames[i - 1], value);
                    }
                    results.add(new CachedRow(rowData));
                    rowCount++;
                    // The progress interval is requested on every row, with null meaning no known
                    // total.
                    if (rowCount % ProLogUtil.getProgressInterval(null) == 0) {
                        Scope.getCurrentScope().getLog(getClass()).info(String.format(Locale.ROOT, "Streaming Oracle columns: processed %,d rows...", rowCount));
                    }
                }
                // The summary is logged only for results of more than 10,000 rows, to keep small
                // schemas quiet.
                if (results.size() > 10000) {
                    Scope.getCurrentScope().getLog(getClass()).info(String.format(Locale.ROOT, "Successfully streamed %,d Oracle columns", results.size()));
                }
            }
        }
        return results;
    }

    private List<CachedRow> extractColumns(Map<String, List<CachedRow>> cached, String tableName, String columnName) {
        List<CachedRow> result = new ArrayList<>();
        if (tableName != null) {
            // The lookup is lower-cased to match the keys built in bulkLoadColumnsForSchema. An
            // unknown table gives an empty list.
            List<CachedRow> tableRows = cached.get(tableName.toLowerCase(Locale.US));
            if (tableRows != null) {
                addMatchingColumns(tableRows, columnName, result);
            }
        } else {
            for (List<CachedRow> rows : cached.values()) {
                addMatchingColumns(rows, columnName, result);
            }
        }
        return result;
    }

    private void addMatchingColumns(List<CachedRow> rows, String columnName, List<CachedRow> out) {
        for (CachedRow row : rows) {
            // A null columnName selects every column of the table. Otherwise the match is
            // case-insensitive.
            if (columnName == null || columnName.equalsIgnoreCase(row.getString("COLUMN_NAME"))) {
                out.add(row);
            }
        }
    }

    /**
     * Executes a column query given as a SQL string, reading the result set row by row with the database fetch size.
     */
    @Override
    public List<CachedRow> getColumns(String sql, Database database) throws DatabaseException {
        List<CachedRow> results = new ArrayList<>();
        Scope.getCurrentScope().getLog(getClass()).info("Executing bulk Oracle column query (this may take several minutes on large schemas)...");

        try {
            JdbcConnection connection = (JdbcConnection) database.getConnection();
            // Unlike the other bulk queries, this one is prepared directly on the connection
            // rather than through BulkMetadataSupport.
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setFetchSize(database.getFetchSize());
                long queryStart = System.nanoTime();
                try (ResultSet rs = stmt.executeQuery()) {
                    long queryMs = (System.nanoTime() - queryStart) / 1_000_000;
                    Scope.getCurrentScope().getLog(getClass()).info(String.format("Bulk Oracle column query returned in %,d ms, streaming rows...", queryMs));
                    String[] columnNames = extractColumnNames(rs.getMetaData());
                    int columnCount = columnNames.length;
                    int rowCount = 0;
                    while (rs.next()) {
                        Object[] values = new Object[columnCount];
                        for (int i = 1; i <= columnCount; i++) {
                            Object value = rs.getObject(i);
                            if (value instanceof String stringVal) {
                                value = stringVal.trim();
                            }
                            values[i - 1] = value;
                        }
                        results.add(CachedRow.fromColumns(columnNames, values));
                        rowCount++;
                        if (rowCount % ProLogUtil.getProgressInterval(null) == 0) {
                            Scope.getCurrentScope().getLog(getClass()).info(String.format("Streaming Oracle columns: processed %,d rows...", rowCount));
                        }
                    }

                    if (results.size() > 10000) {
                        Scope.getCurrentScope().getLog(getClass()).info(String.format("Successfully streamed %,d Oracle columns", results.size()));
                    }
                }
            }
            return results;
        } catch (SQLException e) {
            throw new DatabaseException("Error executing Oracle column query", e);
        }
    }

    @Override
    public List<CachedRow> getNotNullConstraints(Database database, String catalogName, String schemaName, String tableName, boolean bulk) throws DatabaseException {
        OracleDatabase oracleDatabase = (OracleDatabase) database;
        String sql = buildOptimizedNotNullConstraintsQuery(oracleDatabase, catalogName, schemaName, tableName, bulk);
        // Bulk requests are streamed and fall back to plain extraction on failure. Single-table
        // requests go straight to JdbcResultSetUtil.
        if (bulk) {
            return streamingNotNullConstraintQuery(sql, database);
        }
        try {
            return JdbcResultSetUtil.executeAndExtract(sql, database);
        } catch (SQLException e) {
            throw new DatabaseException("Error executing not-null constraints query", e);
        }
    }

    private String buildOptimizedNotNullConstraintsQuery(OracleDatabase database, String catalogName, String schemaName, String tableName, boolean bulk) {
        CatalogAndSchema catalogAndSchema = new CatalogAndSchema(catalogName, schemaName).customize(database);
        String jdbcSchemaName = database.getJdbcSchemaName(catalogAndSchema);
        String jdbcTableName = database.escapeStringForDatabase(tableName);
        String sqlToSelectNotNullConstraints = "SELECT NULL AS TABLE_CAT, atc.OWNER AS TABLE_SCHEMA, atc.OWNER, atc.TABLE_NAME, atc.COLUMN_NAME, NULLABLE, ac.VALIDATED as VALIDATED, ac.SEARCH_CONDITION, ac.CONSTRAINT_NAME FROM all_constraints ac JOIN all_cons_columns acc ON ac.OWNER = acc.OWNER AND ac.CONSTRAINT_NAME = acc.CONSTRAINT_NAME JOIN ALL_TAB_COLS atc ON acc.OWNER = atc.OWNER AND acc.TABLE_NAME = atc.TABLE_NAME AND acc.COLUMN_NAME = atc.COLUMN_NAME WHERE ac.CONSTRAINT_TYPE='C' AND ac.search_condition IS NOT NULL AND atc.hidden_column='NO'";

        // getAllCatalogsStringScratchData always returns null, so the branch that lists several
        // owners is never taken and the query is restricted to the single owner.
        if (bulk && getAllCatalogsStringScratchData() != null) {
            String allCatalogs = getAllCatalogsStringScratchData();
            if (allCatalogs.contains("'" + jdbcSchemaName + "'")) {
                sqlToSelectNotNullConstraints += " AND ac.OWNER IN (" + allCatalogs + ")";
            } else {
                sqlToSelectNotNullConstraints += " AND ac.OWNER IN ('" + database.escapeStringForDatabase(jdbcSchemaName) + "', " + allCatalogs + ")";
            }
        } else {
            sqlToSelectNotNullConstraints += " AND ac.OWNER='" + database.escapeStringForDatabase(jdbcSchemaName) + "'";
        }
        // The table filter is added only for a non-bulk call with a non-empty table name. A bulk
        // call covers the whole owner.
        sqlToSelectNotNullConstraints += (!bulk && tableName != null && !tableName.isEmpty()) ? " AND ac.TABLE_NAME='" + jdbcTableName + "'" : "";

        return sqlToSelectNotNullConstraints;
    }

    private List<CachedRow> streamingNotNullConstraintQuery(String sql, Database database) throws DatabaseException {
        List<CachedRow> results = new ArrayList<>();
        // Atomic holders let the row callback lambda update the state that is read afterwards.
        AtomicInteger rowCount = new AtomicInteger(0);
        AtomicLong firstRowTime = new AtomicLong(0);
        AtomicReference<String[]> sharedColumnNames = new AtomicReference<>();
        try {
            Scope.getCurrentScope().getLog(getClass()).fine("SQL QUERY:\n" + sql);
            long queryStartTime = System.nanoTime();

            RowQuery.query(Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database),
                    new RawParameterizedSqlStatement(sql),
                    rs -> {
                        try {
                            int count = rowCount.incrementAndGet();
                            // The time of the first row splits the log into query latency and the
                            // extraction time after it.
                            if (count == 1) {
                                firstRowTime.set(System.nanoTime());
                            }
                            String[] columnNames = sharedColumnNames.get();
                            // Column names are read from metadata once, on the first row, and
                            // reused for every later row.
                            if (columnNames == null) {
                                columnNames = extractColumnNames(rs.getMetaData());
                                sharedColumnNames.set(columnNames);
                            }
                            Object[] values = new Object[columnNames.length];
                            for (int i = 0; i < columnNames.length; i++) {
                                Object value = rs.getObject(i + 1);
                                if (value instanceof String stringVal) {
                                    value = stringVal.trim();
                                }
                                values[i] = value;
                            }
                            results.add(CachedRow.fromColumns(columnNames, values));
                            if (count % ProLogUtil.getProgressInterval(null) == 0) {
                                Scope.getCurrentScope().getLog(getClass()).info(String.format("Streaming Oracle NotNull constraints: processed %,d rows...", count));
                            }
                        } catch (SQLException e) {
                            // SQLException is checked, so it is wrapped in a RuntimeException to
                            // leave the lambda. The outer catch then triggers the fallback.
                            throw new RuntimeException("Error processing Oracle NotNull constraint row: " + e.getMessage(), e);
                        }
                    }
            );

            long endTime = System.nanoTime();
            int finalCount = results.size();
            // A firstRowTime of 0 means no row arrived, so only the total duration is logged.
            if (firstRowTime.get() > 0) {
                long queryDuration = (firstRowTime.get() - queryStartTime) / 1_000_000;
                Scope.getCurrentScope().getLog(getClass()).fine("took " + queryDuration + " milliseconds");

                long processingDuration = (endTime - firstRowTime.get()) / 1_000_000;
                Scope.getCurrentScope().getLog(getClass()).fine("RESULT SET EXTRACTION FOR " + finalCount + " ROWS");
                Scope.getCurrentScope().getLog(getClass()).fine("TOOK " + processingDuration + " MILLISECONDS");
            } else {
                long totalDuration = (endTime - queryStartTime) / 1_000_000;
                Scope.getCurrentScope().getLog(getClass()).fine("Query returned 0 rows, took " + totalDuration + " milliseconds");
            }

            if (finalCount > 10000) {
                Scope.getCurrentScope().getLog(getClass()).info(String.format("Successfully streamed %,d Oracle NotNull constraints using Pro memory-optimized approach", finalCount));
            }
            return results;
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).severe("Pro streaming Oracle NotNull constraint query failed, falling back to standard approach: " + e.getMessage());
            try {
                return JdbcResultSetUtil.executeAndExtract(sql, database);
            } catch (Exception fallbackException) {
                throw new DatabaseException("Both Pro streaming and standard fallback failed for Oracle NotNull constraint query", fallbackException);
            }
        }
    }

    @Override
    public List<CachedRow> getTables(Database database, String catalogName, String schemaName, String tableName) throws DatabaseException {
        OracleDatabase oracleDatabase = (OracleDatabase) database;
        // A null tableName means a bulk load of the whole owner, which uses the streaming path
        // with fallback.
        boolean bulk = tableName == null;
        String sql = buildOracleTablesQuery(oracleDatabase, catalogName, schemaName, tableName);
        if (bulk) {
            return streamingOracleTableQuery(sql, database);
        }
        try {
            return JdbcResultSetUtil.executeAndExtract(sql, database);
        } catch (SQLException e) {
            throw new DatabaseException("Error executing tables query", e);
        }
    }

    private String buildOracleTablesQuery(OracleDatabase database, String catalogName, String schemaName, String tableName) {
        CatalogAndSchema catalogAndSchema = new CatalogAndSchema(catalogName, schemaName).customize(database);
        // The owner is taken from the customized catalog name, because Oracle treats the schema as
        // the catalog. correctObjectName adjusts its case.
        String ownerName = database.correctObjectName(catalogAndSchema.getCatalogName(), Schema.class);
        // default_tablespace is 'true' when a table sits in the current user's default tablespace,
        // and null otherwise.
        String sql = "SELECT null as TABLE_CAT, a.OWNER as TABLE_SCHEM, a.TABLE_NAME as TABLE_NAME, a.TEMPORARY as TEMPORARY, a.DURATION as DURATION, 'TABLE' as TABLE_TYPE, c.COMMENTS as REMARKS, A.tablespace_name as tablespace_name, CASE WHEN A.tablespace_name = (SELECT DEFAULT_TABLESPACE FROM USER_USERS) THEN 'true' ELSE null END as default_tablespace " +
                "from ALL_TABLES a " +
                "join ALL_TAB_COMMENTS c on a.TABLE_NAME=c.table_name and a.owner=c.owner " +
                "left outer join ALL_QUEUE_TABLES q ON a.TABLE_NAME = q.QUEUE_TABLE and a.OWNER = q.OWNER " +
                "WHERE q.QUEUE_TABLE is null ";

        String escapedOwner = database.escapeStringForDatabase(ownerName);
        String allCatalogsString = getAllCatalogsStringScratchData();
        if (tableName == null && allCatalogsString != null) {
            sql += "AND a.OWNER IN ('" + escapedOwner + "', " + allCatalogsString + ")";
        } else {
            sql += "AND a.OWNER='" + escapedOwner + "'";
        }

        if (tableName != null) {
            sql += " AND a.TABLE_NAME='" + database.escapeStringForDatabase(tableName) + "'";
        }

        return sql;
    }

    private List<CachedRow> streamingOracleTableQuery(String sql, Database database) throws DatabaseException {
        List<CachedRow> results = new ArrayList<>();
        AtomicInteger rowCount = new AtomicInteger(0);
        AtomicLong firstRowTime = new AtomicLong(0);
        AtomicReference<String[]> sharedColumnNames = new AtomicReference<>();
        try {
            Scope.getCurrentScope().getLog(getClass()).fine("SQL QUERY:\n" + sql);
            long queryStartTime = System.nanoTime();

            RowQuery.query(Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database),
                    new RawParameterizedSqlStatement(sql),
                    rs -> {
                        try {
                            int count = rowCount.incrementAndGet();
                            if (count == 1) {
                                firstRowTime.set(System.nanoTime());
                            }
                            String[] columnNames = sharedColumnNames.get();
                            if (columnNames == null) {
                                columnNames = extractColumnNames(rs.getMetaData());
                                sharedColumnNames.set(columnNames);
                            }
                            Object[] values = new Object[columnNames.length];
                            for (int i = 0; i < columnNames.length; i++) {
                                Object value = rs.getObject(i + 1);
                                if (value instanceof String stringVal) {
                                    value = stringVal.trim();
                                }
                                values[i] = value;
                            }
                            results.add(CachedRow.fromColumns(columnNames, values));
                            if (count % ProLogUtil.getProgressInterval(null) == 0) {
                                Scope.getCurrentScope().getLog(getClass()).info(String.format("Streaming Oracle tables: processed %,d rows...", count));
                            }
                        } catch (SQLException e) {
                            throw new RuntimeException("Error processing Oracle table row: " + e.getMessage(), e);
                        }
                    }
            );

            long endTime = System.nanoTime();
            int finalCount = results.size();

            if (firstRowTime.get() > 0) {
                long queryDuration = (firstRowTime.get() - queryStartTime) / 1_000_000;
                Scope.getCurrentScope().getLog(getClass()).fine("took " + queryDuration + " milliseconds");

                long processingDuration = (endTime - firstRowTime.get()) / 1_000_000;
                Scope.getCurrentScope().getLog(getClass()).fine("RESULT SET EXTRACTION FOR " + finalCount + " ROWS");
                Scope.getCurrentScope().getLog(getClass()).fine("TOOK " + processingDuration + " MILLISECONDS");
            } else {
                long totalDuration = (endTime - queryStartTime) / 1_000_000;
                Scope.getCurrentScope().getLog(getClass()).fine("Query returned 0 rows, took " + totalDuration + " milliseconds");
            }

            if (finalCount > 10000) {
                Scope.getCurrentScope().getLog(getClass()).info(String.format("Successfully streamed %,d Oracle tables using Pro memory-optimized approach", finalCount));
            }
            return results;
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).severe("Pro streaming Oracle table query failed, falling back to standard approach: " + e.getMessage());
            try {
                return JdbcResultSetUtil.executeAndExtract(sql, database);
            } catch (Exception fallbackException) {
                throw new DatabaseException("Both Pro streaming and standard fallback failed for Oracle table query", fallbackException);
            }
        }
    }

    private String getAllCatalogsStringScratchData() {
        // Because this always returns null, every caller builds a query for a single owner.
        return null;
    }

    @Override
    public List<CachedRow> getViews(Database database, String catalogName, String schemaName, String viewName, DatabaseSnapshot snapshot) throws DatabaseException {
        try {
            // The catalog and schema are customized separately for each argument before they are
            // passed to the cached metadata lookup.
            return ((JdbcDatabaseSnapshot) snapshot).getMetaDataFromCache().getViews(
                    ((AbstractJdbcDatabase) database).getJdbcCatalogName(new CatalogAndSchema(catalogName, schemaName).customize(database)),
                    ((AbstractJdbcDatabase) database).getJdbcSchemaName(new CatalogAndSchema(catalogName, schemaName).customize(database)),
                    viewName
            );
        } catch (SQLException e) {
            throw new DatabaseException("Error retrieving Oracle view metadata", e);
        }
    }

    @Override
    public List<Map<String, ?>> executeQuery(String rawSql, List<String> parameters, Database database) throws DatabaseException {
        List<Map<String, ?>> rows = new ArrayList<>();

        RowQuery.query(Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database),
                new RawParameterizedSqlStatement(rawSql, parameters.toArray()),
                rs -> {
                    try {
                        // Each row is streamed into the shared result list. Any error is wrapped
                        // so it leaves the callback unchecked.
                        StreamingQueryUtil.streamToResultMap(rows, rs);
                    } catch (Exception e) {
                        throw new RuntimeException("Error processing row in Pro streaming query", e);
                    }
                }
        );
        return rows;
    }
}
