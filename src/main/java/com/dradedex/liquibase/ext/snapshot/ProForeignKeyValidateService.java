/*
 * Marks foreign keys that the database holds but does not check, by calling
 * setShouldValidate(false), when a Pro license is valid on PostgreSQL (not CockroachDB), SQL
 * Server or DB2. setValidateStatus picks one path per database type. PostgreSQL uses the
 * CONVALIDATED value from the cached snapshot row when there is one, otherwise a pg_constraint
 * lookup. SQL Server reads is_not_trusted per key. DB2 loads every key's ENFORCED flag for a
 * schema once into a static map shared by all calls, keyed by database instance and schema. No
 * path ever sets validation back to true.
 */
package com.dradedex.liquibase.ext.snapshot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.DB2Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.jvm.ForeignKeyValidateService;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

public class ProForeignKeyValidateService implements ForeignKeyValidateService {
    /**
     * Per database instance and schema, maps "table.constraint" to whether DB2 enforces it;
     * nothing in this class removes entries, so they last as long as the class does.
     */
    private static final Map<DbSchemaCacheKey, Map<String, Boolean>> DB2_ENFORCED_CACHE = new ConcurrentHashMap();
    /**
     * A single lock for all loads, so loads for different schemas run one at a time.
     */
    private static final Object DB2_CACHE_LOAD_LOCK = new Object();

    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        if ((database instanceof PostgresDatabase) && !(database instanceof CockroachDatabase)) {
            return 2;
        }
        if (database instanceof MSSQLDatabase) {
            return 2;
        }
        if (database instanceof DB2Database) {
            return 2;
        }
        return -1;
    }

    @Override
    public void setValidateStatus(Database database, ForeignKey foreignKey, CachedRow cachedRow) throws DatabaseException {
        // Every database other than SQL Server and DB2 takes the PostgreSQL path.
        if (database instanceof MSSQLDatabase) {
            setMssqlValidateStatus(database, foreignKey);
        } else if (database instanceof DB2Database) {
            setDb2ValidateStatus(database, foreignKey);
        } else {
            setPostgresValidateStatus(database, foreignKey, cachedRow);
        }
    }

    private void setPostgresValidateStatus(Database database, ForeignKey foreignKey, CachedRow cachedRow) throws DatabaseException {
        // A Boolean CONVALIDATED in the cached row settles the matter without a query, even when
        // it is true; any other value or a missing row falls back to querying the catalog.
        if (cachedRow != null) {
            Object convalidated = cachedRow.get("CONVALIDATED");
            if (convalidated instanceof Boolean) {
                Boolean validated = (Boolean) convalidated;
                if (!validated.booleanValue()) {
                    foreignKey.setShouldValidate(false);
                }
                return;
            }
        }
        setPostgresValidateStatusFallback(database, foreignKey);
    }

    private void setPostgresValidateStatusFallback(Database database, ForeignKey foreignKey) throws DatabaseException {
        String fkName = foreignKey.getName();
        String schemaName = resolveSchemaName(database, foreignKey);
        // Without a name or a schema the key cannot be looked up, so its validation flag is left
        // unchanged.
        if (fkName == null || schemaName == null) {
            return;
        }
        String sql = "SELECT c.convalidated FROM pg_constraint c JOIN pg_namespace n ON n.oid = c.connamespace WHERE c.contype = 'f' AND c.conname = ? AND n.nspname = ?";
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        List<Map<String, ?>> rows = executor.queryForList(new RawParameterizedSqlStatement(sql, fkName, schemaName));
        if (!rows.isEmpty()) {
            Object convalidated = rows.get(0).get("CONVALIDATED");
            // Only a Boolean false changes the key; true, a non-Boolean value or no matching row
            // leave it as it was.
            if ((convalidated instanceof Boolean) && !((Boolean) convalidated).booleanValue()) {
                foreignKey.setShouldValidate(false);
            }
        }
    }

    private void setMssqlValidateStatus(Database database, ForeignKey foreignKey) throws DatabaseException {
        String fkName = foreignKey.getName();
        String schemaName = resolveSchemaName(database, foreignKey);
        if (fkName == null || schemaName == null) {
            return;
        }
        String sql = "SELECT fk.is_not_trusted FROM sys.foreign_keys fk JOIN sys.schemas s ON s.schema_id = fk.schema_id WHERE fk.name = ? AND s.name = ?";
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        List<Map<String, ?>> rows = executor.queryForList(new RawParameterizedSqlStatement(sql, fkName, schemaName));
        if (!rows.isEmpty()) {
            Object isNotTrusted = rows.get(0).get("IS_NOT_TRUSTED");
            // An untrusted key in SQL Server is one whose existing rows were not checked, so a
            // true value turns validation off.
            if ((isNotTrusted instanceof Boolean) && ((Boolean) isNotTrusted).booleanValue()) {
                foreignKey.setShouldValidate(false);
            }
        }
    }

    private void setDb2ValidateStatus(Database database, ForeignKey foreignKey) throws DatabaseException {
        String fkName = foreignKey.getName();
        String schemaName = resolveSchemaName(database, foreignKey);
        if (fkName == null || schemaName == null) {
            return;
        }
        String tableName = resolveTableName(database, foreignKey);
        if (tableName == null) {
            return;
        }
        // The first key looked up in a schema triggers the load of the whole schema's statuses;
        // later keys are answered from the map.
        Map<String, Boolean> schemaCache = getOrLoadDb2EnforcedCache(database, schemaName);
        String fkCacheKey = db2FkCacheKey(tableName, fkName);
        Boolean enforced = schemaCache.get(fkCacheKey);
        // A key missing from the map, for example one created after the schema was loaded, keeps
        // its current flag.
        if (enforced != null && !enforced.booleanValue()) {
            foreignKey.setShouldValidate(false);
        }
    }

    private Map<String, Boolean> getOrLoadDb2EnforcedCache(Database database, String schemaName) throws DatabaseException {
        // System.identityHashCode gives each Database object its own entries, so two connections
        // to different servers with the same schema name do not share statuses.
        DbSchemaCacheKey key = new DbSchemaCacheKey(System.identityHashCode(database), schemaName);
        Map<String, Boolean> cache = DB2_ENFORCED_CACHE.get(key);
        if (cache != null) {
            return cache;
        }
        // Double-checked: the unlocked read serves the common case, and the second read inside the
        // lock stops two threads from loading the same schema twice.
        synchronized (DB2_CACHE_LOAD_LOCK) {
            cache = DB2_ENFORCED_CACHE.get(key);
            if (cache != null) {
                return cache;
            }
            cache = loadDb2EnforcedStatusesForSchema(database, schemaName);
            DB2_ENFORCED_CACHE.put(key, cache);
            return cache;
        }
    }

    private Map<String, Boolean> loadDb2EnforcedStatusesForSchema(Database database, String schemaName) throws DatabaseException {
        String sql = "SELECT TABNAME, CONSTNAME, ENFORCED FROM SYSCAT.TABCONST WHERE TYPE = 'F' AND TABSCHEMA = ?";
        Scope.getCurrentScope().getLog(getClass()).info("Loading DB2 FK enforced statuses for schema " + schemaName + "...");
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        List<Map<String, ?>> rows = executor.queryForList(new RawParameterizedSqlStatement(sql, schemaName));
        Map<String, Boolean> cache = new HashMap<>(rows.size() * 2);
        for (Map<String, ?> row : rows) {
            Object tableObj = row.get("TABNAME");
            Object constObj = row.get("CONSTNAME");
            Object enforcedObj = row.get("ENFORCED");
            // Rows with a non-String column are skipped; names are trimmed so the keys match the
            // names resolveTableName and resolveSchemaName produce.
            if ((tableObj instanceof String) && (constObj instanceof String) && (enforcedObj instanceof String)) {
                String table = ((String) tableObj).trim();
                String cons = ((String) constObj).trim();
                String enforced = (String) enforcedObj;
                // Only the exact value "Y" counts as enforced; any other ENFORCED value stores
                // false.
                cache.put(db2FkCacheKey(table, cons), Boolean.valueOf("Y".equals(enforced)));
            }
        }
        Scope.getCurrentScope().getLog(getClass()).info("Loaded " + cache.size() + " DB2 FK enforced statuses for schema " + schemaName);
        return cache;
    }

    /**
     * For example table ORDERS and key FK_CUST give "ORDERS.FK_CUST".
     */
    private static String db2FkCacheKey(String tableName, String fkName) {
        return tableName + "." + fkName;
    }

    /**
     * A null schema is rejected at construction; setDb2ValidateStatus returns before building a
     * key when the schema name is null.
     */
    private record DbSchemaCacheKey(int dbIdentity, String schema) {
        DbSchemaCacheKey {
            Objects.requireNonNull(schema, "schema");
        }
    }

    /**
     * Takes the schema of the key's own table, or the database's default schema when that is
     * missing, and passes it through correctObjectName so it matches the casing of the catalog
     * names being queried.
     */
    private String resolveSchemaName(Database database, ForeignKey foreignKey) {
        Schema schema;
        Table fkTable = foreignKey.getForeignKeyTable();
        if (fkTable != null && (schema = fkTable.getSchema()) != null && schema.getName() != null) {
            return database.correctObjectName(schema.getName(), Schema.class);
        }
        return database.correctObjectName(database.getDefaultSchemaName(), Schema.class);
    }

    /**
     * Returns null when the key has no table or the table has no name, which makes the DB2 path
     * leave the key unchanged.
     */
    private String resolveTableName(Database database, ForeignKey foreignKey) {
        Table fkTable = foreignKey.getForeignKeyTable();
        if (fkTable != null && fkTable.getName() != null) {
            return database.correctObjectName(fkTable.getName(), Table.class);
        }
        return null;
    }
}
