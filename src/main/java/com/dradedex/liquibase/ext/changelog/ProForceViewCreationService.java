/*
 * Decides, for Oracle only and only with a valid Pro license, whether a view should be created
 * with FORCE during changelog generation. A view with columns is always forced. Any other view is
 * forced only when its name is among the INVALID views found in the reference database. That list
 * is queried once per database key and cached, from DBA_OBJECTS or, after a missing-table error,
 * from USER_OBJECTS. Query failures are logged and treated as "no invalid views".
 */
package com.dradedex.liquibase.ext.changelog;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.diff.output.changelog.ForceViewCreationService;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.View;

/**
 * Liquibase license-aware implementation of the ForceViewCreation service for
 * Oracle databases
 */
public class ProForceViewCreationService implements ForceViewCreationService {

    /**
     * Returned for Oracle under a valid license; every other case returns 0.
     */
    private static final int PRIORITY_PRO = 2;
    /**
     * Keyed by databaseKey and also holding empty sets, so an empty or failed lookup is not
     * repeated for that key.
     */
    private final Map<String, Set<String>> invalidViewNamesByDatabase = new HashMap<>();
    /**
     * Flipped to false at most once per instance and never reset, so every later lookup on any
     * database uses USER_OBJECTS.
     */
    private boolean tryDbaObjects = true;
    /**
     * Oracle vendor error code for ORA-00942, table or view does not exist.
     */
    private static final int ORA_TABLE_OR_VIEW_NOT_FOUND = 942;

    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return 0;
        }

        if (database instanceof OracleDatabase) {
            return PRIORITY_PRO;
        }

        return 0;
    }

    @Override
    public boolean shouldForceCreate(View view, Database referenceDatabase, Database comparisonDatabase) {
        // The Oracle check is on the comparison database, while the INVALID-view lookup below runs
        // against the reference database.
        if (!(comparisonDatabase instanceof OracleDatabase)) {
            return false;
        }

        // Always force views with column information, regardless of status
        boolean hasColumns = view.getColumns() != null && !view.getColumns().isEmpty();

        if (hasColumns) {
            return true;
        }

        // For views without columns, only query database if we need to check validation
        // status
        // Query lazily (on-demand) and cache per database to avoid repeated queries
        Set<String> invalid = getInvalidViewNames(referenceDatabase);
        if (invalid != null && view.getName() != null) {
            // Stored names are upper-cased, so a view named emp_v matches the stored EMP_V.
            return invalid.contains(view.getName().toUpperCase());
        }

        // No columns and no invalid views found - don't force creation
        return false;
    }

    /**
     * Synchronized so concurrent callers neither race on the cache nor on the tryDbaObjects flag.
     */
    private synchronized Set<String> getInvalidViewNames(Database database) {
        String dbKey = databaseKey(database);
        Set<String> cached = invalidViewNamesByDatabase.get(dbKey);

        if (cached != null) {
            return cached;
        }

        Set<String> result = new HashSet<>();

        try {
            ExecutorService executorService = Scope.getCurrentScope().getSingleton(ExecutorService.class);
            Executor executor = executorService.getExecutor("jdbc", database);

            List<Map<String, ?>> rows = queryInvalidViews(executor, database);

            for (Map<String, ?> row : rows) {
                String name = (String) row.get("OBJECT_NAME");
                // Uppercase for consistent case-insensitive comparison in shouldForceCreate()
                if (name != null) {
                    // Trimmed and upper-cased to match the upper-cased comparison in
                    // shouldForceCreate.
                    result.add(name.trim().toUpperCase());
                }
            }

            if (!result.isEmpty()) {
                Scope.getCurrentScope().getLog(getClass()).info(
                    "Detected " + result.size()
                    + " INVALID view(s) -- will use FORCE for these during changelog generation"
                );
            }
        } catch (Exception e) {
            // Log and fall back to FORCE only for views with columns
            Scope.getCurrentScope().getLog(getClass()).warning(
                    "Error querying for INVALID views, FORCE will only apply to views with columns: " + e.getMessage());
        }

        // Reached on success and failure alike; after an exception the set is empty, so that
        // database never forces columnless views.
        invalidViewNamesByDatabase.put(dbKey, result);
        return result;
    }

    private String databaseKey(Database database) {
        // Short name and default schema, for example oracle and HR give oracle:HR; connections
        // sharing both share one cache entry.
        return database.getShortName() + ":" + database.getDefaultSchemaName();
    }

    private List<Map<String, ?>> queryInvalidViews(Executor executor, Database database) throws DatabaseException {
        try {
            String objectsView = tryDbaObjects ? "DBA_OBJECTS" : "USER_OBJECTS";
            String sql;
            if (tryDbaObjects) {
                // DBA_OBJECTS spans all schemas, so the owner is bound to the default schema;
                // USER_OBJECTS below already covers only the connected user's objects.
                sql = "SELECT OBJECT_NAME FROM " + objectsView + " WHERE OBJECT_TYPE = 'VIEW' AND STATUS = 'INVALID' AND OWNER = ?";
                return executor.queryForList(new RawParameterizedSqlStatement(sql, database.getDefaultSchemaName()));
            } else {
                sql = "SELECT OBJECT_NAME FROM " + objectsView + " WHERE OBJECT_TYPE = 'VIEW' AND STATUS = 'INVALID'";
                return executor.queryForList(new RawParameterizedSqlStatement(sql));
            }
        } catch (DatabaseException dbe) {
            if (tryDbaObjects && isTableOrViewNotFound(dbe)) {
                Scope.getCurrentScope().getLog(getClass()).warning(
                    "Unable to query DBA_OBJECTS for INVALID views. Switching to USER_OBJECTS"
                );
                tryDbaObjects = false;
                // The flag is already false, so this call takes the USER_OBJECTS branch and cannot
                // recurse again; any error there is rethrown.
                return queryInvalidViews(executor, database);
            }
            throw dbe;
        }
    }

    /**
     * Checks if the DatabaseException is directly caused by an SQLException with
     * ORA-00942: table or view does not exist
     */
    private boolean isTableOrViewNotFound(DatabaseException dbe) {
        Throwable cause = dbe.getCause();
        if (cause instanceof SQLException sqlEx) {
            return sqlEx.getErrorCode() == ORA_TABLE_OR_VIEW_NOT_FOUND;
        }
        return false;
    }
}
