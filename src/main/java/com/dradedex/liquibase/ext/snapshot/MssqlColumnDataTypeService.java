package com.dradedex.liquibase.ext.snapshot;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.jvm.StandardColumnDataTypeService;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.Column;

import org.apache.commons.lang3.StringUtils;

/**
 * Pro {@link liquibase.snapshot.jvm.ColumnDataTypeService} for Microsoft SQL Server that teaches the
 * snapshot to recognize the SQL Server 2025 native {@code JSON} and {@code VECTOR} column types. Other
 * dialects resolve to {@code -1}; on earlier SQL Server versions the version gate leaves the default
 * handling in place.
 */
public class MssqlColumnDataTypeService extends StandardColumnDataTypeService {

    private static final String VECTOR_TYPE = "vector";
    private static final String JSON_TYPE = "json";
    private static final int MSSQL_2025_MAJOR_VERSION = 17;
    private static final int VECTOR_HEADER_BYTES = 8;
    private static final int VECTOR_ELEMENT_BYTES = 4;

    /**
     * Keyed by database then by the qualified table name; values map {@code column name (lowercased)} to its
     * declared {@code vector_dimensions}. Uses the same weak per-database cache pattern as
     * {@link ProColumnDataTypeService} so dimensions are not shared across different databases.
     */
    private final Map<Database, Map<String, Map<String, Integer>>> vectorDimensionCache =
            Collections.synchronizedMap(new WeakHashMap<>());

    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        if (database instanceof MSSQLDatabase) {
            return 10;
        }
        return -1;
    }

    @Override
    public boolean isDataTypeNotModifiable(String typeName, Database database) {
        // A native JSON column is reported as not modifiable, so its type name is kept as it is
        // and not rebuilt with a size.
        if (typeName != null && JSON_TYPE.equalsIgnoreCase(typeName) && supportsNativeJsonAndVector(database)) {
            return true;
        }
        return super.isDataTypeNotModifiable(typeName, database);
    }

    @Override
    public Integer sanitizeColumnSize(String typeName, Integer columnSize, Column column, Database database) {
        // The JSON/VECTOR branch needs the type name to match case-insensitively and the server to
        // pass the 2025 version gate. Otherwise the size goes through untouched, so the same name
        // on an older server keeps the reported size.
        if (typeName != null && VECTOR_TYPE.equalsIgnoreCase(typeName) && supportsNativeJsonAndVector(database)) {
            // The declared dimension from sys.columns wins over any arithmetic on the byte size. A
            // null here means no row was found, the lookup failed, or the column has no relation
            // or name.
            Integer dimension = lookupVectorDimension(column, database);
            if (dimension != null) {
                return dimension;
            }
            // Fall back to deriving the dimension count from the reported byte size: an 8-byte header
            // followed by 4 bytes per element. If the size is missing or no larger than the header,
            // the reported column size is returned unchanged.
            if (columnSize != null && columnSize > VECTOR_HEADER_BYTES) {
                String target = column != null && column.getRelation() != null
                        ? qualifiedTableName(column) : "the vector column";
                Scope.getCurrentScope().getLog(MssqlColumnDataTypeService.class).fine(
                        "No sys.columns.vector_dimensions row for " + target
                                + "; deriving the dimension from the reported storage size instead.");
                // Worked example: a reported size of 4104 bytes gives (4104 - 8) / 4 = 1024
                // dimensions. Integer division drops any remainder that does not fill a whole
                // 4-byte element.
                return (columnSize - VECTOR_HEADER_BYTES) / VECTOR_ELEMENT_BYTES;
            }
            // Reaching this line means a null size or one of 8 or less. Returning it unchanged
            // avoids producing zero or a negative dimension.
            return columnSize;
        }
        return columnSize;
    }

    /**
     * Native {@code json}/{@code vector} columns only arrive with SQL Server 2025 (engine major version 17), so the
     * type-recognition fixes in this service gate on the server version and stand down cleanly on earlier releases.
     */
    protected boolean supportsNativeJsonAndVector(Database database) {
        if (database == null) {
            return false;
        }
        try {
            // Major version 17 is the threshold named in the method comment. Any exception from
            // the version read is treated as an older server.
            return database.getDatabaseMajorVersion() >= MSSQL_2025_MAJOR_VERSION;
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(MssqlColumnDataTypeService.class).fine(
                    "Could not determine the SQL Server version; treating json/vector as ordinary type names and leaving the reported column size unchanged.", e);
            return false;
        }
    }

    private Integer lookupVectorDimension(Column column, Database database) {
        if (column == null || column.getRelation() == null || column.getName() == null || database == null) {
            return null;
        }
        // Column names are lowercased with Locale.ROOT on both the cache side and the lookup side.
        // Without this, a case difference would miss the entry.
        return getVectorDimensions(column, database).get(column.getName().toLowerCase(Locale.ROOT));
    }

    private Map<String, Integer> getVectorDimensions(Column column, Database database) {
        // The per-database map is concurrent, but the get-then-put below is not atomic. Two
        // threads can both query the same table, and the last put wins.
        Map<String, Map<String, Integer>> perConnection =
                vectorDimensionCache.computeIfAbsent(database, db -> new ConcurrentHashMap<>());
        String tableKey = qualifiedTableName(column);
        Map<String, Integer> cached = perConnection.get(tableKey);
        if (cached != null) {
            return cached;
        }
        // A failed query stores an empty map for the table. Later columns of that table then skip
        // the query and fall back to byte-size derivation.
        Map<String, Integer> loaded = loadVectorDimensions(column, database, tableKey);
        perConnection.put(tableKey, loaded);
        return loaded;
    }

    private Map<String, Integer> loadVectorDimensions(Column column, Database database, String tableKey) {
        try {
            return queryVectorDimensions(column, database);
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(MssqlColumnDataTypeService.class).fine(
                    "sys.columns.vector_dimensions lookup failed for " + tableKey
                            + " — falling back to byte-size derivation.", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Runs the {@code sys.columns} vector-dimension query against the relation's containing database and returns a
     * map keyed by lowercased column name.
     */
    protected Map<String, Integer> queryVectorDimensions(Column column, Database database) throws Exception {
        String qualifiedTable = qualifiedTableName(column);
        String catalog = column.getSchema() == null ? null : column.getSchema().getCatalogName();
        String sql = vectorDimensionsSql(catalog);
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class)
                .getExecutor("jdbc", database);
        // The qualified table name is bound as a parameter to OBJECT_ID. It is never concatenated
        // into the SQL text.
        List<Map<String, ?>> rows = executor.queryForList(new RawParameterizedSqlStatement(sql, qualifiedTable));
        Map<String, Integer> dims = new HashMap<>();
        for (Map<String, ?> row : rows) {
            // Both upper- and lowercase keys are tried, because the row's key case depends on the
            // driver and executor.
            Object name = row.get("COLUMN_NAME") != null ? row.get("COLUMN_NAME") : row.get("column_name");
            Object dim = row.get("DIMENSION") != null ? row.get("DIMENSION") : row.get("dimension");
            if (name != null && dim != null) {
                // The dimension is cast to Number, so a non-numeric value throws. That exception
                // is caught by loadVectorDimensions, which then yields an empty map.
                dims.put(String.valueOf(name).toLowerCase(Locale.ROOT), ((Number) dim).intValue());
            }
        }
        return dims;
    }

    static String qualifiedTableName(Column column) {
        String catalog = column.getSchema() == null ? null : column.getSchema().getCatalogName();
        String schema = column.getSchema() == null ? null : column.getSchema().getName();
        String table = column.getRelation().getName();
        StringBuilder qualified = new StringBuilder();
        // When the table's catalog is known, fully qualify the name so the lookup resolves in that database
        // instead of wherever the session currently is. bracketQuote keeps names containing spaces/keywords intact.
        if (StringUtils.isNotEmpty(catalog)) {
            qualified.append(bracketQuote(catalog)).append('.');
            // With a catalog but no schema this produces "[db]..[table]", the empty-schema form
            // that resolves to the default schema.
            qualified.append(StringUtils.isNotEmpty(schema) ? bracketQuote(schema) : "").append('.');
        } else if (StringUtils.isNotEmpty(schema)) {
            qualified.append(bracketQuote(schema)).append('.');
        }
        return qualified.append(bracketQuote(table)).toString();
    }

    static String vectorDimensionsSql(String catalog) {
        // When the vector column's catalog is known, qualify `sys.columns` with it (e.g. `[src].sys.columns`)
        // so the dimension read runs against that database instead of whatever database the session currently uses.
        String catalogPrefix = (catalog == null || catalog.isEmpty()) ? "" : bracketQuote(catalog) + ".";
        // Only rows with vector_dimensions present are returned, so the resulting map holds only
        // vector columns.
        return "SELECT c.name AS column_name, c.vector_dimensions AS dimension "
                + "FROM " + catalogPrefix + "sys.columns c "
                + "WHERE c.object_id = OBJECT_ID(?) AND c.vector_dimensions IS NOT NULL";
    }

    private static String bracketQuote(String identifier) {
        // A closing bracket is doubled so the identifier stays inside the brackets. For example,
        // a]b becomes [a]]b].
        return "[" + identifier.replace("]", "]]") + "]";
    }
}
