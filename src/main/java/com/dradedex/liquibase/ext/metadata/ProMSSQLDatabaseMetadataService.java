package com.dradedex.liquibase.ext.metadata;

import com.dradedex.liquibase.ext.executor.RowQuery;
import com.dradedex.liquibase.ext.util.StreamingQueryUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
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
import liquibase.database.core.MSSQLDatabase;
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

import org.apache.commons.lang3.StringUtils;

public class ProMSSQLDatabaseMetadataService implements DatabaseMetadataService {

    // Column names used in the cached metadata rows
    private static final String COL_TABLE_CAT = "TABLE_CAT";
    private static final String COL_TABLE_SCHEM = "TABLE_SCHEM";
    private static final String COL_TABLE_NAME = "TABLE_NAME";
    private static final String COL_COLUMN_NAME = "COLUMN_NAME";
    private static final String COL_INDEX_NAME = "INDEX_NAME";
    private static final String COL_NON_UNIQUE = "NON_UNIQUE";
    private static final String COL_INDEX_QUALIFIER = "INDEX_QUALIFIER";
    private static final String COL_ORDINAL_POSITION = "ORDINAL_POSITION";
    private static final String COL_ASC_OR_DESC = "ASC_OR_DESC";
    private static final String COL_CARDINALITY = "CARDINALITY";
    private static final String COL_PAGES = "PAGES";
    private static final String COL_FILTER_CONDITION = "FILTER_CONDITION";
    private static final String COL_IS_INCLUDED_COLUMN = "IS_INCLUDED_COLUMN";
    private static final String COL_PK_NAME = "PK_NAME";
    private static final String COL_KEY_SEQ = "KEY_SEQ";
    private static final String COL_TYPE_NAME = "TYPE_NAME";
    private static final String COL_COLUMN_SIZE = "COLUMN_SIZE";
    private static final String COL_DECIMAL_DIGITS = "DECIMAL_DIGITS";
    private static final String COL_DATA_PRECISION = "DATA_PRECISION";
    private static final String TYPE_NVARCHAR = "nvarchar";
    private static final String TYPE_NCHAR = "nchar";

    @Override
    public int getPriority(Database database) {
        // Without a valid Pro license, the service reports -1 for every database.
        if (!LicenseServiceUtils.isProLicenseValid()) return -1;
        if (database instanceof MSSQLDatabase) {
            // This priority is returned only for MSSQL databases with a valid Pro license.
            return 51;
        }
        return -1;
    }

    @Override
    public boolean supports(Database database) {
        // This must stay consistent with getPriority. Both require an MSSQL database and a valid
        // Pro license.
        return database instanceof MSSQLDatabase
                && LicenseServiceUtils.isProLicenseValid();
    }

    @Override
    public List<CachedRow> getIndexInfo(Database database, Schema schema, String tableName, String indexName, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        // The cast assumes supports() has already gated the call. Any other Database type throws
        // ClassCastException.
        return getIndexInfoWithBulkCaching((MSSQLDatabase) database, schema, tableName, indexName, databaseSnapshot);
    }

    /**
     * Bulk-caching getIndexInfo: loads ALL indexes for the schema in one query,
     * caches the results, and filters for the requested table on subsequent calls.
     *
     * Returns CachedRow objects with standard JDBC column names
     * (TABLE_CAT, TABLE_SCHEM, TABLE_NAME, INDEX_NAME, COLUMN_NAME, etc.)
     */
    private List<CachedRow> getIndexInfoWithBulkCaching(MSSQLDatabase database, Schema schema, String tableName, String indexName, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        // Cache is keyed by resolved schema so that tableName=null (all-tables)
        // and a subsequent tableName=X request within the same schema share the
        // same bulk result when they carry the same schema name.
        String schemaName = schema.getName();
        // A null schema name falls back to the default schema. This makes an all-tables call and a
        // later call for the default schema share one cache entry.
        if (schemaName == null) {
            schemaName = database.getDefaultSchemaName();
        }
        // The cache lives in the snapshot's scratch data under a per-schema key. It is filled once
        // per snapshot, and every later call for the same schema reads it without querying. The
        // key uses the schema name exactly as given, so names differing only by case get separate
        // cache entries.
        String cacheKey = "ProMSSQLIndexes_" + schemaName;

        @SuppressWarnings("unchecked")
        Map<String, List<CachedRow>> cachedIndexes = (Map<String, List<CachedRow>>) databaseSnapshot.getScratchData(cacheKey);

        // Nothing is cached if the load throws, so a later call retries the query.
        if (cachedIndexes == null) {
            Scope.getCurrentScope().getLog(getClass()).info("Loading indexes for schema " + schemaName + "...");
            cachedIndexes = bulkLoadIndexesForSchema(database, schema);
            databaseSnapshot.setScratchData(cacheKey, cachedIndexes);
            Scope.getCurrentScope().getLog(getClass()).info(
                    "Loaded indexes for " + cachedIndexes.size() + " tables/views in schema " + schemaName);
        }

        // Return filtered results
        List<CachedRow> result = new ArrayList<>();
        if (tableName != null) {
            // Specific table was requested — return only that table's indexes
            List<CachedRow> tableIndexes = cachedIndexes.get(tableName.toLowerCase(Locale.ROOT));
            if (tableIndexes != null) {
                for (CachedRow indexRow : tableIndexes) {

                    // The index name filter also ignores case. A null filter returns every index
                    // row of the table.
                    if (indexName != null
                            && !indexName.equalsIgnoreCase(indexRow.getString(COL_INDEX_NAME))) {
                        continue;
                    }
                    result.add(indexRow);
                }
            }
        } else {
            // All tables requested — return the full schema result set
            for (List<CachedRow> tableIndexes : cachedIndexes.values()) {
                for (CachedRow indexRow : tableIndexes) {
                    if (indexName != null
                            && !indexName.equalsIgnoreCase(indexRow.getString(COL_INDEX_NAME))) {
                        continue;
                    }
                    result.add(indexRow);
                }
            }
        }

        return result;
    }

    /**
     * Bulk loads ALL indexes for the specified schema using MSSQL system catalog views.
     * Returns a map of table name → list of CachedRows for that table's indexes.
     *
     * <p>MSSQL System Catalog Views used:
     * <ul>
     *   <li>sys.indexes - index definitions</li>
     *   <li>sys.objects - owning tables and views</li>
     *   <li>sys.index_columns - index column usage</li>
     *   <li>sys.columns - column names</li>
     *   <li>sys.stats - statistics options of the index</li>
     * </ul>
     *
     * <p>Notes:
     * <ul>
     *   <li>ORDINAL_POSITION is the key ordinal of the column within the index</li>
     *   <li>TYPE is 1 for clustered indexes and 3 for all others</li>
     * </ul>
     *
     * @param database MSSQL database connection
     * @param schema Target schema to load indexes for
     * @return Map of table name → list of CachedRows for that table's indexes
     * @throws DatabaseException if bulk load fails
     */
    private Map<String, List<CachedRow>> bulkLoadIndexesForSchema(MSSQLDatabase database, Schema schema) throws DatabaseException {
        // Resolve null schema name - when listing "all tables", schema.getName() is null
        // but we need to query with the default schema for sys.schemas filtering
        String schemaName = BulkMetadataSupport.resolveQuerySchemaName(database, schema);

        try {
            // The cast requires a JDBC-backed connection. Any other connection type fails with
            // ClassCastException before any query runs.
            JdbcConnection connection = (JdbcConnection) database.getConnection();

            // Single comprehensive query for ALL indexes in the schema
            // This replaces N queries (one per table) with 1 query
            String bulkQuery =
                    "SELECT\n" +
                            "    DB_NAME() AS TABLE_CAT,\n" +
                            "    s.name AS TABLE_SCHEM,\n" +
                            "    obj.name AS TABLE_NAME,\n" +
                            "    CASE WHEN i.is_unique = 1 THEN 0 ELSE 1 END AS NON_UNIQUE,\n" +
                            "    NULL AS INDEX_QUALIFIER,\n" +
                            "    i.name AS INDEX_NAME,\n" +
                            // Clustered indexes map to 1, all others to 3
                            "    CASE WHEN i.type = 1 THEN 1 ELSE 3 END AS TYPE,\n" +
                            "    ic.key_ordinal AS ORDINAL_POSITION,\n" +
                            "    c.name AS COLUMN_NAME,\n" +
                            "    CASE WHEN ic.is_descending_key = 1 THEN 'D' ELSE 'A' END AS ASC_OR_DESC,\n" +
                            "    NULL AS CARDINALITY,\n" +
                            "    NULL AS PAGES,\n" +
                            "    i.filter_definition AS FILTER_CONDITION,\n" +
                            // Additional index properties for full snapshot compatibility
                            "    i.is_padded AS IS_PADDED,\n" +
                            "    i.fill_factor AS FILL_FACTOR,\n" +
                            "    i.ignore_dup_key AS IGNORE_DUP_KEY,\n" +
                            "    st.no_recompute AS NO_RECOMPUTE,\n" +
                            "    st.is_incremental AS IS_INCREMENTAL,\n" +
                            "    i.allow_row_locks AS ALLOW_ROW_LOCKS,\n" +
                            "    i.allow_page_locks AS ALLOW_PAGE_LOCKS,\n" +
                            // Column classification for included columns support
                            "    ic.is_included_column AS IS_INCLUDED_COLUMN,\n" +
                            // Internal object type for classification (table vs view)
                            "    RTRIM(obj.type) AS INTERNAL_OBJECT_TYPE\n" +
                            "FROM sys.indexes i\n" +
                            // sys.objects: tables (U) and views (V)
                            "JOIN sys.objects obj ON i.object_id = obj.object_id AND obj.type IN ('U', 'V')\n" +
                            // sys.schemas: Schema filtering
                            "JOIN sys.schemas s ON obj.schema_id = s.schema_id\n" +
                            // sys.index_columns: Core index-column relationship
                            "JOIN sys.index_columns ic ON i.object_id = ic.object_id AND i.index_id = ic.index_id\n" +
                            // sys.columns: Column name retrieval
                            "JOIN sys.columns c ON ic.object_id = c.object_id AND ic.column_id = c.column_id\n" +
                            // sys.stats: Statistics options for the index
                            "LEFT JOIN sys.stats st ON i.object_id = st.object_id AND i.index_id = st.stats_id\n" +
                            // Filter by schema
                            "WHERE s.name = ?\n" +
                            "  AND i.type IN (1, 2)\n" +  // Only normal indexes (1=clustered, 2=nonclustered)
                            "  AND i.name IS NOT NULL\n" +
                            "ORDER BY obj.name, i.name, ic.is_included_column, ic.key_ordinal, ic.index_column_id\n";

            // Rows grouped by lowercase object name
            Map<String, List<CachedRow>> indexesByObject = new HashMap<>();
            Set<String> processedObjects = new HashSet<>();

            int totalRowsProcessed = 0;
            int objectsProcessed = 0;

            // Auto-commit is switched before the statement is prepared, and the finally block
            // restores it even when preparing or executing fails.
            boolean originalAutoCommit = enableAutoCommitForBulkRead(connection);

            try (PreparedStatement stmt = BulkMetadataSupport.prepareBulkQuery(connection, bulkQuery)) {
                // The fetch size comes from the database settings, so rows are pulled in batches
                // while the map is built.
                stmt.setFetchSize(database.getFetchSize());
                stmt.setString(1, schemaName);

                long startTime = System.nanoTime();
                try (ResultSet rs = stmt.executeQuery()) {
                    long endTime = System.nanoTime();
                    ProLogUtil.printTimingMessage(startTime, endTime, bulkQuery, getClass());

                    // Read the result set once and build the cache directly
                    while (rs.next()) {
                        // TABLE_NAME comes from obj.name through an inner join, so it is never
                        // null here and the toLowerCase calls below cannot fail on it.
                        String currentObjectName = rs.getString("TABLE_NAME");
                        totalRowsProcessed++;

                        // Set.add returns true only the first time a lowercased name is seen. Each
                        // object is counted once, however many index rows it has.
                        if (processedObjects.add(currentObjectName.toLowerCase(Locale.ROOT))) {
                            objectsProcessed++;
                            int progressInterval = ProLogUtil.getProgressInterval(processedObjects.size());
                            // The interval comes from the number of distinct objects so far, so
                            // logging frequency drops as the schema gets bigger.
                            if (objectsProcessed % progressInterval == 0) {
                                Scope.getCurrentScope().getLog(getClass()).info(
                                        "Loading indexes for object " + objectsProcessed
                                                + " (" + currentObjectName + ")...");
                            }
                        }

                        CachedRow cachedRow = createCachedRowFromIndexResult(rs);
                        // The map key is the lowercased name while the row keeps the original case
                        // in TABLE_NAME. Two objects whose names differ only by case share one
                        // list.
                        indexesByObject.computeIfAbsent(currentObjectName.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(cachedRow);
                    }
                }
            } finally {
                restoreAutoCommit(connection, originalAutoCommit);
            }

            Scope.getCurrentScope().getLog(getClass()).info(
                    "Processed " + totalRowsProcessed + " index rows for " + objectsProcessed + " tables/views in schema " + schemaName);
            return indexesByObject;

        } catch (SQLException e) {
            // Any SQLException, including one from the auto-commit switch, is wrapped with the
            // schema name and error code LB-DBX-0012.
            throw new DatabaseException(LiquibaseErrors.message("LB-DBX-0012", new Object[]{"Error bulk loading MSSQL index metadata for schema: " + schemaName}), e);
        }
    }

    /**
     * Creates a CachedRow from JDBC ResultSet row.
     * Maps MSSQL system view columns to standard JDBC metadata column names.
     */
    private CachedRow createCachedRowFromIndexResult(ResultSet rs) throws SQLException {
        // Each value is copied by its alias, so every alias read here must appear in the SELECT
        // list. Otherwise the getter throws and the whole bulk load fails.
        Map<String, Object> rowData = new HashMap<>();
        rowData.put(COL_TABLE_CAT, rs.getObject(COL_TABLE_CAT));      // TABLE QUALIFIER
        rowData.put(COL_TABLE_SCHEM, rs.getString(COL_TABLE_SCHEM));
        rowData.put(COL_TABLE_NAME, rs.getString(COL_TABLE_NAME));
        rowData.put(COL_NON_UNIQUE, rs.getObject(COL_NON_UNIQUE));
        rowData.put(COL_INDEX_QUALIFIER, rs.getString(COL_INDEX_QUALIFIER));
        rowData.put(COL_INDEX_NAME, rs.getString(COL_INDEX_NAME));
        rowData.put("TYPE", rs.getObject("TYPE"));
        rowData.put(COL_ORDINAL_POSITION, rs.getObject(COL_ORDINAL_POSITION));
        rowData.put(COL_COLUMN_NAME, rs.getString(COL_COLUMN_NAME));
        rowData.put(COL_ASC_OR_DESC, rs.getString(COL_ASC_OR_DESC));
        rowData.put(COL_CARDINALITY, rs.getObject(COL_CARDINALITY));
        rowData.put(COL_PAGES, rs.getObject(COL_PAGES));
        rowData.put(COL_FILTER_CONDITION, rs.getString(COL_FILTER_CONDITION));
        // Additional index properties for full snapshot compatibility
        rowData.put("IS_PADDED", rs.getObject("IS_PADDED"));
        rowData.put("FILL_FACTOR", rs.getObject("FILL_FACTOR"));
        rowData.put("IGNORE_DUP_KEY", rs.getObject("IGNORE_DUP_KEY"));
        rowData.put("NO_RECOMPUTE", rs.getObject("NO_RECOMPUTE"));
        rowData.put("IS_INCREMENTAL", rs.getObject("IS_INCREMENTAL"));
        rowData.put("ALLOW_ROW_LOCKS", rs.getObject("ALLOW_ROW_LOCKS"));
        rowData.put("ALLOW_PAGE_LOCKS", rs.getObject("ALLOW_PAGE_LOCKS"));
        // Column classification for included columns support
        rowData.put(COL_IS_INCLUDED_COLUMN, rs.getObject(COL_IS_INCLUDED_COLUMN));
        // Internal object type for classification (table vs view)
        rowData.put("INTERNAL_OBJECT_TYPE", rs.getString("INTERNAL_OBJECT_TYPE"));
        return new CachedRow(rowData);
    }

    @Override
    public List<CachedRow> getPrimaryKeys(Database database, Schema schema, String tableName, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        return getPrimaryKeysWithBulkCaching((MSSQLDatabase) database, schema, tableName, databaseSnapshot);
    }

    /**
     * Bulk-caching getPrimaryKeys: loads ALL primary keys for the schema in one query,
     * caches the results, and filters for the requested table on subsequent calls.
     *
     * Returns CachedRow objects with standard JDBC column names:
     * TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, KEY_SEQ, PK_NAME
     *
     * @param database MSSQL database connection
     * @param schema Target schema
     * @param tableName Specific table, or null for all tables
     * @param databaseSnapshot For caching
     * @return List of CachedRows with primary key column information
     */
    private List<CachedRow> getPrimaryKeysWithBulkCaching(MSSQLDatabase database, Schema schema, String tableName, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        // Cache is keyed by resolved schema so that tableName=null (all-tables)
        // and a subsequent tableName=X request within the same schema share the
        // same bulk result when they carry the same schema name.
        String schemaName = schema.getName();
        if (schemaName == null) {
            schemaName = database.getDefaultSchemaName();
        }
        String cacheKey = "ProMSSQLPrimaryKeys_" + schemaName;

        @SuppressWarnings("unchecked")
        Map<String, List<CachedRow>> cachedPrimaryKeys = (Map<String, List<CachedRow>>) databaseSnapshot.getScratchData(cacheKey);

        if (cachedPrimaryKeys == null) {
            Scope.getCurrentScope().getLog(getClass()).info("Loading primary keys for schema " + schemaName + "...");
            cachedPrimaryKeys = bulkLoadPrimaryKeysForSchema(database, schema);
            databaseSnapshot.setScratchData(cacheKey, cachedPrimaryKeys);
            Scope.getCurrentScope().getLog(getClass()).info(
                    "Loaded primary keys for " + cachedPrimaryKeys.size() + " tables in schema " + schemaName);
        }

        // A null table name passes a null key, and rowsForTable is left to decide what the
        // all-tables case returns.
        String tableKey = (tableName != null) ? tableName.toLowerCase(Locale.ROOT) : null;
        return BulkMetadataSupport.rowsForTable(cachedPrimaryKeys, tableKey);
    }

    /**
     * Bulk loads ALL primary keys for the specified schema using a single query.
     * Returns a map of table name → list of CachedRows for that table's primary keys.
     *
     * @param database MSSQL database connection
     * @param schema Target schema to load primary keys for
     * @return Map of table name (lowercase) → list of CachedRows with PK column info
     * @throws DatabaseException if bulk load fails
     */
    private Map<String, List<CachedRow>> bulkLoadPrimaryKeysForSchema(MSSQLDatabase database, Schema schema) throws DatabaseException {
        // Resolve null schema name - when listing "all tables", schema.getName() is null
        String schemaName = BulkMetadataSupport.resolveQuerySchemaName(database, schema);

        try {
            JdbcConnection connection = (JdbcConnection) database.getConnection();

            // Single query for all primary key columns in the schema, excluding included columns
            String bulkQuery =
                    "SELECT\n" +
                            "    DB_NAME() AS TABLE_CAT,\n" +
                            "    s.name AS TABLE_SCHEM,\n" +
                            "    t.name AS TABLE_NAME,\n" +
                            "    c.name AS COLUMN_NAME,\n" +
                            "    ic.key_ordinal AS KEY_SEQ,\n" +
                            "    kc.name AS PK_NAME\n" +
                            "FROM sys.key_constraints kc\n" +
                            "JOIN sys.tables t ON kc.parent_object_id = t.object_id\n" +
                            "JOIN sys.schemas s ON t.schema_id = s.schema_id\n" +
                            "JOIN sys.index_columns ic ON kc.parent_object_id = ic.object_id\n" +
                            "    AND kc.unique_index_id = ic.index_id\n" +
                            "JOIN sys.columns c ON ic.object_id = c.object_id\n" +
                            "    AND ic.column_id = c.column_id\n" +
                            "WHERE kc.type = 'PK'\n" +
                            "  AND s.name = ?\n" +
                            "  AND ic.is_included_column = 0\n" +
                            "ORDER BY t.name, kc.name, ic.key_ordinal\n";

            // Stream result set directly into cache
            Map<String, List<CachedRow>> keysByTable = new HashMap<>();
            Set<String> processedTables = new HashSet<>();
            int totalRowsProcessed = 0;
            int tablesProcessed = 0;

            boolean originalAutoCommit = enableAutoCommitForBulkRead(connection);

            try (PreparedStatement stmt = BulkMetadataSupport.prepareBulkQuery(connection, bulkQuery)) {
                stmt.setFetchSize(database.getFetchSize());
                stmt.setString(1, schemaName);

                long startTime = System.nanoTime();
                try (ResultSet rs = stmt.executeQuery()) {
                    long endTime = System.nanoTime();
                    ProLogUtil.printTimingMessage(startTime, endTime, bulkQuery, getClass());

                    // Process result set directly into cache as CachedRows
                    while (rs.next()) {
                        String currentTableName = rs.getString(COL_TABLE_NAME);
                        totalRowsProcessed++;

                        // Progress logging
                        if (processedTables.add(currentTableName.toLowerCase(Locale.ROOT))) {
                            tablesProcessed++;
                            int progressInterval = ProLogUtil.getProgressInterval(processedTables.size());
                            if (tablesProcessed % progressInterval == 0) {
                                Scope.getCurrentScope().getLog(getClass()).info(
                                        "Loading primary keys for table " + tablesProcessed + " (" + currentTableName + ")...");
                            }
                        }

                        // Create CachedRow from result set data
                        Map<String, Object> rowData = new HashMap<>();
                        rowData.put(COL_TABLE_CAT, rs.getObject(COL_TABLE_CAT));
                        rowData.put(COL_TABLE_SCHEM, rs.getString(COL_TABLE_SCHEM));
                        rowData.put(COL_TABLE_NAME, currentTableName);
                        rowData.put(COL_COLUMN_NAME, rs.getString(COL_COLUMN_NAME));
                        rowData.put(COL_KEY_SEQ, rs.getObject(COL_KEY_SEQ));
                        rowData.put(COL_PK_NAME, rs.getString(COL_PK_NAME));
                        CachedRow cachedRow = new CachedRow(rowData);

                        // Group by table name
                        keysByTable.computeIfAbsent(currentTableName.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(cachedRow);
                    }
                }
            } finally {
                restoreAutoCommit(connection, originalAutoCommit);
            }

            Scope.getCurrentScope().getLog(getClass()).info(
                    "Processed " + totalRowsProcessed + " primary key rows for " + tablesProcessed + " tables in schema " + schemaName);

            return keysByTable;

        } catch (SQLException e) {
            throw new DatabaseException(LiquibaseErrors.message("LB-DBX-0012", new Object[]{"Error bulk loading MSSQL primary key metadata for schema: " + schemaName}), e);
        }
    }

    @Override
    public List<CachedRow> getColumns(Database database, Schema schema, String tableName, String columnName, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        // Liquibase tracking tables are skipped; null is returned for them.
        if (TrackingTableNames.isLiquibaseTable(database, tableName)) {
            return null;
        }
        return getColumnsWithBulkCaching((MSSQLDatabase) database, schema, tableName, columnName, databaseSnapshot);
    }

    /**
     * Bulk-caching getColumns: loads ALL columns for the schema in one query,
     * caches the results, and filters for the requested table on subsequent calls.
     *
     * Returns CachedRow objects with JDBC getColumns() style column names plus extras
     * like REMARKS, IS_COMPUTED and DATA_PRECISION.
     */
    private List<CachedRow> getColumnsWithBulkCaching(MSSQLDatabase database, Schema schema, String tableName, String columnName, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        // Cache is keyed by resolved schema so that tableName=null (all-tables)
        // and a subsequent tableName=X request within the same schema share the
        // same bulk result when they carry the same schema name.
        String schemaName = schema.getName();
        if (schemaName == null) {
            schemaName = database.getDefaultSchemaName();
        }
        String cacheKey = "ProMSSQLColumns_" + schemaName;

        @SuppressWarnings("unchecked")
        Map<String, List<CachedRow>> cachedColumns = (Map<String, List<CachedRow>>) databaseSnapshot.getScratchData(cacheKey);

        if (cachedColumns == null) {
            Scope.getCurrentScope().getLog(getClass()).info("Loading columns for schema " + schemaName + "...");
            cachedColumns = bulkLoadColumnsForSchema(database, schema);
            databaseSnapshot.setScratchData(cacheKey, cachedColumns);
            Scope.getCurrentScope().getLog(getClass()).info(
                    "Loaded columns for " + cachedColumns.size() + " tables in schema " + schemaName);
        }

        // Return filtered results
        List<CachedRow> result = new ArrayList<>();
        // A column request is served from the per-schema cache. An unknown table gives an empty
        // list, and the column name filter ignores case.
        if (tableName != null) {
            List<CachedRow> tableColumns = cachedColumns.get(tableName.toLowerCase(Locale.ROOT));
            if (tableColumns != null) {
                for (CachedRow colRow : tableColumns) {

                    if (columnName != null
                            && !columnName.equalsIgnoreCase(colRow.getString(COL_COLUMN_NAME))) {
                        continue;
                    }
                    result.add(colRow);
                }
            }
        } else {
            for (List<CachedRow> tableColumns : cachedColumns.values()) {
                for (CachedRow colRow : tableColumns) {
                    if (columnName != null
                            && !columnName.equalsIgnoreCase(colRow.getString(COL_COLUMN_NAME))) {
                        continue;
                    }
                    result.add(colRow);
                }
            }
        }

        return result;
    }

    /**
     * Loads the lowercased names of the user-defined data types for the current connection.
     * Columns of these types get no COLUMN_SIZE or DECIMAL_DIGITS in post-processing.
     */
    private Set<String> loadUserDefinedTypes(JdbcConnection connection) throws SQLException {
        // Names are lowercased so that the later membership check can ignore case.
        Set<String> udts = new HashSet<>();
        try (Statement stmt = connection.getUnderlyingConnection().createStatement();
             ResultSet rs = stmt.executeQuery("SELECT name FROM sys.types WHERE is_user_defined = 1")) {
            while (rs.next()) {
                udts.add(rs.getString("name").toLowerCase(Locale.ROOT)); // Normalize to lowercase
            }
        }
        return udts;
    }

    /**
     * Temporarily enables auto-commit on the connection for a large bulk metadata read,
     * returns the previous auto-commit state so {@link #restoreAutoCommit} can restore it later.
     */
    private boolean enableAutoCommitForBulkRead(JdbcConnection connection) throws SQLException {
        Connection rawConn = connection.getUnderlyingConnection();
        boolean originalAutoCommit = rawConn.getAutoCommit();
        // The setter is called only when auto-commit is off, so a connection already in
        // auto-commit mode is not touched.
        if (!originalAutoCommit) {
            rawConn.setAutoCommit(true);
        }
        return originalAutoCommit;
    }

    /**
     * Failures are logged rather than thrown, so a restore error never hides the exception or the
     * result of the read that preceded it.
     */
    private void restoreAutoCommit(JdbcConnection connection, boolean originalAutoCommit) {
        try {
            Connection rawConn = connection.getUnderlyingConnection();
            // The state is compared first so that nothing is changed when it already matches the
            // original.
            if (rawConn.getAutoCommit() != originalAutoCommit) {
                rawConn.setAutoCommit(originalAutoCommit);
                Scope.getCurrentScope().getLog(getClass()).fine("Restored autoCommit to " + originalAutoCommit);
            }
        } catch (SQLException e) {
            Scope.getCurrentScope().getLog(getClass()).warning("Failed to restore autoCommit: " + e.getMessage(), e);
        }
    }

    /**
     * Bulk loads ALL columns for the specified schema using MSSQL system catalogs.
     *
     * <p>MSSQL System Catalog Views used:
     * <ul>
     *   <li>sys.columns - Core column metadata</li>
     *   <li>sys.objects + sys.schemas - Owning tables/views and schema filtering</li>
     *   <li>sys.types - Type name resolution</li>
     *   <li>sys.default_constraints - Default values</li>
     *   <li>sys.extended_properties - Remarks/comments</li>
     * </ul>
     *
     * <p>Key Snapshot Features:
     * <ul>
     *   <li>COLUMN_DEF: Default value definition and constraint name</li>
     *   <li>IS_AUTOINCREMENT: Identity column detection (YES/NO)</li>
     *   <li>IS_COMPUTED: Computed column detection</li>
     *   <li>REMARKS: Column comments from extended properties</li>
     *   <li>TYPE_NAME: Type names, with user-defined types detected in post-processing</li>
     * </ul>
     *
     * @param database MSSQL database connection
     * @param schema Target schema to load columns for
     * @return Map of table name (lowercase) → list of CachedRows with column information
     * @throws DatabaseException if bulk load fails
     */
    private Map<String, List<CachedRow>> bulkLoadColumnsForSchema(MSSQLDatabase database, Schema schema) throws DatabaseException {
        // Resolve null schema name — when listing "all tables", schema.getName() is null
        String schemaName = BulkMetadataSupport.resolveQuerySchemaName(database, schema);

        try {
            JdbcConnection connection = (JdbcConnection) database.getConnection();

            // User-defined types are identified upfront and handled in post-processing.
            Set<String> userDefinedTypes = loadUserDefinedTypes(connection);

            // Remarks are skipped on Azure databases below major version 12
            boolean includeRemarks = !database.isAzureDb() || database.getDatabaseMajorVersion() >= 12;
            // The trailing comma belongs to the fragment, so an empty string leaves the SELECT
            // list well-formed.
            String remarksColumn = includeRemarks
                    ? "CAST(ep.value AS nvarchar(MAX)) AS REMARKS,"
                    : "";
            String remarksJoin = includeRemarks
                    ? "LEFT JOIN sys.extended_properties ep ON ep.class = 1 AND ep.major_id = c.object_id AND ep.minor_id = c.column_id AND ep.name = 'MS_Description'"
                    : "";

            // JDBC data types are mapped by hand from the type name.
            String bulkQuery =
                    "SELECT DB_NAME() AS TABLE_CAT, " +
                            "s.name AS TABLE_SCHEM, " +
                            "o.name AS TABLE_NAME, " +
                            "c.name AS COLUMN_NAME, " +
                            // Internal columns used by snapshot enhancements
                            "c.is_filestream AS IS_FILESTREAM, " +
                            "c.is_rowguidcol AS IS_ROWGUIDCOL, " +
                            "CASE WHEN c.is_identity = 1 THEN 'YES' ELSE 'NO' END AS IS_AUTOINCREMENT, " +
                            remarksColumn +
                            "t.name AS TYPE_NAME, " +
                            // Column defaults
                            "dc.name AS COLUMN_DEF_NAME, " +
                            "dc.definition AS COLUMN_DEF, " +
                            // java.sql.Types value for the type name
                            "CASE t.name " +
                            "WHEN 'bigint' THEN -5 " +
                            "WHEN 'binary' THEN -2 " +
                            "WHEN 'bit' THEN -7 " +
                            "WHEN 'char' THEN 1 " +
                            "WHEN 'date' THEN 91 " +
                            "WHEN 'datetime' THEN 93 " +
                            "WHEN 'datetime2' THEN 93 " +
                            "WHEN 'datetimeoffset' THEN -155 " +
                            "WHEN 'decimal' THEN 3 " +
                            "WHEN 'float' THEN 8 " +
                            "WHEN 'image' THEN -4 " +
                            "WHEN 'int' THEN 4 " +
                            "WHEN 'money' THEN 3 " +
                            "WHEN 'nchar' THEN -15 " +
                            "WHEN 'ntext' THEN -16 " +
                            "WHEN 'numeric' THEN 2 " +
                            "WHEN 'nvarchar' THEN -9 " +
                            "WHEN 'real' THEN 7 " +
                            "WHEN 'smalldatetime' THEN 93 " +
                            "WHEN 'smallint' THEN 5 " +
                            "WHEN 'smallmoney' THEN 3 " +
                            "WHEN 'text' THEN -1 " +
                            "WHEN 'time' THEN 92 " +
                            "WHEN 'timestamp' THEN -2 " +
                            "WHEN 'tinyint' THEN -6 " +
                            "WHEN 'udt' THEN -3 " +
                            "WHEN 'uniqueidentifier' THEN 1 " +
                            "WHEN 'varbinary' THEN -3 " +
                            "WHEN 'varbinary(max)' THEN -3 " +
                            "WHEN 'varchar' THEN 12 " +
                            "WHEN 'varchar(max)' THEN 12 " +
                            "WHEN 'xml' THEN -1 " +
                            "WHEN 'LONGNVARCHAR' THEN 2009 " +
                            "ELSE 1111 END AS DATA_TYPE, " +
                            // Standard JDBC getColumns() returns INTEGER (0/1), not boolean.
                            "CASE WHEN c.is_nullable = 1 THEN 1 ELSE 0 END AS NULLABLE, " +
                            "10 AS NUM_PREC_RADIX, " +
                            "c.column_id AS ORDINAL_POSITION, " +
                            "c.scale AS DECIMAL_DIGITS, " +
                            // Internal columns (used by post-processing for column size adjustments)
                            "c.max_length AS COLUMN_SIZE, " + // max_length: raw bytes for all types
                            "c.precision AS DATA_PRECISION, " + // numeric precision
                            "c.is_computed AS IS_COMPUTED " +
                            "FROM sys.columns c " +
                            "INNER JOIN sys.objects o ON c.object_id = o.object_id " +
                            "INNER JOIN sys.schemas s ON o.schema_id = s.schema_id " +
                            "INNER JOIN sys.types t ON c.user_type_id = t.user_type_id " +
                            remarksJoin + " " +
                            "LEFT JOIN sys.default_constraints dc ON dc.parent_column_id = c.column_id AND dc.parent_object_id = c.object_id " +
                            "WHERE s.name = ? " +
                            "AND o.type IN ('U', 'V') " +
                            "ORDER BY s.name, o.name, c.column_id";

            // Stream results directly into cache as CachedRows
            Map<String, List<CachedRow>> columnsByTable = new HashMap<>();
            int totalRowsProcessed = 0;

            boolean originalAutoCommit = enableAutoCommitForBulkRead(connection);

            try (PreparedStatement stmt = BulkMetadataSupport.prepareBulkQuery(connection, bulkQuery)) {
                stmt.setFetchSize(database.getFetchSize());
                stmt.setString(1, schemaName);

                long startTime = System.nanoTime();
                try (ResultSet rs = stmt.executeQuery()) {
                    long endTime = System.nanoTime();
                    ProLogUtil.printTimingMessage(startTime, endTime, "ProMSSQL bulk column query", getClass());

                    // Get column names once
                    ResultSetMetaData metaData = rs.getMetaData();
                    int colCount = metaData.getColumnCount();
                    // Labels are read once per result set. Row maps are keyed by the SELECT
                    // aliases, which are what later code looks up.
                    String[] colNames = new String[colCount];
                    for (int i = 1; i <= colCount; i++) {
                        colNames[i - 1] = metaData.getColumnLabel(i);
                    }

                    // Stream rows directly into cache as CachedRows
                    while (rs.next()) {
                        // Convert current row to CachedRow
                        java.util.Map<String, Object> rowData = new java.util.HashMap<>();
                        for (int i = 1; i <= colCount; i++) {
                            Object value = rs.getObject(i);

                            // CRITICAL: Trim string values for MSSQL
                            if (value instanceof String) {
                                // Every string value is trimmed, including COLUMN_DEF and REMARKS,
                                // not only names. Leading and trailing whitespace in those values
                                // is therefore dropped too.
                                value = ((String) value).trim();
                            }

                            rowData.put(colNames[i - 1], value);
                        }
                        CachedRow cachedRow = new CachedRow(rowData);

                        // Apply column post-processing (UDTs, nvarchar/nchar halving, precision)
                        // See applyMssqlColumnPostProcessing() for details
                        applyMssqlColumnPostProcessing(cachedRow, userDefinedTypes);

                        String currentTableName = cachedRow.getString("TABLE_NAME");
                        columnsByTable.computeIfAbsent(currentTableName.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(cachedRow);
                        totalRowsProcessed++;

                        // Progress logging
                        int rowInterval = ProLogUtil.getProgressInterval(totalRowsProcessed);
                        // The interval is derived from the running row count, so progress lines
                        // thin out as the load grows.
                        if (totalRowsProcessed % rowInterval == 0) {
                            Scope.getCurrentScope().getLog(getClass()).info(
                                    String.format(Locale.ROOT, "Loading MSSQL columns: %,d rows processed...", totalRowsProcessed));
                        }
                    }
                }
            } finally {
                restoreAutoCommit(connection, originalAutoCommit);
            }

            return  columnsByTable;

        } catch (SQLException e) {
            throw new DatabaseException(LiquibaseErrors.message("LB-DBX-0012", new Object[]{"Error bulk loading MSSQL column metadata for schema: " + schemaName}), e);
        }
    }

    /**
     * Post-process column metadata to fix database-specific quirks.
     * Modifies the CachedRow in-place to adjust COLUMN_SIZE and DECIMAL_DIGITS.
     */
    private void applyMssqlColumnPostProcessing(CachedRow row, Set<String> userDefinedTypes) {
        String typeName = row.getString(COL_TYPE_NAME);

        // User-defined types carry no size or decimal digits
        if (typeName != null && userDefinedTypes.contains(typeName.toLowerCase(Locale.ROOT))) {
            row.set(COL_COLUMN_SIZE, null);
            row.set(COL_DECIMAL_DIGITS, null);
            return;
        }

        // max_length is in bytes; nvarchar/nchar use two bytes per character
        if ((TYPE_NVARCHAR.equals(typeName) || TYPE_NCHAR.equals(typeName))) {
            Integer size = row.getInt(COL_COLUMN_SIZE);
            // A null or non-positive size is left untouched, so the halving never turns -1 into 0.
            if (size != null && size > 0) {
                // Example: nvarchar(50) has a max_length of 100 bytes, so COLUMN_SIZE becomes 50.
                // A max_length of -1 (the MAX form) fails the size > 0 test and is left as -1.
                row.set(COL_COLUMN_SIZE, size / 2);
            }
        }
        // Otherwise use DATA_PRECISION as COLUMN_SIZE when present and > 0
        else if (row.getInt(COL_DATA_PRECISION) != null && row.getInt(COL_DATA_PRECISION) > 0) {
            row.set(COL_COLUMN_SIZE, row.getInt(COL_DATA_PRECISION));
        }
    }

    @Override
    public List<CachedRow> getForeignKeys(Database database, Schema schema, String tableName, String fkName, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        return getForeignKeysWithBulkCaching((MSSQLDatabase) database, schema, tableName, fkName, databaseSnapshot);
    }

    /**
     * Bulk-caching getForeignKeys: loads ALL foreign keys for the schema in one query,
     * caches the results, and filters for the requested table on subsequent calls.
     *
     * Returns CachedRow objects with standard JDBC FK result set columns, including:
     * PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, PKCOLUMN_NAME,
     * FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, FKCOLUMN_NAME,
     * KEY_SEQ, UPDATE_RULE, DELETE_RULE, FK_NAME, PK_NAME, DEFERRABILITY
     *
     * @param database MSSQL database connection
     * @param schema Target schema
     * @param tableName Specific table (FK source table), or null for all tables
     * @param fkName Optional FK name filter
     * @param databaseSnapshot For caching
     * @return List of CachedRows with foreign key information
     */
    private List<CachedRow> getForeignKeysWithBulkCaching(MSSQLDatabase database, Schema schema, String tableName, String fkName, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        // Cache is keyed by resolved schema so that tableName=null (all-tables)
        // and a subsequent tableName=X request within the same schema share the
        // same bulk result when they carry the same schema name.
        String schemaName = schema.getName();
        if (schemaName == null) {
            schemaName = database.getDefaultSchemaName();
        }
        String cacheKey = "ProMSSQLForeignKeys_" + schemaName;

        @SuppressWarnings("unchecked")
        Map<String, List<CachedRow>> cachedFks = (Map<String, List<CachedRow>>) databaseSnapshot.getScratchData(cacheKey);

        if (cachedFks == null) {
            Scope.getCurrentScope().getLog(getClass()).info("Loading foreign keys for schema " + schemaName + "...");
            cachedFks = bulkLoadForeignKeysForSchema(database, schema);
            databaseSnapshot.setScratchData(cacheKey, cachedFks);
            Scope.getCurrentScope().getLog(getClass()).info(
                    "Loaded foreign keys for " + cachedFks.size() + " tables in schema " + schemaName);
        }

        // Return filtered results
        List<CachedRow> result = new ArrayList<>();
        if (tableName != null) {
            // The foreign key cache is keyed by the lowercased referencing (FK) table. A request
            // for a referenced table therefore finds nothing.
            List<CachedRow> tableFks = cachedFks.get(tableName.toLowerCase(Locale.ROOT));
            if (tableFks != null) {
                for (CachedRow fkRow : tableFks) {

                    // The FK name filter ignores case and is applied per column row, so a matching
                    // multi-column key returns all of its rows.
                    if (fkName != null
                            && !fkName.equalsIgnoreCase(fkRow.getString("FK_NAME"))) {
                        continue;
                    }
                    result.add(fkRow);
                }
            }
        } else {
            for (List<CachedRow> tableFks : cachedFks.values()) {
                for (CachedRow fkRow : tableFks) {
                    if (fkName != null
                            && !fkName.equalsIgnoreCase(fkRow.getString("FK_NAME"))) {
                        continue;
                    }
                    result.add(fkRow);
                }
            }
        }

        return result;
    }

    /**
     * Bulk loads ALL foreign keys for the specified schema using MSSQL system catalogs:
     * - sys.foreign_keys (FK definitions)
     * - sys.foreign_key_columns (FK column mappings)
     * - sys.indexes (referenced key index)
     * - sys.objects / sys.schemas (referenced and referencing tables, schema filtering)
     * - sys.columns (column names)
     *
     * <p>Key MSSQL catalog features:
     * <ul>
     *   <li>sys.foreign_keys: Constraint metadata (name, referenced object, actions)</li>
     *   <li>sys.foreign_key_columns: FK-to-PK column mapping with ordinal positions (one row per column pair)</li>
     *   <li>Referential actions: UPDATE_RULE, DELETE_RULE (0=cascade, 1=restrict as in the JDBC spec)</li>
     *   <li>Schema-level filtering: By referencing table's schema (sys.objects/sys.schemas)</li>
     * </ul>
     *
     * <p>Performance design decisions:
     * <ul>
     *   <li>Single query for entire schema (no per-table queries)</li>
     *   <li>Uses a PreparedStatement with the schema as parameter</li>
     *   <li>Results cached and indexed by table name (lowercase)</li>
     * </ul>
     *
     * @param database MSSQL database connection
     * @param schema Target schema to load FKs for
     * @return Map of table name (lowercase) → list of CachedRows with FK information
     * @throws DatabaseException if bulk load fails
     */
    private Map<String, List<CachedRow>> bulkLoadForeignKeysForSchema(MSSQLDatabase database, Schema schema) throws DatabaseException {
        // Resolve null schema name - when listing "all tables", schema.getName() is null
        String schemaName = BulkMetadataSupport.resolveQuerySchemaName(database, schema);

        try {
            JdbcConnection connection = (JdbcConnection) database.getConnection();

            // MSSQL system catalog query - produces a JDBC-standard FK result set
            String bulkQuery =
                    "SELECT\n" +
                    // PK (referenced) table — positions 1-4
                    "    DB_NAME() AS PKTABLE_CAT,\n" +
                    "    s1.name AS PKTABLE_SCHEM,\n" +
                    "    o1.name AS PKTABLE_NAME,\n" +
                    "    c1.name AS PKCOLUMN_NAME,\n" +
                    // FK (referencing) table — positions 5-8
                    "    DB_NAME() AS FKTABLE_CAT,\n" +
                    "    s2.name AS FKTABLE_SCHEM,\n" +
                    "    o2.name AS FKTABLE_NAME,\n" +
                    "    c2.name AS FKCOLUMN_NAME,\n" +
                    // KEY_SEQ — position 9
                    "    ISNULL(k.constraint_column_id, 0) AS KEY_SEQ,\n" +
                    // UPDATE_RULE / DELETE_RULE — positions 10-11
                    // In JDBC spec, 1 means restrict. 0 means cascade.
                    "    CASE f.update_referential_action\n" +
                    "        WHEN 1 THEN 0 ELSE 1 END AS UPDATE_RULE,\n" +
                    "    CASE f.delete_referential_action\n" +
                    "        WHEN 1 THEN 0 ELSE 1 END AS DELETE_RULE,\n" +
                    // FK name and PK index name — positions 12-13
                    "    f.name AS FK_NAME,\n" +
                    "    i.name AS PK_NAME,\n" +
                    // DEFERRABILITY — position 14 (7 = not deferrable)
                    "    7 AS DEFERRABILITY\n" +
                    "FROM sys.foreign_keys f\n" +
                    // Join all FK columns for each constraint
                    "INNER JOIN sys.foreign_key_columns k ON k.constraint_object_id = f.object_id\n" +
                    // Index backing the referenced key
                    "INNER JOIN sys.indexes i ON f.referenced_object_id = i.object_id\n" +
                    "    AND f.key_index_id = i.index_id\n" +
                    // Referenced (PK) table
                    "INNER JOIN sys.objects o1 ON o1.object_id = f.referenced_object_id\n" +
                    "INNER JOIN sys.schemas s1 ON o1.schema_id = s1.schema_id\n" +
                    // Referencing (FK) table
                    "INNER JOIN sys.objects o2 ON o2.object_id = f.parent_object_id\n" +
                    "INNER JOIN sys.schemas s2 ON o2.schema_id = s2.schema_id\n" +
                    // PK column names
                    "INNER JOIN sys.columns c1 ON c1.object_id = f.referenced_object_id\n" +
                    "    AND c1.column_id = k.referenced_column_id\n" +
                    // FK column names
                    "INNER JOIN sys.columns c2 ON c2.object_id = f.parent_object_id\n" +
                    "    AND c2.column_id = k.parent_column_id\n" +
                    // Scope to requested schema
                    "WHERE s2.name = ?\n" +
                    "ORDER BY FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ, FKCOLUMN_NAME\n";

            // Index results by table name (lowercase) for easy filtering
            Map<String, List<CachedRow>> fksByTable = new HashMap<>();
            int totalRowsProcessed = 0;

            boolean originalAutoCommit = enableAutoCommitForBulkRead(connection);

            try (PreparedStatement stmt = BulkMetadataSupport.prepareBulkQuery(connection, bulkQuery)) {
                stmt.setFetchSize(database.getFetchSize());
                stmt.setString(1, schemaName);

                long startTime = System.nanoTime();
                try (ResultSet rs = stmt.executeQuery()) {
                    long endTime = System.nanoTime();
                    ProLogUtil.printTimingMessage(startTime, endTime, "ProMSSQL bulk FK query", getClass());

                    ResultSetMetaData metaData = rs.getMetaData();
                    int colCount = metaData.getColumnCount();
                    String[] colNames = new String[colCount];
                    for (int i = 1; i <= colCount; i++) {
                        colNames[i - 1] = metaData.getColumnLabel(i);
                    }

                    // Index rows by FK table name for later filtering
                    while (rs.next()) {
                        Map<String, Object> rowData = new HashMap<>();
                        for (int i = 1; i <= colCount; i++) {
                            Object value = rs.getObject(i);

                            // MSSQL names may contain trailing spaces - trim them
                            if (value instanceof String) {
                                value = ((String) value).trim();
                            }

                            rowData.put(colNames[i - 1], value);
                        }
                        CachedRow cachedRow = new CachedRow(rowData);

                        // FKTABLE_NAME comes from an inner join on sys.objects, so it is never
                        // null here.
                        String fkTableName = cachedRow.getString("FKTABLE_NAME");

                        fksByTable.computeIfAbsent(fkTableName.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(cachedRow);
                        totalRowsProcessed++;

                        int rowInterval = ProLogUtil.getProgressInterval(totalRowsProcessed);
                        if (totalRowsProcessed % rowInterval == 0) {
                            Scope.getCurrentScope().getLog(getClass()).info(
                                    String.format(Locale.ROOT, "Loading MSSQL foreign keys: %,d rows processed...", totalRowsProcessed));
                        }
                    }
                }
            } finally {
                restoreAutoCommit(connection, originalAutoCommit);
            }

            Scope.getCurrentScope().getLog(getClass()).info(
                    "Processed " + totalRowsProcessed + " FK rows across " + fksByTable.size() + " tables in schema " + schemaName);

            return fksByTable;

        } catch (SQLException e) {
            throw new DatabaseException(LiquibaseErrors.message("LB-DBX-0012", new Object[]{"Error bulk loading MSSQL FK metadata for schema: " + schemaName}), e);
        }
    }


    @Override
    public List<CachedRow> getColumns(String query, Database database) throws DatabaseException {
        List<CachedRow> results = new ArrayList<>();

        try {
            JdbcConnection connection = (JdbcConnection) database.getConnection();
            Connection rawConn = connection.getUnderlyingConnection();

            boolean originalAutoCommit = enableAutoCommitForBulkRead(connection);

            // The query text is run as given on the raw connection, with no parameters bound.
            try (PreparedStatement stmt = rawConn.prepareStatement(query)) {
                stmt.setFetchSize(database.getFetchSize());

                try (ResultSet rs = stmt.executeQuery()) {
                    // Pre-fetch column metadata once
                    ResultSetMetaData metaData = rs.getMetaData();
                    int columnCount = metaData.getColumnCount();
                    String[] columnNames = new String[columnCount];
                    for (int i = 1; i <= columnCount; i++) {
                        columnNames[i - 1] = metaData.getColumnLabel(i);
                    }

                    // Stream through results with progress logging
                    int rowCount = 0;
                    while (rs.next()) {
                        Map<String, Object> rowData = new HashMap<>();
                        for (int i = 1; i <= columnCount; i++) {
                            Object value = rs.getObject(i);

                            // CRITICAL: MSSQL may return names with trailing spaces - trim them
                            if (value instanceof String) {
                                value = ((String) value).trim();
                            }

                            rowData.put(columnNames[i - 1], value);
                        }
                        results.add(new CachedRow(rowData));
                        rowCount++;

                        // Progress logging for large datasets
                        int columnInterval = ProLogUtil.getProgressInterval(null);
                        if (rowCount % columnInterval == 0) {
                            Scope.getCurrentScope().getLog(getClass()).info(
                                String.format("Streaming MSSQL columns: processed %,d rows...", rowCount)
                            );
                        }
                    }

                    // The summary line is logged only for results above 10,000 rows.
                    if (results.size() > 10000) {
                        Scope.getCurrentScope().getLog(getClass()).info(
                            String.format("Successfully streamed %,d MSSQL columns", results.size())
                        );
                    }
                }
            } finally {
                restoreAutoCommit(connection, originalAutoCommit);
            }

            return results;

        } catch (SQLException e) {
            // This path wraps failures in a plain DatabaseException without an error code, unlike
            // the bulk loaders.
            throw new DatabaseException("Error executing MSSQL column query", e);
        }
    }

    @Override
    public List<CachedRow> getNotNullConstraints(Database database, String catalogName, String schemaName, String tableName, boolean bulk) throws DatabaseException {
        // This service never returns not-null constraints. It always returns an empty list,
        // whatever the arguments.
        return Collections.emptyList();
    }

    @Override
    public List<CachedRow> getTables(Database database, String catalog, String schema, String tableName) throws DatabaseException {
        // Callers must not route table listing through this service, because the call always
        // throws.
        throw new UnsupportedOperationException("MSSQL table metadata is handled by standard JDBC DatabaseMetaData.getTables()");
    }

    @Override
    public List<CachedRow> getViews(Database database, String catalogName, String schemaName,
            String viewName, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        return getViewsWithBulkCaching((MSSQLDatabase) database, catalogName, schemaName, viewName, databaseSnapshot);
    }

    /**
     * Bulk-caching getViews: loads ALL views for the schema in one query with view
     * definitions included, caches the results, and filters by view name on subsequent calls.
     *
     * Returns CachedRow objects with JDBC standard column names (TABLE_NAME, TABLE_SCHEM, etc.)
     * plus OBJECT_BODY containing the view definition.
     */
    private List<CachedRow> getViewsWithBulkCaching(MSSQLDatabase database, String catalogName,
            String schemaName, String viewName, DatabaseSnapshot databaseSnapshot) throws DatabaseException {

        String resolvedSchema = (schemaName != null) ? schemaName : database.getDefaultSchemaName();
        // A blank catalog becomes null, so "" and null share one cache entry and both query the
        // current database.
        String resolvedCatalog = StringUtils.trimToNull(catalogName);
        // Unlike the other caches, this key also contains the catalog. Views from different
        // databases with the same schema name are therefore kept apart.
        String cacheKey = "ProMSSQLViews_" + resolvedCatalog + "_" + resolvedSchema;

        @SuppressWarnings("unchecked")
        Map<String, CachedRow> cachedViews = (Map<String, CachedRow>) databaseSnapshot.getScratchData(cacheKey);

        if (cachedViews == null) {
            Scope.getCurrentScope().getLog(getClass()).info("Loading views (with definitions) for schema " + resolvedSchema + "...");
            cachedViews = bulkLoadViewsForSchema(database, resolvedCatalog, resolvedSchema);
            databaseSnapshot.setScratchData(cacheKey, cachedViews);
            Scope.getCurrentScope().getLog(getClass()).info(
                    "Loaded " + cachedViews.size() + " views for schema " + resolvedSchema);
        }

        List<CachedRow> result = new ArrayList<>();
        if (viewName != null) {
            // View lookup is by exact name as returned by the server, so it is case-sensitive,
            // unlike the table-keyed caches.
            CachedRow row = cachedViews.get(viewName);
            if (row != null) {
                result.add(row);
            }
        } else {
            // The map is a LinkedHashMap filled in ORDER BY o.name order, so the all-views result
            // keeps name order.
            result.addAll(cachedViews.values());
        }
        return result;
    }

    /**
     * Bulk loads ALL views for the specified schema with their definitions using a single query.
     * Uses the system views:
     *   - sys.all_objects (object metadata)
     *   - sys.extended_properties (remarks)
     *   - sys.sql_modules (view definitions)
     */
    private Map<String, CachedRow> bulkLoadViewsForSchema(MSSQLDatabase database,
            String catalogName, String schemaName) throws DatabaseException {
        try {
            JdbcConnection connection = (JdbcConnection) database.getConnection();

            // Database-id and name-prefix parameters for a catalog other than the current one
            String dbIdParam = "";
            String databasePrefix = "";
            String tableCatParam = "";
            String permsParam = "";
            if (catalogName != null) {
                // The catalog is inlined into the SQL text rather than bound. It is escaped for
                // string literals, and closing brackets are doubled for the bracketed database
                // prefix.
                String quotedCatalog = database.escapeStringForDatabase(catalogName);
                String bracketedCatalog = catalogName.replace("]", "]]");
                dbIdParam = ", db_id('" + quotedCatalog + "')";
                databasePrefix = "[" + bracketedCatalog + "].";
                // db_name() with no argument names the current database, which is why the empty
                // default works when no catalog is given.
                tableCatParam = "db_id('" + quotedCatalog + "')";
                permsParam = "quotename('" + quotedCatalog + "') + '.' + ";
            }

            // Only views the connected user may SELECT from are returned.
            // The schema name is bound as a parameter.
            String bulkQuery =
                    "SELECT " +
                    "db_name(" + tableCatParam + ") AS TABLE_CAT, " +
                    "convert(sysname,object_schema_name(o.object_id" + dbIdParam + ")) AS TABLE_SCHEM, " +
                    "convert(sysname,o.name) AS TABLE_NAME, " +
                    "'VIEW' AS TABLE_TYPE, " +
                    "CAST(ep.value as varchar(max)) AS REMARKS, " +
                    "sm.definition AS OBJECT_BODY " +
                    "FROM " + databasePrefix + "sys.all_objects o " +
                    "LEFT JOIN " + databasePrefix + "sys.extended_properties ep " +
                    "ON ep.name='MS_Description' AND major_id=o.object_id AND minor_id=0 " +
                    "LEFT JOIN " + databasePrefix + "sys.sql_modules sm " +
                    "ON sm.object_id = o.object_id " +
                    "WHERE o.type IN ('V') " +
                    "AND has_perms_by_name(" + permsParam +
                    "quotename(object_schema_name(o.object_id" + dbIdParam + ")) + '.' + " +
                    "quotename(o.name), 'object', 'select') = 1 " +
                    "AND charindex(substring(o.type,1,1),'V') <> 0 " +
                    "AND object_schema_name(o.object_id" + dbIdParam + ") = ? " +
                    "ORDER BY o.name";

            Map<String, CachedRow> viewsByName = new LinkedHashMap<>();

            Connection rawConn = connection.getUnderlyingConnection();

            boolean originalAutoCommit = enableAutoCommitForBulkRead(connection);

            try (PreparedStatement stmt = rawConn.prepareStatement(bulkQuery)) {
                stmt.setFetchSize(database.getFetchSize());
                stmt.setString(1, schemaName);

                long startTime = System.nanoTime();
                try (ResultSet rs = stmt.executeQuery()) {
                    long endTime = System.nanoTime();
                    ProLogUtil.printTimingMessage(startTime, endTime, bulkQuery, getClass());

                    while (rs.next()) {
                        CachedRow row = createCachedRowFromViewResult(rs);
                        String name = rs.getString("TABLE_NAME");
                        // Rows with a null name are skipped. A duplicate name replaces the earlier
                        // row while keeping its first position.
                        if (name != null) {
                            viewsByName.put(name, row);
                        }
                    }
                }
            } finally {
                restoreAutoCommit(connection, originalAutoCommit);
            }

            return viewsByName;

        } catch (SQLException e) {
            throw new DatabaseException(LiquibaseErrors.message("LB-DBX-0012", new Object[]{
                    "Error bulk loading MSSQL view metadata for schema: " + schemaName}), e);
        }
    }

    /**
     * Creates a CachedRow from JDBC ResultSet for a view row.
     */
    private CachedRow createCachedRowFromViewResult(ResultSet rs) throws SQLException {
        Map<String, Object> rowData = new HashMap<>();
        rowData.put("TABLE_CAT", rs.getString("TABLE_CAT"));
        rowData.put("TABLE_SCHEM", rs.getString("TABLE_SCHEM"));
        rowData.put("TABLE_NAME", rs.getString("TABLE_NAME"));
        rowData.put("TABLE_TYPE", rs.getString("TABLE_TYPE"));
        rowData.put("REMARKS", rs.getString("REMARKS"));
        // Normalize the view definition
        rowData.put("OBJECT_BODY", BulkMetadataSupport.normalizeViewDefinition(rs.getString("OBJECT_BODY")));
        return new CachedRow(rowData);
    }

    /**
     * Executes a parameterized SQL query and returns all rows as a list of column-name to value maps.
     *
     * <p>Rows are streamed via {@link StreamingQueryUtil#streamToResultMap} into the result list.
     *
     * @param rawSql     the SQL query with positional parameters
     * @param parameters the parameter values to substitute (in order)
     * @param database   the database to execute the query against
     * @return the result rows as a list of column-name to value maps
     * @throws DatabaseException if the SQL query fails
     */
    @Override
    public List<Map<String, ?>> executeQuery(String rawSql, List<String> parameters, Database database) throws DatabaseException {
        // Rows are gathered into this list by the callback while the executor holds the result set
        // open. The list is complete only after query returns.
        List<Map<String, ?>> rows = new ArrayList<>();
        RowQuery.query(Scope.getCurrentScope().getSingleton(ExecutorService.class)
                .getExecutor("jdbc", database),
                new RawParameterizedSqlStatement(rawSql, parameters.toArray()), rs -> {
                    try {
                        StreamingQueryUtil.streamToResultMap(rows, rs);
                    } catch (Exception e) {
                        // Checked exceptions are wrapped because the callback cannot throw them.
                        // They surface as a RuntimeException rather than a DatabaseException.
                        throw new RuntimeException("Error processing row in Pro streaming query", e);
                    }
                });
        return rows;
    }
}
