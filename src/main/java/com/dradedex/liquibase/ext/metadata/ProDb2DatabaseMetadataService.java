package com.dradedex.liquibase.ext.metadata;

import com.dradedex.liquibase.ext.database.core.Db2Luw;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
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
import liquibase.structure.core.View;
import liquibase.util.JdbcResultSetUtil;
import com.dradedex.liquibase.ext.util.ProLogUtil;
import liquibase.util.StringUtil;

/**
 * Pro implementation of {@link DatabaseMetadataService} for DB2 LUW, providing bulk
 * caching of column, index and primary key metadata to reduce per-table round trips.
 */
public class ProDb2DatabaseMetadataService implements DatabaseMetadataService {

    @Override
    public int getPriority(Database database) {
        // The license is checked before the database type, and a missing license always gives -1.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        // 51 applies only to DB2 LUW with a valid Pro license; everything else gets -1 so another
        // implementation is chosen.
        return isDb2Luw(database) ? 51 : -1;
    }

    @Override
    public boolean supports(Database database) {
        // supports() uses the same two conditions as getPriority.
        return isDb2Luw(database) && LicenseServiceUtils.isProLicenseValid();
    }

    @Override
    public List<CachedRow> getIndexInfo(Database database, Schema schema, String tableName,
                                        String indexName, DatabaseSnapshot snapshot) throws DatabaseException {
        // Index rows come from the per-schema bulk cache in the snapshot, not from one query per
        // table.
        return getIndexInfoWithBulkCaching(database, schema, tableName, indexName, snapshot);
    }

    @Override
    public List<CachedRow> getPrimaryKeys(Database database, Schema schema, String tableName, DatabaseSnapshot snapshot) throws DatabaseException {
        return getPrimaryKeysWithBulkCaching(database, schema, tableName, snapshot);
    }

    @Override
    public List<CachedRow> getColumns(String sql, Database database) throws DatabaseException {
        try {
            // Any failure is wrapped in DatabaseException, so callers only need to handle that
            // type.
            return JdbcResultSetUtil.executeAndExtract(sql, database);
        } catch (Exception e) {
            throw new DatabaseException("Error executing DB2 column query", e);
        }
    }

    @Override
    public List<CachedRow> getNotNullConstraints(Database database, String catalogName, String schemaName, String tableName, boolean bulk)
            throws DatabaseException {
        // Always returns an empty list, so no not-null constraint rows come from this service.
        return new ArrayList<>();
    }

    @Override
    public List<CachedRow> getTables(Database database, String catalogName, String schemaName, String tableName) throws DatabaseException {
        // DB2 table metadata is read through the standard JDBC path
        throw new DatabaseException("DB2 table metadata should use standard JDBC path; ProDb2DatabaseMetadataService.getTables() should not be called directly");
    }

    @Override
    public List<CachedRow> getViews(Database database, String catalogName, String schemaName, String viewName, DatabaseSnapshot snapshot) throws DatabaseException {
        return getViewsWithBulkDefinitions(database, schemaName, viewName);
    }

    @Override
    public List<CachedRow> getColumns(Database database, Schema schema, String tableName, String columnName, DatabaseSnapshot snapshot) throws DatabaseException {
        // Skip Liquibase tracking tables
        if (TrackingTableNames.isLiquibaseTable(database, tableName)) {
            // Liquibase's own tracking tables get null, not an empty list, so callers must handle
            // null from this method.
            return null;
        }

        // Use bulk caching for Pro
        return getColumnsWithBulkCaching(database, schema, tableName, columnName, snapshot);
    }

    @Override
    public List<Map<String, ?>> executeQuery(String rawSql, List<String> parameters, Database database) throws DatabaseException {
        // Parameters are passed positionally in list order to the "jdbc" executor.
        return Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
                .queryForList(new RawParameterizedSqlStatement(rawSql, parameters.toArray()));
    }

    /**
     * Bulk load view metadata and view definitions for a schema.
     */
    private List<CachedRow> getViewsWithBulkDefinitions(Database database, String schemaName, String viewName)
            throws DatabaseException {

        // Resolve schema name if needed
        String resolvedSchema = database.correctObjectName(schemaName, Schema.class);
        // When correctObjectName returns null, the connection's default schema is used.
        if (resolvedSchema == null) {
            resolvedSchema = database.getDefaultSchemaName();
        }

        // Query DB2's SYSIBM.VIEWS for view metadata and definitions,
        // excluding tables whose PROPERTY has 'Y' at position 19
        String sql = "SELECT NULL AS TABLE_CAT, v.TABLE_SCHEMA AS TABLE_SCHEM, v.TABLE_NAME AS TABLE_NAME, " +
                "'VIEW' AS TABLE_TYPE, " +
                "t.REMARKS AS REMARKS, " +
                "v.VIEW_DEFINITION AS OBJECT_BODY " +
                "FROM SYSIBM.VIEWS v " +
                "LEFT OUTER JOIN SYSCAT.TABLES t ON v.TABLE_SCHEMA = t.TABSCHEMA AND v.TABLE_NAME = t.TABNAME " +
                "WHERE v.TABLE_SCHEMA = ? " +
                "AND (t.PROPERTY IS NULL OR t.PROPERTY NOT LIKE '"
                + "_".repeat(18) + "Y%')";

        List<String> parameters = new ArrayList<>();
        // The schema is always the first bound parameter, and an optional view name is second,
        // matching the order of the "?" markers in the SQL.
        parameters.add(resolvedSchema);

        // The view name is passed through correctObjectName so its case matches how DB2 stores it
        // before the exact equality test.
        if (viewName != null) {
            sql += " AND v.TABLE_NAME = ?";
            parameters.add(database.correctObjectName(viewName, View.class));
        }

        long startTime = System.currentTimeMillis();

        try {
            JdbcConnection connection = (JdbcConnection) database.getConnection();
            List<CachedRow> results = new ArrayList<>();

            try (PreparedStatement stmt = BulkMetadataSupport.prepareBulkQuery(connection, sql)) {

                // JDBC parameter indexes start at 1, so list index 0 binds to the first "?".
                for (int i = 0; i < parameters.size(); i++) {
                    stmt.setString(i + 1, parameters.get(i));
                }

                stmt.setFetchSize(database.getFetchSize());

                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        results.add(createCachedRowFromViewResult(rs));
                    }
                }
            }

            long elapsed = System.currentTimeMillis() - startTime;
            // This format call has no Locale, so the decimal separator follows the default locale,
            // unlike the column-load log line.
            Scope.getCurrentScope().getLog(getClass())
                    .info(String.format(
                            "DB2 bulk view load: %d views for schema %s in %.2f sec",
                            results.size(), resolvedSchema, elapsed / 1000.0));

            return results;

        } catch (SQLException e) {
            // SQL errors are enriched with error code LB-DBX-0012 and the schema name, the same
            // code used by the other bulk loads.
            throw new DatabaseException(LiquibaseErrors.message("LB-DBX-0012", "Error bulk loading DB2 view metadata for schema: " + resolvedSchema), e);
        }
    }

    /**
     * Bulk load all columns for a schema and cache them.
     *
     * @param database The database
     * @param schema The schema
     * @param tableName Optional table name filter
     * @param columnName Optional column name filter
     * @param snapshot The database snapshot for caching
     * @return List of column rows
     * @throws DatabaseException if query fails
     */
    private List<CachedRow> getColumnsWithBulkCaching(Database database, Schema schema,
                                                       String tableName, String columnName,
                                                       DatabaseSnapshot snapshot)
            throws DatabaseException {

        // Get the effective schema name
        String schemaName = resolveSchemaName(database, schema);

        // Check if already cached
        String cacheKey = "ProDb2Columns_" + schemaName;
        // The cache lives in snapshot scratch data under a per-schema key, so each schema is
        // queried at most once per snapshot. After the first load, later calls only filter the
        // map, and schema changes made meanwhile are not seen.
        @SuppressWarnings("unchecked")
        Map<String, List<CachedRow>> cachedColumns = (Map<String, List<CachedRow>>)
                snapshot.getScratchData(cacheKey);

        // The full map is cached even for a one-table request, so the first call pays for the
        // whole schema.
        if (cachedColumns == null) {
            // Bulk load all columns for this schema
            Scope.getCurrentScope().getLog(getClass())
                    .info("Bulk-loading columns for schema " + schemaName + "...");
            cachedColumns = bulkLoadColumnsForSchema(database, schema);
            // The schema name in this key comes from resolveSchemaName, while the load itself uses
            // BulkMetadataSupport.resolveQuerySchemaName.
            snapshot.setScratchData(cacheKey, cachedColumns);
            Scope.getCurrentScope().getLog(getClass())
                    .info("Loaded columns for " + cachedColumns.size() + " tables in schema " + schemaName);
        }

        // Filter results based on parameters
        List<CachedRow> result = new ArrayList<>();

        // Table names are looked up exactly (after trimming), but column names compare
        // case-insensitively.
        if (tableName != null) {
            List<CachedRow> tableColumns = cachedColumns.get(columnCacheKey(tableName));
            if (tableColumns != null) {
                if (columnName == null) {
                    result.addAll(tableColumns);
                } else {
                    for (CachedRow row : tableColumns) {
                        // A column filter with no matching column gives an empty list, not null.
                        if (columnName.equalsIgnoreCase(row.getString("COLUMN_NAME"))) {
                            result.add(row);
                        }
                    }
                }
            }
        } else {
            // Return all columns
            for (List<CachedRow> tableColumns : cachedColumns.values()) {
                if (columnName == null) {
                    result.addAll(tableColumns);
                } else {
                    for (CachedRow row : tableColumns) {
                        if (columnName.equalsIgnoreCase(row.getString("COLUMN_NAME"))) {
                            result.add(row);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Bulk load all columns for a schema in a single query.
     *
     * @param database The database
     * @param schema The schema
     * @return Map of tableName -> List of column rows
     * @throws DatabaseException if query fails
     */
    private Map<String, List<CachedRow>> bulkLoadColumnsForSchema(Database database, Schema schema)
            throws DatabaseException {

        String schemaName = BulkMetadataSupport.resolveQuerySchemaName(database, schema);

        try {
            JdbcConnection connection = (JdbcConnection) database.getConnection();

            // Bulk query for columns
            // This returns all columns for all tables in the schema
            String bulkQuery =
                    "SELECT\n" +
                    "    CAST(NULL AS VARCHAR(1)) AS TABLE_CAT,\n" +
                    "    TRIM(c.TABSCHEMA) AS TABLE_SCHEM,\n" +
                    "    c.TABNAME AS TABLE_NAME,\n" +
                    "    c.COLNAME AS COLUMN_NAME,\n" +
                    "    c.COLNO + 1 AS ORDINAL_POSITION,\n" +
                    "    TRIM(c.TYPESCHEMA) AS CAT_TYPESCHEMA,\n" +
                    "    c.TYPENAME AS CAT_TYPENAME,\n" +
                    "    c.LENGTH AS CAT_LENGTH,\n" +
                    "    c.SCALE AS CAT_SCALE,\n" +
                    "    c.CODEPAGE AS CAT_CODEPAGE,\n" +
                    "    c.STRINGUNITSLENGTH AS CAT_STRINGUNITSLENGTH,\n" +
                    "    d.METATYPE AS UDT_METATYPE,\n" +
                    "    COALESCE(d.SOURCENAME, d.TYPENAME) AS UDT_TYPENAME,\n" +
                    "    d.LENGTH AS UDT_LENGTH,\n" +
                    "    d.SCALE AS UDT_SCALE,\n" +
                    "    d.CODEPAGE AS UDT_CODEPAGE,\n" +
                    "    d.STRINGUNITSLENGTH AS UDT_STRINGUNITSLENGTH,\n" +
                    "    CASE c.NULLS WHEN 'Y' THEN 1 WHEN 'N' THEN 0 ELSE 2 END AS NULLABLE,\n" +
                    "    c.DEFAULT AS COLUMN_DEF,\n" +
                    "    c.REMARKS,\n" +
                    "    CASE c.IDENTITY WHEN 'Y' THEN 'YES' ELSE 'NO' END AS IS_AUTOINCREMENT,\n" +
                    "    CASE WHEN c.GENERATED IN ('A', 'D') THEN 'YES' ELSE 'NO' END AS IS_GENERATEDCOLUMN\n" +
                    "FROM SYSCAT.COLUMNS c\n" +
                    "LEFT OUTER JOIN SYSCAT.DATATYPES d\n" +
                    "    ON c.TYPESCHEMA <> 'SYSIBM'\n" +
                    "    AND d.TYPESCHEMA = c.TYPESCHEMA\n" +
                    "    AND d.TYPENAME = c.TYPENAME\n" +
                    "    AND d.TYPEMODULENAME IS NULL\n" +
                    "WHERE c.TABSCHEMA = ?\n" +
                    "ORDER BY c.TABNAME, c.COLNO\n";

            // Initialize maps and counters
            Map<String, List<CachedRow>> columnsByTable = new HashMap<>();
            int totalRows = 0;
            // The start time is taken before the statement is prepared, so the elapsed time in the
            // log covers preparing, executing and reading the rows.
            final long startTime = System.currentTimeMillis();

            try (PreparedStatement stmt = BulkMetadataSupport.prepareBulkQuery(connection, bulkQuery)) {

                // Set fetch size for performance
                stmt.setFetchSize(5000);

                // Set parameter
                stmt.setString(1, schemaName);

                long queryStart = System.nanoTime();
                try (ResultSet rs = stmt.executeQuery()) {
                    long queryEnd = System.nanoTime();
                    // Timing covers only executeQuery, not the row loop that follows.
                    ProLogUtil.printTimingMessage(queryStart, queryEnd, bulkQuery, getClass());

                    // Process results
                    while (rs.next()) {
                        totalRows++;
                        // The trimmed name serves both as the map key via columnCacheKey and as
                        // TABLE_NAME in the row, so the two always agree.
                        String tblName = trim(rs.getString("TABLE_NAME"));

                        CachedRow cachedRow = createCachedRowFromColumnResult(rs, tblName);

                        // The query is ordered by TABNAME and COLNO, so each table's list is in
                        // column order, and ORDINAL_POSITION is COLNO + 1 (COLNO 0 becomes
                        // position 1).
                        columnsByTable
                                .computeIfAbsent(columnCacheKey(tblName), k -> new ArrayList<>())
                                .add(cachedRow);
                    }
                }
            }

            // Log success with performance metrics
            long elapsed = System.currentTimeMillis() - startTime;
            // Locale.ROOT keeps the decimal separator a dot whatever the default locale; for
            // example 2340 ms is logged as "2.34 sec".
            Scope.getCurrentScope().getLog(getClass())
                    .info(String.format(Locale.ROOT,
                            "DB2 bulk column load: %d columns for %d tables in schema %s in %.2f sec",
                            totalRows, columnsByTable.size(), schemaName, elapsed / 1000.0));

            return columnsByTable;

        } catch (SQLException e) {
            throw new DatabaseException(LiquibaseErrors.message("LB-DBX-0012", "Error bulk loading DB2 column metadata for schema: " + schemaName), e);
        }
    }

    /**
     * Bulk load all indexes for a schema and cache them.
     *
     * @param database The database
     * @param schema The schema
     * @param tableName Optional table name filter
     * @param indexName Optional index name filter
     * @param snapshot The database snapshot for caching
     * @return List of index information rows
     * @throws DatabaseException if query fails
     */
    private List<CachedRow> getIndexInfoWithBulkCaching(Database database, Schema schema,
                                                         String tableName, String indexName,
                                                         DatabaseSnapshot snapshot)
            throws DatabaseException {

        // Get the effective schema name
        String schemaName = resolveSchemaName(database, schema);

        // Check if already cached
        String cacheKey = "ProDb2Indexes_" + schemaName;
        @SuppressWarnings("unchecked")
        Map<String, List<CachedRow>> cachedIndexes = (Map<String, List<CachedRow>>)
                snapshot.getScratchData(cacheKey);

        // Same pattern as columns: one load per schema per snapshot, and every later call, with or
        // without a filter, is served from memory.
        if (cachedIndexes == null) {
            // Bulk load all indexes for this schema
            Scope.getCurrentScope().getLog(getClass()).info("Loading indexes for schema " + schemaName + "...");
            cachedIndexes = bulkLoadIndexesForSchema(database, schema);
            snapshot.setScratchData(cacheKey, cachedIndexes);
            Scope.getCurrentScope().getLog(getClass())
                    .info("Loaded indexes for " + cachedIndexes.size() + " tables in schema " + schemaName);
        }

        // Filter results based on parameters
        List<CachedRow> result = new ArrayList<>();

        if (tableName != null) {
            // Index maps are keyed with tableLookupKey, unlike columns, so the lookup must use
            // that same function.
            List<CachedRow> tableIndexes = cachedIndexes.get(tableLookupKey(tableName));
            if (tableIndexes != null) {
                for (CachedRow row : tableIndexes) {
                    // A null index name means every index row of the table is returned; otherwise
                    // matching ignores case. The rows are per index column, so one index can give
                    // several rows.
                    if (indexName == null || indexName.equalsIgnoreCase(row.getString("INDEX_NAME"))) {
                        result.add(row);
                    }
                }
            }
        } else {
            // Return all indexes
            for (List<CachedRow> tableIndexes : cachedIndexes.values()) {
                for (CachedRow row : tableIndexes) {
                    if (indexName == null || indexName.equalsIgnoreCase(row.getString("INDEX_NAME"))) {
                        result.add(row);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Bulk load all indexes for a schema in a single query.
     *
     * @param database The database
     * @param schema The schema
     * @return Map of tableName -> List of index rows
     * @throws DatabaseException if query fails
     */
    private Map<String, List<CachedRow>> bulkLoadIndexesForSchema(Database database, Schema schema)
            throws DatabaseException {

        String schemaName = BulkMetadataSupport.resolveQuerySchemaName(database, schema);

        try {
            JdbcConnection connection = (JdbcConnection) database.getConnection();

            // Bulk query for indexes
            // This returns all index columns for all tables in the schema
            String bulkQuery =
                    "SELECT\n" +
                    "    CAST(NULL AS VARCHAR(1)) AS TABLE_CAT,\n" +
                    "    i.TABSCHEMA AS TABLE_SCHEM,\n" +
                    "    i.TABNAME AS TABLE_NAME,\n" +
                    "    CASE WHEN i.UNIQUERULE IN ('U', 'P') THEN 0 ELSE 1 END AS NON_UNIQUE,\n" +
                    "    TRIM(i.INDSCHEMA) AS INDEX_QUALIFIER,\n" +
                    "    i.INDNAME AS INDEX_NAME,\n" +
                    "    3 " + // DatabaseMetaData.tableIndexOther
                    "AS TYPE,\n" +
                    "    ic.COLSEQ AS ORDINAL_POSITION,\n" +
                    "    CASE WHEN ic.VIRTUAL = 'S' THEN CAST(NULL AS VARCHAR(1)) ELSE ic.COLNAME END AS COLUMN_NAME,\n" +
                    "    CASE ic.COLORDER\n" +
                    "        WHEN 'A' THEN 'A'\n" +
                    "        WHEN 'D' THEN 'D'\n" +
                    "        ELSE CAST(NULL AS VARCHAR(1))\n" +
                    "    END AS ASC_OR_DESC,\n" +
                    "    i.FIRSTKEYCARD AS CARDINALITY,\n" +
                    "    i.NLEAF AS PAGES,\n" +
                    "    CASE WHEN ic.VIRTUAL = 'S' THEN CAST(ic.TEXT AS VARCHAR(32672)) END AS FILTER_CONDITION,\n" +
                    "    CASE WHEN ic.COLORDER = 'I' THEN 1 ELSE 0 END AS IS_INCLUDED_COLUMN\n" +
                    "FROM SYSCAT.INDEXES i\n" +
                    "JOIN SYSCAT.INDEXCOLUSE ic\n" +
                    "    ON i.INDSCHEMA = ic.INDSCHEMA AND i.INDNAME = ic.INDNAME\n" +
                    "WHERE i.TABSCHEMA = ?\n" +
                    "ORDER BY i.TABNAME, i.INDNAME, ic.COLSEQ\n";

            // Initialize maps and counters
            Map<String, List<CachedRow>> indexesByTable = new HashMap<>();
            // Tracks distinct tables only for progress logging and the final count; the map below
            // does the actual grouping.
            Set<String> processedTables = new HashSet<>();
            int totalRows = 0;

            // Execute the bulk query
            try (PreparedStatement stmt = BulkMetadataSupport.prepareBulkQuery(connection, bulkQuery)) {

                // Set fetch size for performance
                stmt.setFetchSize(database.getFetchSize());

                // Set parameters
                stmt.setString(1, schemaName);

                long startTime = System.nanoTime();
                try (ResultSet rs = stmt.executeQuery()) {
                    long endTime = System.nanoTime();
                    ProLogUtil.printTimingMessage(startTime, endTime, bulkQuery, getClass());

                    // Process results
                    while (rs.next()) {
                        // This counts index-column rows, not indexes; a three-column index adds 3.
                        totalRows++;
                        // The raw name is used for the map key; the trimmed copy is stored in the
                        // row itself.
                        String tblName = rs.getString("TABLE_NAME");
                        logTableProgress(processedTables, tblName, "indexes");

                        // Create cached row
                        CachedRow cachedRow = createCachedRowFromIndexResult(rs);

                        // Group by table name
                        indexesByTable
                                .computeIfAbsent(tableLookupKey(tblName), k -> new ArrayList<>())
                                .add(cachedRow);
                    }
                }
            }

            Scope.getCurrentScope().getLog(getClass())
                    .info("Processed " + totalRows + " index rows for " +
                            processedTables.size() + " tables in schema " + schemaName);

            return indexesByTable;

        } catch (SQLException e) {
            throw new DatabaseException(LiquibaseErrors.message("LB-DBX-0012", "Error bulk loading DB2 index metadata for schema: " + schemaName), e);
        }
    }

    /**
     * Create a CachedRow from a ResultSet row of the bulk index load result.
     */
    private CachedRow createCachedRowFromIndexResult(ResultSet rs) throws SQLException {
        Map<String, Object> rowData = new HashMap<>();

        // Add all JDBC DatabaseMetaData.getIndexInfo() standard columns
        rowData.put("TABLE_CAT", rs.getObject("TABLE_CAT"));
        // Schema and index names are trimmed here because the query selects them without TRIM,
        // apart from INDSCHEMA.
        rowData.put("TABLE_SCHEM", trim(rs.getString("TABLE_SCHEM")));
        rowData.put("TABLE_NAME", trim(rs.getString("TABLE_NAME")));
        rowData.put("NON_UNIQUE", rs.getObject("NON_UNIQUE"));
        rowData.put("INDEX_QUALIFIER", trim(rs.getString("INDEX_QUALIFIER")));
        rowData.put("INDEX_NAME", trim(rs.getString("INDEX_NAME")));
        rowData.put("TYPE", rs.getObject("TYPE"));
        rowData.put("ORDINAL_POSITION", rs.getObject("ORDINAL_POSITION"));
        rowData.put("COLUMN_NAME", trim(rs.getString("COLUMN_NAME")));
        rowData.put("ASC_OR_DESC", trim(rs.getString("ASC_OR_DESC")));
        rowData.put("CARDINALITY", rs.getObject("CARDINALITY"));
        rowData.put("PAGES", rs.getObject("PAGES"));

        // Add additional metadata for complex DB2 indexes
        rowData.put("FILTER_CONDITION", trim(rs.getString("FILTER_CONDITION")));
        // The SQL yields 1 only for included columns (COLORDER 'I'); this stores a Boolean, not
        // the integer, so readers must expect a Boolean value.
        rowData.put("IS_INCLUDED_COLUMN", rs.getInt("IS_INCLUDED_COLUMN") == 1);

        // Create CachedRow
        return new CachedRow(rowData);
    }

    /**
     * Get primary keys for a specific table by filtering bulk-cached data.
     *
     * @param database The database
     * @param schema The schema
     * @param tableName The table name
     * @param snapshot The database snapshot for caching
     * @return List of primary key information rows
     * @throws DatabaseException if query fails
     */
    private List<CachedRow> getPrimaryKeysWithBulkCaching(Database database, Schema schema,
                                                           String tableName, DatabaseSnapshot snapshot)
            throws DatabaseException {
        // Get the effective schema name
        String schemaName = resolveSchemaName(database, schema);

        // Check if already cached
        String cacheKey = "ProDb2PrimaryKeys_" + schemaName;
        @SuppressWarnings("unchecked")
        Map<String, List<CachedRow>> cachedPks = (Map<String, List<CachedRow>>)
                snapshot.getScratchData(cacheKey);

        if (cachedPks == null) {
            // Bulk load all primary keys for this schema
            Scope.getCurrentScope().getLog(getClass()).info("Loading primary keys for schema " + schemaName + "...");
            cachedPks = bulkLoadPrimaryKeysForSchema(database, schema);
            snapshot.setScratchData(cacheKey, cachedPks);
            Scope.getCurrentScope().getLog(getClass())
                    .info("Loaded primary keys for " + cachedPks.size() + " tables in schema " + schemaName);
        }

        // Return specific table if requested, otherwise return all
        String tableKey = tableName != null ? tableLookupKey(tableName) : null;
        // With a null tableKey, BulkMetadataSupport.rowsForTable is asked for rows of all tables;
        // otherwise the key is built with tableLookupKey to match the bulk load.
        return BulkMetadataSupport.rowsForTable(cachedPks, tableKey);
    }

    /**
     * Bulk load all primary keys for a schema in a single query.
     *
     * @param database The database
     * @param schema The schema
     * @return Map of tableName -> List of primary key rows
     * @throws DatabaseException if query fails
     */
    private Map<String, List<CachedRow>> bulkLoadPrimaryKeysForSchema(Database database, Schema schema)
            throws DatabaseException {

        String schemaName = BulkMetadataSupport.resolveQuerySchemaName(database, schema);

        try {
            JdbcConnection connection = (JdbcConnection) database.getConnection();

            // DB2 uses SYSCAT.TABCONST and SYSCAT.KEYCOLUSE to get primary key information.
            // TABCONST has TYPE='P' for primary keys; KEYCOLUSE has COLNAME, COLSEQ, and CONSTNAME.
            String bulkQuery =
                    "SELECT\n" +
                    "    CAST(NULL AS VARCHAR(1)) AS TABLE_CAT,\n" +
                    "    tc.TABSCHEMA AS TABLE_SCHEM,\n" +
                    "    tc.TABNAME AS TABLE_NAME,\n" +
                    "    kc.COLNAME AS COLUMN_NAME,\n" +
                    "    kc.COLSEQ AS KEY_SEQ,\n" +
                    "    tc.CONSTNAME AS PK_NAME\n" +
                    "FROM SYSCAT.TABCONST tc\n" +
                    "JOIN SYSCAT.KEYCOLUSE kc\n" +
                    "    ON tc.TABSCHEMA = kc.TABSCHEMA\n" +
                    "    AND tc.TABNAME = kc.TABNAME\n" +
                    "    AND tc.CONSTNAME = kc.CONSTNAME\n" +
                    "WHERE tc.TYPE = 'P'\n" +
                    "    AND tc.TABSCHEMA = ?\n" +
                    "ORDER BY tc.TABNAME, tc.CONSTNAME, kc.COLSEQ\n";

            // Initialize maps and counters
            Map<String, List<CachedRow>> keysByTable = new HashMap<>();
            Set<String> processedTables = new HashSet<>();
            int totalRows = 0;

            // Execute the bulk query
            try (PreparedStatement stmt = BulkMetadataSupport.prepareBulkQuery(connection, bulkQuery)) {

                // Set fetch size for performance
                stmt.setFetchSize(database.getFetchSize());

                // Set parameters
                stmt.setString(1, schemaName);

                long startTime = System.nanoTime();
                try (ResultSet rs = stmt.executeQuery()) {
                    long endTime = System.nanoTime();
                    ProLogUtil.printTimingMessage(startTime, endTime, bulkQuery, getClass());

                    // Process results
                    while (rs.next()) {
                        // This counts key-column rows, so a composite primary key on two columns
                        // adds 2.
                        totalRows++;
                        String tblName = rs.getString("TABLE_NAME");
                        logTableProgress(processedTables, tblName, "primary keys");

                        // Create cached row
                        CachedRow cachedRow = createCachedRowFromPkResult(rs, trim(tblName));

                        // Group by table name
                        keysByTable
                                .computeIfAbsent(tableLookupKey(tblName), k -> new ArrayList<>())
                                .add(cachedRow);
                    }
                }
            }

            Scope.getCurrentScope().getLog(getClass())
                    .info("Processed " + totalRows + " primary key rows for " +
                            processedTables.size() + " tables in schema " + schemaName);

            return keysByTable;

        } catch (SQLException e) {
            throw new DatabaseException(LiquibaseErrors.message("LB-DBX-0012", "Error bulk loading DB2 primary key metadata for schema: " + schemaName), e);
        }
    }

    /**
     * Create a CachedRow from a ResultSet row of the bulk view load result.
     */
    private CachedRow createCachedRowFromViewResult(ResultSet rs) throws SQLException {

        Map<String, Object> rowData = new HashMap<>();

        // Copy all standard view metadata columns
        rowData.put("TABLE_CAT", rs.getObject("TABLE_CAT"));
        rowData.put("TABLE_SCHEM", trim(rs.getString("TABLE_SCHEM")));
        rowData.put("TABLE_NAME", trim(rs.getString("TABLE_NAME")));
        rowData.put("TABLE_TYPE", rs.getString("TABLE_TYPE"));
        rowData.put("REMARKS", trim(rs.getString("REMARKS")));

        // Prefix the body with a marker so it is recognised as a full definition
        String body = rs.getString("OBJECT_BODY");
        // The "FULL_DEFINITION: " prefix is added only when a body exists; a null VIEW_DEFINITION
        // stays null rather than becoming the bare marker.
        rowData.put("OBJECT_BODY", body == null ? null : "FULL_DEFINITION: " + body);

        // Create CachedRow
        return new CachedRow(rowData);
    }

    /**
     * Create a CachedRow from a ResultSet row in BULK mode for columns.
     */
    private CachedRow createCachedRowFromColumnResult(ResultSet rs, String tableName) throws SQLException {
        Map<String, Object> rowData = new HashMap<>();

        // Add all JDBC getColumns() standard columns
        rowData.put("TABLE_CAT", rs.getObject("TABLE_CAT"));
        // TABLE_SCHEM is not trimmed here because the bulk query already applies TRIM to
        // TABSCHEMA.
        rowData.put("TABLE_SCHEM", rs.getString("TABLE_SCHEM"));
        // The table name is passed in already trimmed by the caller, so it matches the map key and
        // the other trimmed name fields.
        rowData.put("TABLE_NAME", tableName);
        rowData.put("COLUMN_NAME", trim(rs.getString("COLUMN_NAME")));
        rowData.put("ORDINAL_POSITION", rs.getInt("ORDINAL_POSITION"));
        rowData.put("NULLABLE", rs.getInt("NULLABLE"));
        rowData.put("COLUMN_DEF", trim(rs.getString("COLUMN_DEF")));
        rowData.put("REMARKS", trim(rs.getString("REMARKS")));
        rowData.put("IS_AUTOINCREMENT", rs.getString("IS_AUTOINCREMENT"));
        rowData.put("IS_GENERATEDCOLUMN", rs.getString("IS_GENERATEDCOLUMN"));

        // Map the catalog type (and any user-defined type) to the JDBC type columns
        mapColumnType(rs).putInto(rowData);

        // Create CachedRow
        return new CachedRow(rowData);
    }

    /**
     * Create a CachedRow from a ResultSet row in BULK mode for primary keys.
     */
    private CachedRow createCachedRowFromPkResult(ResultSet rs, String tableName) throws SQLException {
        Map<String, Object> rowData = new HashMap<>();

        // DB2 SYSCAT primary key query columns
        rowData.put("TABLE_CAT", rs.getObject("TABLE_CAT"));
        rowData.put("TABLE_SCHEM", trim(rs.getString("TABLE_SCHEM")));
        rowData.put("TABLE_NAME", tableName);
        rowData.put("COLUMN_NAME", trim(rs.getString("COLUMN_NAME")));
        rowData.put("KEY_SEQ", rs.getObject("KEY_SEQ"));
        rowData.put("PK_NAME", trim(rs.getString("PK_NAME")));

        // Create CachedRow
        return new CachedRow(rowData);
    }

    /**
     * Log table processing progress with standardized message format
     */
    private void logTableProgress(Set<String> processedTables, String tableName, String objectType) {
        // The set is upper-cased with Locale.ROOT so the count is per distinct table regardless of
        // case and stays independent of the default locale. Progress is logged only the first time
        // a table appears, and only when the count is a multiple of the interval.
        if (processedTables.add(tableName.toUpperCase(Locale.ROOT))) {
            int interval = ProLogUtil.getProgressInterval(processedTables.size());
            // The interval comes from the current table count, so logging thins out as more tables
            // are seen.
            if (processedTables.size() % interval == 0) {
                Scope.getCurrentScope().getLog(getClass())
                        .info("Loading " + objectType + " for table " + processedTables.size() + " (" + tableName + ")...");
            }
        }
    }

    /**
     * Resolve the schema name from the Schema object or default.
     */
    private String resolveSchemaName(Database database, Schema schema) {
        // The schema's own name wins; the JDBC schema name and then the default catalog name are
        // only fallbacks. The result is used only to build scratch-data cache keys, while the
        // queries use BulkMetadataSupport.resolveQuerySchemaName.
        String name = schema.getName();
        if (name == null) {
            // Fall back to the JDBC schema name
            name = ((AbstractJdbcDatabase) database).getJdbcSchemaName(schema);
        }
        if (name == null) {
            // Falls back to the catalog name, not the schema name, when both earlier lookups give
            // null. This may still be null, in which case cache keys end in "null".
            name = database.getDefaultCatalogName();
        }
        return name;
    }

    private static String trim(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Columns are keyed with a full trim(), unlike tableLookupKey, so leading and trailing
     * whitespace of any kind is removed. The bulk load and the per-table lookup must both use this
     * function, or cached columns for a table will not be found.
     */
    private static String columnCacheKey(String tableName) {
        return tableName.trim();
    }

    /**
     * Strips only trailing spaces, not tabs or leading blanks, so "ORDERS  " and "ORDERS" share a
     * key but " ORDERS" does not. Index and primary key maps are built and read with this same
     * function; changing it on one side only makes lookups miss.
     */
    private static String tableLookupKey(String tableName) {
        int end = tableName.length();
        while (end > 0 && tableName.charAt(end - 1) == ' ') {
            end--;
        }
        return tableName.substring(0, end);
    }

    private Db2ColumnTypeMapper.JdbcType mapColumnType(ResultSet rs) throws SQLException {
        Db2ColumnTypeMapper.CatalogType column = readCatalogType(rs, "CAT_");
        // UDT_METATYPE is null whenever the DATATYPES join did not match, so it is used as the
        // signal that no user-defined type row exists.
        String metatype = rs.getString("UDT_METATYPE");
        Db2ColumnTypeMapper.UserType userType = metatype == null
                ? null
                : new Db2ColumnTypeMapper.UserType(metatype, readCatalogType(rs, "UDT_"));
        // The column's own type schema decides the mapping, and userType is null when the LEFT
        // OUTER JOIN found no SYSCAT.DATATYPES row, i.e. for built-in SYSIBM types or unmatched
        // types.
        return Db2ColumnTypeMapper.map(rs.getString("CAT_TYPESCHEMA"), column, userType);
    }

    /**
     * Reads the same five catalog fields under a column prefix, so "CAT_" gives the column's own
     * type and "UDT_" the user-defined type's source type. The bulk column query must keep aliases
     * in this prefix-plus-name form.
     */
    private Db2ColumnTypeMapper.CatalogType readCatalogType(ResultSet rs, String prefix) throws SQLException {
        String typeName = rs.getString(prefix + "TYPENAME");
        int length = rs.getInt(prefix + "LENGTH");
        int scale = rs.getInt(prefix + "SCALE");
        int codepage = rs.getInt(prefix + "CODEPAGE");
        int stringUnitsLength = rs.getInt(prefix + "STRINGUNITSLENGTH");
        // wasNull() must be called right after the getInt it refers to; getInt returns 0 for SQL
        // NULL, so this is the only way to tell an absent STRINGUNITSLENGTH from a real zero.
        // Inserting another read between the two lines would break that.
        Integer nullableStringUnitsLength = rs.wasNull() ? null : stringUnitsLength;
        return new Db2ColumnTypeMapper.CatalogType(typeName, length, scale, codepage, nullableStringUnitsLength);
    }

    private boolean isDb2Luw(Database database) {
        return Db2Luw.isDb2Luw(database);
    }

}
