package com.dradedex.liquibase.ext.snapshot;

import com.dradedex.liquibase.ext.metadata.TrackingTableNames;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.resource.ResourceAccessor;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.jvm.StandardColumnMetadataService;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;
import liquibase.util.JdbcUtil;

/**
 * Fast column metadata retrieval for MySQL and MariaDB using a bulk INFORMATION_SCHEMA query.
 *
 * Instead of per-table getColumns() calls, this implementation:
 * 1. Bulk-fetches all column metadata for all tables in one INFORMATION_SCHEMA query
 * 2. Derives DATA_TYPE, COLUMN_SIZE, and CHAR_OCTET_LENGTH from INFORMATION_SCHEMA
 * 3. Clamps oversized column lengths to Integer.MAX_VALUE for consistency with JDBC metadata
 * 4. For MariaDB, remaps tinyint(1) boolean columns to BOOLEAN type
 * 5. For MySQL with tinyInt1isBit=true, remaps tinyint(1) columns to BIT type
 * 6. Returns cached rows for each table
 */
public class ProMySQLColumnMetadataService extends StandardColumnMetadataService {

    /**
     * Extra INFORMATION_SCHEMA query for MySQL/MariaDB-specific metadata not covered by
     * the JDBC column query (unsigned, auto_increment, etc.).
     */
    private static final String ENRICHMENT_QUERY =
        "SELECT COLUMN_NAME, COLUMN_TYPE, EXTRA FROM INFORMATION_SCHEMA.COLUMNS " +
        "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?";

    /**
     * Bulk-fetches every column of every table in a schema, with the column labels of
     * DatabaseMetaData.getColumns() plus the raw MySQL COLUMN_TYPE and EXTRA values.
     */
    private static final String BULK_COLUMNS_QUERY =
        "SELECT "
        + "TABLE_CATALOG AS TABLE_CAT, "
        + "TABLE_SCHEMA AS TABLE_SCHEM, "
        + "TABLE_NAME, "
        + "COLUMN_NAME, "
        + "ORDINAL_POSITION, "
        + "COLUMN_DEFAULT AS COLUMN_DEF, "
        + "CASE IS_NULLABLE WHEN 'YES' THEN 1 ELSE 0 END AS NULLABLE, "
        + "CASE "
        + "WHEN DATA_TYPE IN ('tinyint','smallint','mediumint','int','bigint','decimal','float','double') "
        + "          AND COLUMN_TYPE LIKE '%unsigned%' "
        + "     THEN CONCAT(UPPER(DATA_TYPE), ' UNSIGNED') "
        + "     ELSE UPPER(DATA_TYPE) END AS TYPE_NAME, "
        + "CASE DATA_TYPE "
        + "  WHEN 'tinyint' THEN -6 "
        + "  WHEN 'smallint' THEN 5 "
        + "  WHEN 'mediumint' THEN 4 "
        + "  WHEN 'int' THEN 4 "
        + "  WHEN 'bigint' THEN -5 "
        + "  WHEN 'float' THEN 7 "
        + "  WHEN 'double' THEN 8 "
        + "  WHEN 'decimal' THEN 3 "
        + "  WHEN 'date' THEN 91 "
        + "  WHEN 'datetime' THEN 93 "
        + "  WHEN 'timestamp' THEN 93 "
        + "  WHEN 'time' THEN 92 "
        + "  WHEN 'year' THEN 91 "
        + "  WHEN 'char' THEN 1 "
        + "  WHEN 'varchar' THEN 12 "
        + "  WHEN 'tinytext' THEN 12 "
        + "  WHEN 'text' THEN -1 "
        + "  WHEN 'mediumtext' THEN -1 "
        + "  WHEN 'longtext' THEN -1 "
        + "  WHEN 'tinyblob' THEN -3 "
        + "  WHEN 'blob' THEN -4 "
        + "  WHEN 'mediumblob' THEN -4 "
        + "  WHEN 'longblob' THEN -4 "
        + "  WHEN 'binary' THEN -2 "
        + "  WHEN 'varbinary' THEN -3 "
        + "  WHEN 'bit' THEN -7 "
        + "  WHEN 'enum' THEN 12 "
        + "  WHEN 'set' THEN 12 "
        + "  WHEN 'json' THEN -1 "
        + "  ELSE 1111 END AS DATA_TYPE, "
        + "CASE "
        + "  WHEN DATA_TYPE IN ('char','varchar','binary','varbinary') THEN CHARACTER_MAXIMUM_LENGTH "
        + "  WHEN DATA_TYPE IN ('tinytext','text','mediumtext','longtext','tinyblob','blob','mediumblob','longblob') THEN CHARACTER_MAXIMUM_LENGTH "
        + "  WHEN DATA_TYPE = 'mediumint' AND COLUMN_TYPE LIKE '%unsigned%' THEN 8 "
        + "  WHEN DATA_TYPE IN ('tinyint','smallint','mediumint','int','bigint') THEN NUMERIC_PRECISION "
        + "  WHEN DATA_TYPE IN ('decimal','float','double') THEN NUMERIC_PRECISION "
        + "  WHEN DATA_TYPE = 'bit' THEN NUMERIC_PRECISION "
        + "  WHEN DATA_TYPE = 'date' THEN 10 "
        + "  WHEN DATA_TYPE = 'datetime' THEN CASE WHEN COALESCE(DATETIME_PRECISION, 0) > 0 THEN 20 + DATETIME_PRECISION ELSE 19 END "
        + "  WHEN DATA_TYPE = 'timestamp' THEN CASE WHEN COALESCE(DATETIME_PRECISION, 0) > 0 THEN 20 + DATETIME_PRECISION ELSE 19 END "
        + "  WHEN DATA_TYPE = 'time' THEN NULLIF(DATETIME_PRECISION, 0) "
        + "  WHEN DATA_TYPE = 'year' THEN COALESCE(DATETIME_PRECISION, 4) "
        + "  WHEN DATA_TYPE IN ('enum','set') THEN CHARACTER_MAXIMUM_LENGTH "
        + "  WHEN DATA_TYPE = 'vector' THEN CHARACTER_MAXIMUM_LENGTH DIV 4 "
        + "  ELSE NULL END AS COLUMN_SIZE, "
        + "NUMERIC_SCALE AS DECIMAL_DIGITS, "
        + "CHARACTER_OCTET_LENGTH AS CHAR_OCTET_LENGTH, "
        + "CASE IS_NULLABLE WHEN 'YES' THEN 'YES' ELSE 'NO' END AS IS_NULLABLE, "
        + "CASE WHEN EXTRA LIKE '%auto_increment%' THEN 'YES' ELSE 'NO' END AS IS_AUTOINCREMENT, "
        + "CASE WHEN GENERATION_EXPRESSION IS NOT NULL AND GENERATION_EXPRESSION != '' THEN 'YES' ELSE 'NO' END AS IS_GENERATEDCOLUMN, "
        + "10 AS NUM_PREC_RADIX, "
        + "COLUMN_COMMENT AS REMARKS, "
        + "COLUMN_TYPE AS MYSQL_COLUMN_TYPE, "
        + "EXTRA AS MYSQL_EXTRA "
        + "FROM INFORMATION_SCHEMA.COLUMNS "
        + "WHERE TABLE_SCHEMA = ? "
        + "ORDER BY TABLE_NAME, ORDINAL_POSITION";

    /**
     * Matches the leading integer type and its display width in a MySQL column type.
     */
    private static final Pattern INTEGER_DISPLAY_WIDTH =
        Pattern.compile("(tinyint|smallint|mediumint|int|bigint)\\((\\d+)\\)");

    /** Default display widths of zerofill integer types. */
    private static final Map<String, String> DEFAULT_ZEROFILL_DISPLAY_WIDTHS = Map.of(
        "tinyint", "3", "smallint", "5", "mediumint", "8", "int", "10", "bigint", "20");

    private volatile Map<String, List<CachedRow>> columnCache;

    /** The resolved schema that {@code columnCache} was loaded for. */
    private volatile String columnCacheSchema;

    /**
     * CompletableFuture for async prefetch. Allows column fetch threads to wait
     * for the async query instead of waiting for snapshot assembly to finish.
     */
    private volatile CompletableFuture<Void> prefetchFuture;

    /**
     * A dedicated JDBC connection for the async prefetch query, so it does not share the
     * main connection. Closed after the future completes.
     */
    private volatile DatabaseConnection prefetchConnection;

    @Override
    public int getPriority(Database database) {
        // Without a valid Pro license this service declines, and a lower-priority implementation
        // is used.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        if (database instanceof MySQLDatabase) {
            // MariaDBDatabase is also handled here, since applyDriverParity treats it as a
            // MySQLDatabase variant.
            return 10;
        }
        return -1;
    }

    @Override
    public void enrichColumnMetadata(Database database, String schemaName, String tableName,
                                     List<CachedRow> columnRows) {
        // With no rows there is nothing to enrich, so the query is skipped.
        if (columnRows == null || columnRows.isEmpty()) {
            return;
        }

        try {
            List<Map<String, ?>> enrichmentRows = Scope.getCurrentScope().getSingleton(ExecutorService.class)
                .getExecutor("jdbc", database)
                .queryForList(new RawParameterizedSqlStatement(ENRICHMENT_QUERY, schemaName, tableName));

            Map<String, Map<String, String>> enrichmentByColumn = new HashMap<>(enrichmentRows.size());
            for (Map<String, ?> row : enrichmentRows) {
                String columnName = (String) row.get("COLUMN_NAME");
                if (columnName == null) {
                    continue;
                }
                Map<String, String> values = new HashMap<>(2);
                values.put("COLUMN_TYPE", (String) row.get("COLUMN_TYPE"));
                values.put("EXTRA", (String) row.get("EXTRA"));
                // Columns are keyed in lower case so the match below ignores case. If two names
                // differ only by case, the last one wins.
                enrichmentByColumn.put(columnName.toLowerCase(Locale.ROOT), values);
            }

            for (CachedRow columnRow : columnRows) {
                String columnName = columnRow.getString("COLUMN_NAME");
                if (columnName == null) {
                    continue;
                }
                Map<String, String> values = enrichmentByColumn.get(columnName.toLowerCase(Locale.ROOT));
                if (values == null) {
                    continue;
                }

                String columnType = values.get("COLUMN_TYPE");
                // Null COLUMN_TYPE or EXTRA values are not written, so any existing value in the
                // row is kept.
                if (columnType != null) {
                    columnRow.set("MYSQL_COLUMN_TYPE", columnType);
                }

                String extra = values.get("EXTRA");
                if (extra != null) {
                    columnRow.set("MYSQL_EXTRA", extra);
                }
            }
        } catch (Exception e) {
            // Any failure leaves the rows as they were. The exception is logged at fine level and
            // not rethrown.
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "Could not bulk-fetch " + database.getShortName() + " column metadata for "
                            + schemaName + "." + tableName + "; falling back to per-column queries: "
                            + e.getMessage());
        }
    }

    @Override
    public List<CachedRow> fetchColumnMetadata(Database database, String schemaName, String tableName, DatabaseSnapshot snapshot)
            throws DatabaseException {
        // The service instance can outlive a single snapshot, so the column cache and the
        // prefetch-once guards are reset per snapshot.
        ensureFreshForSnapshot(snapshot);

        String resolvedSchema = resolveSchemaName(database, schemaName);

        // If an async prefetch was started, wait for it to complete
        // before checking the cache.
        if (cacheFor(resolvedSchema) == null && prefetchFuture != null) {
            try {
                // A failed prefetch leaves no cache for this schema. Execution then continues to the
                // synchronous bulk fetch on the main connection further down.
                prefetchFuture.join();
            } catch (Exception e) {
                Scope.getCurrentScope().getLog(getClass()).fine("Async column prefetch failed: " + e.getMessage());
            } finally {
                // The prefetch connection is closed once the future is settled, whether or not it
                // succeeded. This happens before the tracking-table early return, so that path
                // does not leave the connection open.
                closePrefetchConnection();
            }
        }

        // A null return means the caller should use the standard per-table query.
        if (TrackingTableNames.isLiquibaseTable(database, tableName)) {
            return null; // Liquibase tracking tables use the standard per-table query.
        }

        // If no prefetch was started for this schema, fall back to a synchronous bulk fetch
        // on the main connection.
        Map<String, List<CachedRow>> cache = cacheFor(resolvedSchema);
        if (cache == null) {
            bulkFetchColumns(database, schemaName);
            cache = cacheFor(resolvedSchema);
        }

        if (cache != null) {
            List<CachedRow> rows = cache.get(tableName);
            // A table absent from a loaded cache gets an empty list, not null, so no per-table
            // fallback is attempted for it.
            return rows != null ? rows : new ArrayList<>();
        }
        // Fallback to per-table query if cache wasn't initialized
        return null;
    }

    /**
     * Discards the column cache and prefetch state left over from a previous snapshot,
     * once per snapshot.
     */
    private void ensureFreshForSnapshot(DatabaseSnapshot snapshot) {
        // Without a snapshot there is nothing to key freshness on, so existing state is kept.
        if (snapshot == null) {
            return;
        }
        // The scratch-data marker is set once per snapshot. Later calls within the same snapshot
        // keep the cache and prefetch state.
        String sentinel = "ProMySQLColumns_snapshotInit";
        if (snapshot.getScratchData(sentinel) != null) {
            return;
        }
        discardCrossSnapshotState();
        snapshot.setScratchData(sentinel, Boolean.TRUE);
    }

    private void discardCrossSnapshotState() {
        // Joining before clearing ensures a still-running prefetch cannot publish a stale cache
        // after columnCache is reset below.
        awaitPrefetchAndCloseConnection();
        prefetchFuture = null;
        columnCache = null;
    }

    /**
     * Waits for a prefetch that was started, ignoring its failure, and closes its connection.
     */
    private void awaitPrefetchAndCloseConnection() {
        if (prefetchFuture != null) {
            try {
                prefetchFuture.join();
            } catch (Exception ignored) {
                // The prefetch worker logs its own failures.
            }
        }
        closePrefetchConnection();
    }

    /**
     * Kicks off an async column prefetch on a separate JDBC connection in a background thread.
     * The CompletableFuture is stored so {@code fetchColumnMetadata()} can wait for it
     * instead of waiting for snapshot assembly to finish.
     */
    public void startAsyncPrefetch(Database database, String schemaName, DatabaseSnapshot snapshot) {
        // Stale state from an earlier snapshot is discarded first, so the guards below only see
        // this snapshot's state.
        ensureFreshForSnapshot(snapshot);
        // Only start one prefetch per schema per snapshot.
        if (snapshot != null) {
            // The guard is keyed by schema name. Each schema gets at most one prefetch attempt per
            // snapshot, whether or not that attempt started.
            String sentinel = "ProMySQLColumns_prefetchStarted_" + schemaName;
            if (snapshot.getScratchData(sentinel) != null) {
                return;
            }
            // Mark the guard before any early return below, so a prefetch that cannot start
            // is not retried.
            snapshot.setScratchData(sentinel, Boolean.TRUE);
        } else if (prefetchFuture != null || columnCache != null) {
            return;
        }

        // Connection arguments come from a command scope stored under "proSnapshotCommandScope".
        // Without it no second connection can be opened.
        CommandScope commandScope = Scope.getCurrentScope().get("proSnapshotCommandScope", CommandScope.class);
        if (commandScope == null) {
            Scope.getCurrentScope().getLog(getClass())
                    .fine("CommandScope not available \u2014 async column prefetch skipped");
            return;
        }

        String resolvedSchema = resolveSchemaName(database, schemaName);
        if (resolvedSchema == null) {
            return;
        }

        try {
            String url = commandScope.getArgumentValue(DbUrlConnectionCommandStep.URL_ARG);
            String username = commandScope.getArgumentValue(DbUrlConnectionCommandStep.USERNAME_ARG);
            String password = commandScope.getArgumentValue(DbUrlConnectionCommandStep.PASSWORD_ARG);
            String driverPropertiesFile = commandScope.getArgumentValue(DbUrlConnectionCommandStep.DRIVER_PROPERTIES_FILE_ARG);
            ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();

            // A prefetch already running for another schema is awaited and its connection
            // closed before a new one is opened.
            awaitPrefetchAndCloseConnection();

            // This is a second, independent connection. It is owned by this service and is closed
            // by closePrefetchConnection, either after the join in fetchColumnMetadata, when
            // discarding state, before the next prefetch, or on failure here.
            prefetchConnection = DatabaseFactory.getInstance().openConnection(url, username, password,
                null, null, driverPropertiesFile, null, resourceAccessor);

            Scope.getCurrentScope().getLog(getClass())
                    .info("Starting async column prefetch for schema " + resolvedSchema);

            // Store the future so fetchColumnMetadata() can wait for it.
            // The prefetch thread only uses the separate JDBC connection and writes to
            // columnCache; it does not touch the snapshot or Executor system.
            prefetchFuture = CompletableFuture.runAsync(() ->
                executeBulkColumnQuery(database, prefetchConnection, resolvedSchema));
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass())
                    .fine("Failed to open parallel connection for column prefetch: " + e.getMessage());
            // If opening the connection or submitting the task fails, no new prefetchFuture is stored.
            // fetchColumnMetadata will then use the synchronous path.
            closePrefetchConnection();
        }
    }

    private String resolveSchemaName(Database database, String schemaName) {
        try {
            CatalogAndSchema catalogAndSchema = new CatalogAndSchema(
                ((AbstractJdbcDatabase) database).getJdbcCatalogName(
                    new Schema(new Catalog(schemaName), schemaName)),
                schemaName
            ).customize(database);
            // The schema is resolved through the catalog name, and that corrected catalog name is
            // what the query binds as TABLE_SCHEMA.
            return database.correctObjectName(catalogAndSchema.getCatalogName(), Catalog.class);
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).fine("Failed to resolve schema name: " + e.getMessage());
            // A null result makes both the async and synchronous paths skip the bulk fetch,
            // leaving the per-table fallback.
            return null;
        }
    }

    private void executeBulkColumnQuery(Database database, DatabaseConnection dbConnection, String resolvedSchema) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Connection rawConn = ((JdbcConnection) dbConnection).getUnderlyingConnection();
            long startTime = System.nanoTime();
            // The query takes a single schema parameter. Its COLUMN_SIZE for datetime/timestamp is
            // 19 with no fractional seconds and 20 plus the precision otherwise, so DATETIME(3)
            // gives 23.
            stmt = rawConn.prepareStatement(BULK_COLUMNS_QUERY);
            stmt.setString(1, resolvedSchema);
            rs = stmt.executeQuery();
            long endTime = System.nanoTime();
            // Nanoseconds are converted to whole milliseconds by truncation, so 2_500_000 ns logs
            // as 2 ms.
            long durationMs = (endTime - startTime) / 1_000_000;
            Scope.getCurrentScope().getLog(getClass())
                    .info("Bulk INFORMATION_SCHEMA.COLUMNS fetch (async) took " + durationMs + " ms");

            ResultSetMetaData rsMeta = rs.getMetaData();
            int colCount = rsMeta.getColumnCount();
            Map<String, List<CachedRow>> cache = new HashMap<>();
            int totalRows = 0;

            while (rs.next()) {
                Map<String, Object> row = new HashMap<>(colCount);
                for (int i = 1; i <= colCount; i++) {
                    // Labels are upper-cased so that lookups like "TABLE_NAME" match regardless of
                    // driver label case. String values are trimmed before caching.
                    String key = rsMeta.getColumnLabel(i).toUpperCase(Locale.US);
                    Object value = rs.getObject(i);
                    if (value instanceof String) {
                        value = ((String) value).trim();
                    }
                    row.put(key, value);
                }
                CachedRow cachedRow = new CachedRow(row);
                String tbl = cachedRow.getString("TABLE_NAME");
                // Rows are grouped by TABLE_NAME exactly as the server returns it. Lookups in
                // fetchColumnMetadata are case-sensitive against these keys.
                cache.computeIfAbsent(tbl, k -> new ArrayList<>()).add(cachedRow);
                totalRows++;
            }

            // Parity adjustments are made on the local map before it is published, so readers
            // never see unadjusted rows.
            applyDriverParity(database, dbConnection, rawConn, cache);

            // Publish the cache together with the schema it was loaded for.
            synchronized (this) {
                columnCacheSchema = resolvedSchema;
                columnCache = cache;
            }

            Scope.getCurrentScope().getLog(getClass())
                    .info("Bulk-fetched " + totalRows + " column rows for schema " + resolvedSchema + " (" + cache.size() + " tables)");
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).fine("Async bulk column fetch failed: " + e.getMessage());
        } finally {
            JdbcUtil.close(rs, stmt);
        }
    }

    /**
     * Adjusts the bulk-fetched rows to match what the JDBC driver reports: clamps lengths,
     * appends ZEROFILL, and remaps tinyint(1) columns for MariaDB, and for MySQL when
     * tinyInt1isBit is on.
     */
    private static void applyDriverParity(Database database, DatabaseConnection dbConnection,
                                          Connection rawConn, Map<String, List<CachedRow>> cache) {
        // The order matters here. appendZerofill relies on TYPE_NAME still ending in " UNSIGNED"
        // as built by the query, so it runs before the tinyint(1) remaps that overwrite TYPE_NAME.
        clampLengthsToIntRange(cache);
        appendZerofill(cache);
        if (database instanceof MariaDBDatabase) {
            remapMariaDbBooleans(cache);
        } else if (database instanceof MySQLDatabase) {
            String url;
            try {
                url = dbConnection.getURL();
            } catch (Exception e) {
                url = null;
                Scope.getCurrentScope().getLog(ProMySQLColumnMetadataService.class)
                        .fine("Could not read the connection URL for the tinyInt1isBit check: "
                                + e.getMessage());
            }
            if (isTinyInt1isBit(rawConn, url)) {
                remapMySQLTinyint1AsBit(cache);
            }
        }
    }

    /**
     * Clamps COLUMN_SIZE and CHAR_OCTET_LENGTH values above {@code Integer.MAX_VALUE} to
     * {@code Integer.MAX_VALUE}, so they are not read back as negative ints.
     */
    static void clampLengthsToIntRange(Map<String, List<CachedRow>> cache) {
        for (List<CachedRow> rows : cache.values()) {
            for (CachedRow row : rows) {
                clampToIntRange(row, "COLUMN_SIZE");
                clampToIntRange(row, "CHAR_OCTET_LENGTH");
            }
        }
    }

    private static void clampToIntRange(CachedRow row, String columnName) {
        // Lengths such as longtext's 4294967295 exceed Integer.MAX_VALUE (2147483647) and would
        // wrap to a negative int when read as int, so they are stored as 2147483647. Values at or
        // below the limit, nulls and non-numbers are left untouched.
        if (row.get(columnName) instanceof Number n && n.longValue() > Integer.MAX_VALUE) {
            row.set(columnName, Integer.MAX_VALUE);
        }
    }

    /**
     * Appends ZEROFILL to unsigned type names whose MySQL column type is a redeployable
     * zerofill type.
     */
    static void appendZerofill(Map<String, List<CachedRow>> cache) {
        for (List<CachedRow> rows : cache.values()) {
            for (CachedRow row : rows) {
                String columnType = row.getString("MYSQL_COLUMN_TYPE");
                String typeName = row.getString("TYPE_NAME");
                if (columnType == null || typeName == null || !typeName.endsWith(" UNSIGNED")
                        || !isRedeployableZerofill(columnType)) {
                    continue;
                }
                row.set("TYPE_NAME", typeName + " ZEROFILL");
            }
        }
    }

    /** True for zerofill column types, except integer types with a non-default display width. */
    static boolean isRedeployableZerofill(String columnType) {
        String lowerColumnType = columnType.toLowerCase(Locale.ROOT);
        if (!lowerColumnType.endsWith(" zerofill")) {
            return false;
        }
        Matcher integerWidth = INTEGER_DISPLAY_WIDTH.matcher(lowerColumnType);
        // lookingAt only matches at the start of the string. Non-integer zerofill types such as
        // "decimal(10,2) unsigned zerofill" skip the width check and count as redeployable.
        if (!integerWidth.lookingAt()) {
            return true;
        }
        // The width must equal the type's default zerofill width. "int(10) unsigned zerofill"
        // gives true, while "int(5) unsigned zerofill" gives false because 5 is not "10".
        return integerWidth.group(2).equals(DEFAULT_ZEROFILL_DISPLAY_WIDTHS.get(integerWidth.group(1)));
    }

    private void bulkFetchColumns(Database database, String schemaName) {
        String resolvedSchema = resolveSchemaName(database, schemaName);
        if (resolvedSchema == null) {
            return;
        }
        executeBulkColumnQuery(database, database.getConnection(), resolvedSchema);
    }

    private synchronized Map<String, List<CachedRow>> cacheFor(String resolvedSchema) {
        if (columnCache != null && resolvedSchema != null && resolvedSchema.equals(columnCacheSchema)) {
            return columnCache;
        }
        return null;
    }

    /**
     * Reclassifies MariaDB tinyint(1) columns as BOOLEAN with no column size.
     */
    static void remapMariaDbBooleans(Map<String, List<CachedRow>> cache) {
        for (List<CachedRow> rows : cache.values()) {
            for (CachedRow row : rows) {
                String columnType = row.getString("MYSQL_COLUMN_TYPE");
                // The column type must equal "tinyint(1)" exactly, ignoring case. "tinyint(1)
                // unsigned" and other widths keep their integer mapping.
                if (columnType != null && "tinyint(1)".equalsIgnoreCase(columnType)) {
                    row.set("TYPE_NAME", "BOOLEAN");
                    row.set("DATA_TYPE", Types.BOOLEAN);
                    // BOOLEAN rows carry no column size, so COLUMN_SIZE is cleared rather than
                    // kept at the tinyint precision.
                    row.set("COLUMN_SIZE", null);
                }
            }
        }
    }

    /**
     * Whether the Connector/J connection maps tinyint(1) columns to BIT.
     *
     * <p>Reads the driver's tinyInt1isBit property through reflection; if that is not available,
     * falls back to the JDBC URL.
     */
    static boolean isTinyInt1isBit(Connection rawConn, String jdbcUrl) {
        if (rawConn != null) {
            try {
                // This is a reflective chain of getPropertySet, then
                // getBooleanProperty("tinyInt1isBit"), then getValue. If any step is missing or
                // throws, including on a non-Connector/J connection, the URL check below is used
                // instead.
                Object propSet = rawConn.getClass().getMethod("getPropertySet").invoke(rawConn);
                Object prop = propSet.getClass().getMethod("getBooleanProperty", String.class)
                        .invoke(propSet, "tinyInt1isBit");
                return (Boolean) prop.getClass().getMethod("getValue").invoke(prop);
            } catch (Exception ignored) {
                // No property accessor on this connection; fall back to the URL.
            }
        }
        // With neither a readable property nor a URL, the remap is applied.
        if (jdbcUrl == null) {
            // URL unknown: assume the driver default.
            return true;
        }
        // The match is a case-insensitive substring check on the whole URL, so
        // "tinyInt1isBit=FALSE" disables the remap. Any URL without that text, including one with
        // no such property at all, keeps the BIT mapping.
        return !jdbcUrl.toLowerCase(Locale.US).contains("tinyint1isbit=false");
    }

    /**
     * Reclassifies MySQL tinyint(1) columns as BIT with width 1, as Connector/J reports them
     * when {@code tinyInt1isBit=true}.
     */
    static void remapMySQLTinyint1AsBit(Map<String, List<CachedRow>> cache) {
        for (List<CachedRow> rows : cache.values()) {
            for (CachedRow row : rows) {
                String columnType = row.getString("MYSQL_COLUMN_TYPE");
                if (columnType != null && "tinyint(1)".equalsIgnoreCase(columnType)) {
                    row.set("TYPE_NAME", "BIT");
                    row.set("DATA_TYPE", Types.BIT);
                    // A BIT remap always reports width 1, regardless of the NUMERIC_PRECISION the
                    // query produced.
                    row.set("COLUMN_SIZE", 1);
                }
            }
        }
    }

    private void closePrefetchConnection() {
        if (prefetchConnection != null) {
            try {
                prefetchConnection.close();
            } catch (Exception e) {
                Scope.getCurrentScope().getLog(getClass()).fine("Error closing prefetch connection: " + e.getMessage());
            }
            // The field is cleared so later calls are no-ops and never close the same connection
            // twice.
            prefetchConnection = null;
        }
    }
}
