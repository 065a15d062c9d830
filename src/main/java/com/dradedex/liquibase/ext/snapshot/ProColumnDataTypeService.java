package com.dradedex.liquibase.ext.snapshot;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.jvm.StandardColumnDataTypeService;
import liquibase.statement.core.RawParameterizedSqlStatement;

/**
 * Extended PostgreSQL column data type service that handles array types and domain types.
 *
 * This service marks array types (names ending with "[]", e.g. varchar[]) and domain
 * types found in pg_type (typtype = 'd') as non-modifiable, so that liquibase keeps the
 * original data type rather than regenerating it.
 *
 * Priority 10 on PostgreSQL (not CockroachDB). Only active with a valid Pro license.
 */
public class ProColumnDataTypeService extends StandardColumnDataTypeService {

    private static final String DOMAIN_TYPES_QUERY =
            "SELECT typname FROM pg_catalog.pg_type " + "WHERE typtype = 'd'";

    /**
     * Cache of domain type names (lowercase) per database connection.
     * Populated lazily on first isDataTypeNotModifiable call per database.
     * WeakHashMap ensures entries are removed when the Database object is GC'd,
     * preventing unbounded growth in long-lived processes.
     */
    private final Map<Database, Set<String>> domainTypesCache = Collections.synchronizedMap(new WeakHashMap<>());

    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        if (database instanceof CockroachDatabase) {
            return -1;
        }
        if (database instanceof PostgresDatabase) {
            return 10;
        }
        return -1;
    }

    /**
     * Override to handle array types and domain types.
     * Returns true for array types, domain types, and other non-modifiable types.
     */
    @Override
    public boolean isDataTypeNotModifiable(String typeName, Database database) {
        if (typeName == null) {
            return false;
        }

        // Call parent implementation first
        if (super.isDataTypeNotModifiable(typeName, database)) {
            return true;
        }

        // Array types are exposed as names ending with []
        // (e.g., varchar[], integer[], text[])
        if (typeName.endsWith("[]")) {
            return true;
        }

        // Domain types: check if the type is a user-defined domain by querying pg_type.
        Set<String> domainTypes = getDomainTypes(database);
        // A schema-qualified type name will not match here, because the cache holds bare
        // lowercased typnames.
        if (domainTypes.contains(typeName.toLowerCase(Locale.ROOT))) {
            return true;
        }

        return false;
    }

    /**
     * Get the set of domain type names (lowercase) for the given database,
     * populating the cache on first call. Queries pg_catalog.pg_type to find
     * all user-defined domain types.
     */
    private Set<String> getDomainTypes(Database database) {
        // Concurrent first calls can each run the query. The map is synchronized, so the last put
        // simply wins.
        Set<String> cached = domainTypesCache.get(database);
        if (cached != null) {
            return cached;
        }

        Set<String> loadedTypes = new HashSet<>();
        try {
            Executor executor = Scope.getCurrentScope()
                    .getSingleton(ExecutorService.class)
                    .getExecutor("jdbc", database);

            List<Map<String, ?>> rows = executor.queryForList(new RawParameterizedSqlStatement(DOMAIN_TYPES_QUERY));
            for (Map<String, ?> row : rows) {
                String name = (String) row.get("TYPNAME");
                if (name != null) {
                    loadedTypes.add(name.toLowerCase(Locale.ROOT));
                }
            }

            Scope.getCurrentScope()
                    .getLog(getClass())
                    .fine("DAT-21860: Loaded " + loadedTypes.size() + " domain types from pg_catalog.pg_type");
        } catch (Exception e) {
            // Best-effort: if the query fails, no domain types are recognized for this database.
            Scope.getCurrentScope()
                    .getLog(getClass())
                    .fine("DAT-21860: Could not query domain types: " + e.getMessage());
        }

        // An empty set is cached even when the query fails, so the query is never retried for that
        // Database object.
        loadedTypes = Collections.unmodifiableSet(loadedTypes);
        domainTypesCache.put(database, loadedTypes);
        return loadedTypes;
    }
}
