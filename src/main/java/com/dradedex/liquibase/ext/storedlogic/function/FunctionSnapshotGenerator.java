/*
 * Builds snapshots of stored functions by branching on the concrete Database type. Postgres and
 * EnterpriseDB work goes to a freshly created Postgres generator, MySQL and Snowflake to their own
 * generators, Oracle and Db2 to bulk loaders here, and everything else to the superclass. addTo
 * finds the functions under a Schema, and performSnapshotAndBuildStoredObject fills in one
 * requested function; getAddToSql and getSnapshotObjectSql supply the SQL for paths that stay in
 * the superclass. Functions from the Oracle and MySQL bulk loaders are flagged as complete, either
 * by registering them with a ProJdbcDatabaseSnapshot or by setting the "liquibaseComplete"
 * attribute. No state is kept between calls.
 */
package com.dradedex.liquibase.ext.storedlogic.function;

import com.dradedex.liquibase.ext.util.ProLogUtil;
import com.dradedex.liquibase.ext.executor.RowQuery;
import com.dradedex.liquibase.ext.snapshot.ProJdbcDatabaseSnapshot;
import com.dradedex.liquibase.ext.storedlogic.AbstractStoredDatabaseLogicSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.MySQLStoredLogicBulkLoader;
import com.dradedex.liquibase.ext.storedlogic.function.mysql.MySQLFunctionSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.postgres.EDBPostgresFunctionSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.postgres.PostgresFunctionSnapshotGenerator;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import com.dradedex.liquibase.ext.database.core.PostgresSnapshotSupport;
import liquibase.database.core.CockroachDatabase;
import liquibase.database.core.DB2Database;
import liquibase.database.core.Db2zDatabase;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.core.SnowflakeDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public class FunctionSnapshotGenerator extends AbstractStoredDatabaseLogicSnapshotGenerator {

    /**
     * Declares Function as the type this generator produces and Schema as the container whose
     * addTo call discovers functions.
     */
    public FunctionSnapshotGenerator() {
        super(Function.class, new Class[]{ Schema.class });
    }

    @Override
    protected String getObjectType(Database database) {
        return "FUNCTION";
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Only the listed databases get the superclass priority, and Postgres only when
        // PostgresSnapshotSupport reports stored-logic support; every other database gets
        // PRIORITY_NONE, so another generator handles it.
        if (database instanceof OracleDatabase ||
            database instanceof MySQLDatabase
            || database instanceof MSSQLDatabase
            || database instanceof DB2Database || database instanceof Db2zDatabase
            || database instanceof SnowflakeDatabase
            || ((database instanceof PostgresDatabase) && PostgresSnapshotSupport.supportsStoredLogicSnapshot((PostgresDatabase) database))) {
            return super.getPriority(objectType, database);
        }

        return PRIORITY_NONE;
    }

    @Override
    protected StoredDatabaseLogic<Function> createReturnObject() {
        return new Function();
    }

    @Override
    protected String getAddToSql(Schema schema, Database database) throws DatabaseException {
        // Cockroach is excluded here, so it falls through to the superclass query. The Db2 and
        // Db2z queries place the schema's catalog name inside a quoted literal.
        if (database instanceof PostgresDatabase && !(database instanceof CockroachDatabase)) {
            return getPostgresFunctionGenerator(database).getAddToSql(schema, database);
        } else if (database instanceof DB2Database) {
            // Skips functions defined by SYSIBM and functions without a body, which matches the
            // filter in loadAllDb2Functions.
            return "SELECT FUNCNAME AS OBJECT_NAME FROM SYSCAT.FUNCTIONS where FUNCSCHEMA='" +
                schema.getCatalogName() +
                "' AND definer not in ('SYSIBM') AND body is not null";
        } else if (database instanceof Db2zDatabase) {
            return "SELECT NAME AS OBJECT_NAME FROM SYSIBM.SYSROUTINES where SCHEMA='" + schema.getCatalogName() + "' AND ROUTINETYPE = 'F' ";
        } else if (database instanceof SnowflakeDatabase) {
            // The catalog name is upper-cased, and ARGUMENT_SIGNATURE is returned as OBJECT_ARG so
            // that overloaded functions with the same name come back as separate rows.
            return "SELECT FUNCTION_NAME AS OBJECT_NAME, ARGUMENT_SIGNATURE as OBJECT_ARG FROM information_schema.functions where FUNCTION_CATALOG='"
                + schema.getCatalogName().toUpperCase() + "'";
        } else {
            return super.getAddToSql(schema, database);
        }
    }

    /**
     * Returns the EnterpriseDB variant for EnterpriseDBDatabase and the plain Postgres generator
     * otherwise, creating a new instance on every call; any non-Postgres database raises
     * AssertionError.
     */
    private PostgresFunctionSnapshotGenerator getPostgresFunctionGenerator(Database database) {
        if (!(database instanceof PostgresDatabase)) {
            throw new AssertionError("Wrong caller of this method. For Postgres only");
        }
        PostgresFunctionSnapshotGenerator result;
        if (database instanceof EnterpriseDBDatabase) {
            result = new EDBPostgresFunctionSnapshotGenerator();
        } else {
            result = new PostgresFunctionSnapshotGenerator();
        }
        return result;
    }


    @Override
    protected String getSnapshotObjectSql(StoredDatabaseLogic<?> example, Database database) throws DatabaseException {
        if (database instanceof PostgresDatabase) {
            return getPostgresFunctionGenerator(database).getSnapshotObjectSql(example, database);
        } else if (database instanceof OracleDatabase) {
            // Both names pass through correctObjectName, so they match the case the Oracle
            // dictionary views store them in.
            String objectName = database.correctObjectName(example.getName(), StoredDatabaseLogic.class);
            String ownerName = database.correctObjectName(example.getSchema().getCatalogName(), Catalog.class);
            return "select OBJECT_NAME, STATUS, TEXT AS OBJECT_BODY from (" +
                    "  select OBJECT_NAME, STATUS, null as TEXT, 0 as LINE " +
                    "  from ALL_OBJECTS " +
                    "  where object_type='FUNCTION' " +
                    "  and object_name='" + objectName + "' " +
                    "  and owner='" + ownerName + "' " +
                    "  UNION ALL " +
                    "  select NAME as OBJECT_NAME, 'VALID' as STATUS, TEXT, LINE " +
                    "  from ALL_SOURCE " +
                    "  where type='FUNCTION' " +
                    "  and name='" + objectName + "' " +
                    "  and owner='" + ownerName + "' " +
                    ") order by LINE";
        } else if (database instanceof DB2Database) {
            // Returns at most the rows for one schema and name, with STATUS hard-coded to 'VALID'
            // because validity is not read from the catalog.
            return "select FUNCSCHEMA AS OBJECT_SCHEMA, FUNCNAME AS OBJECT_NAME, BODY AS OBJECT_BODY, CREATE_TIME as CREATED, 'VALID' as STATUS " +
                "FROM SYSCAT.FUNCTIONS where FUNCSCHEMA='" +
                example.getSchema().getCatalogName() +
                "' AND FUNCNAME='" + example.getName() + "' ";
        } else if (database instanceof Db2zDatabase) {

            return "SELECT SCHEMA AS OBJECT_SCHEMA, NAME AS OBJECT_NAME, TEXT AS OBJECT_BODY, CREATEDTS as CREATED, 'VALID' as STATUS FROM SYSIBM.SYSROUTINES where " +
                "SCHEMA='" + example.getSchema().getCatalogName() + "' " +
                "AND ROUTINETYPE = 'F' " +
                "AND NAME='" + example.getName() + "' ";
        } else if (database instanceof MySQLDatabase) {
            // SHOW CREATE FUNCTION takes the escaped form catalog.function and returns the full
            // definition.
            return "SHOW CREATE FUNCTION " + database.escapeObjectName(example.getSchema().getCatalogName(), Catalog.class) + "." +
                database.escapeObjectName(example.getName(), Function.class);
        } else {
            return super.getSnapshotObjectSql(example, database);
        }
    }

    @Override
    protected StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database, StoredDatabaseLogic<?> storedDatabaseLogicExample) throws DatabaseException {
        // This check has no Cockroach exclusion, unlike getAddToSql and addTo, so Cockroach
        // databases also reach the Postgres generator here.
        if (database instanceof PostgresDatabase) {
            return getPostgresFunctionGenerator(database).performSnapshotAndBuildStoredObject(database, storedDatabaseLogicExample);
        }
        else if (database instanceof MySQLDatabase)
        {
            return new MySQLFunctionSnapshotGenerator().performSnapshotAndBuildStoredObject(database, storedDatabaseLogicExample);
        }
        else if (database instanceof SnowflakeDatabase)
        {
            return new SnowflakeFunctionSnapshotGenerator().performSnapshotAndBuildStoredObject(database, storedDatabaseLogicExample);
        }
        else if (database instanceof OracleDatabase)
        {
            // For Oracle: load all functions of the schema and pick the requested one
            return performOracleBulkSnapshot(database, storedDatabaseLogicExample);
        }
        else return super.performSnapshotAndBuildStoredObject(database, storedDatabaseLogicExample);
    }

    @Override
    protected void addTo(DatabaseObject databaseObject, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        Database database = databaseSnapshot.getDatabase();
        // Oracle and MySQL attach every function with its body already loaded. The completion flag
        // lets the snapshot skip the per-function performSnapshotAndBuildStoredObject call.
        if (database instanceof PostgresDatabase && !(database instanceof CockroachDatabase) ) {
            getPostgresFunctionGenerator(database).addTo(databaseObject, databaseSnapshot);
        } else if (database instanceof SnowflakeDatabase) {
            new SnowflakeFunctionSnapshotGenerator().addTo(databaseObject, databaseSnapshot);
        } else if (database instanceof OracleDatabase) {
            Schema schema = (Schema) databaseObject;
            Map<String, Function> functions = loadAllOracleFunctions(database, schema);
            for (Function function : functions.values()) {
                // Mark as already fully loaded
                if (databaseSnapshot instanceof ProJdbcDatabaseSnapshot) {
                    ((ProJdbcDatabaseSnapshot) databaseSnapshot).registerPreResolved(function);
                } else {
                    function.setAttribute("liquibaseComplete", true);
                }
                // The flag is set before the function is added to the schema, so the object is
                // already complete when the schema holds it.
                schema.addDatabaseObject(function);
            }
        } else if (database instanceof MySQLDatabase) {
            Schema schema = (Schema) databaseObject;
            // Body loading and the query for this path are handled by MySQLStoredLogicBulkLoader.
            Map<String, Function> functions = MySQLStoredLogicBulkLoader.getInstance().bulkLoadFunctions(database, schema);
            for (Function function : functions.values()) {
                // Mark as already fully loaded
                if (databaseSnapshot instanceof ProJdbcDatabaseSnapshot) {
                    ((ProJdbcDatabaseSnapshot) databaseSnapshot).registerPreResolved(function);
                } else {
                    function.setAttribute("liquibaseComplete", true);
                }
                schema.addDatabaseObject(function);
            }
        } else if (database instanceof DB2Database) {
            // Bulk load functions from SYSCAT.FUNCTIONS in one query
            loadAllDb2Functions((Schema) databaseObject, databaseSnapshot);
        }
        else {
            super.addTo(databaseObject, databaseSnapshot);
        }
    }

    /**
     * Bulk-loads all user-defined Db2 functions for the given schema in one query.
     * The function body is read directly from SYSCAT.FUNCTIONS.
     */
    private void loadAllDb2Functions(Schema schema, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        Database database = databaseSnapshot.getDatabase();
        // Gets the "jdbc" executor for this database from the current Scope; RowQuery streams each
        // result row into the callback below.
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

        String schemaName = schema.getCatalogName();
        // FUNCSCHEMA is a bind parameter here, unlike the string-built queries in getAddToSql.
        String sql = "SELECT FUNCSCHEMA AS OBJECT_SCHEMA, FUNCNAME AS OBJECT_NAME, " +
                "BODY AS OBJECT_BODY, CREATE_TIME AS CREATED, 'VALID' AS STATUS " +
                "FROM SYSCAT.FUNCTIONS WHERE FUNCSCHEMA=? " +
                "AND DEFINER NOT IN ('SYSIBM') AND BODY IS NOT NULL";

        long startTime = System.currentTimeMillis();
        // A one-element array is used because a local variable changed inside the lambda must be
        // effectively final.
        final int[] count = {0};
        RowQuery.query(executor, new RawParameterizedSqlStatement(sql, schemaName), rs -> {
            try {
                count[0]++;
                String functionName = rs.getString("OBJECT_NAME");
                String body = rs.getString("OBJECT_BODY");

                Function function = new Function();
                function.setName(functionName);
                function.setSchema(schema);
                // trimToEmpty turns a null or blank body into "" and strips outer whitespace.
                function.setBody(StringUtils.trimToEmpty(body));
                function.setValid(true);
                // The attribute is set directly, even when the snapshot is a
                // ProJdbcDatabaseSnapshot, unlike the Oracle and MySQL paths in addTo.
                function.setAttribute("liquibaseComplete", true);

                // System objects are dropped, but they were already counted, so the logged count
                // includes them.
                if (!database.isSystemObject(function)) {
                    schema.addDatabaseObject(function);
                }
            } catch (SQLException e) {
                // The row callback cannot throw the checked SQLException, so it is wrapped in an
                // unchecked exception that ends the query.
                throw new RuntimeException("Error processing DB2 function row", e);
            }
        });

        long elapsed = System.currentTimeMillis() - startTime;
        Scope.getCurrentScope().getLog(getClass())
                .info(String.format("DB2 bulk function load: %d functions for schema %s in %.2f sec",
                        count[0], schemaName, elapsed / 1000.0));
    }

    /**
     * Get stored logic snapshot for Oracle database.
     * Loads all functions of the schema from ALL_SOURCE and ALL_OBJECTS
     * and returns the requested one.
     *
     * @param database The database
     * @param example The example object containing the function name and schema
     * @return The function with its body built from source lines, or null if not found.
     * @throws DatabaseException If an error occurs during the snapshot process
     */

    private StoredDatabaseLogic performOracleBulkSnapshot(Database database, StoredDatabaseLogic<?> example)  throws DatabaseException {
        String schemaName = example.getSchema().getCatalogName();
        String functionName = example.getName();

        Scope.getCurrentScope().getLog(getClass())
                .fine("Oracle function snapshot for: " + schemaName + "." + functionName);

        Map<String, Function> functions = loadAllOracleFunctions(database, example.getSchema());
        // The lookup is an exact key match against names as the dictionary returned them, so the
        // example's name must already be in the same case; otherwise the method returns null.
        Function requestedFunction = functions.get(functionName);

        if (requestedFunction != null) {
            Scope.getCurrentScope().getLog(getClass()).fine("Returning function: " + schemaName + "." + functionName);
            return requestedFunction;
        } else {
            Scope.getCurrentScope().getLog(getClass()).warning("Function not found: " + schemaName + "." + functionName);
            return null;
        }
    }

    /**
     * Loads all functions for the specified Oracle schema using two
     * bulk queries. It reconstructs the complete CREATE OR REPLACE FUNCTION source from ALL_SOURCE
     * and combines it with validity information from ALL_OBJECTS.
     *
     * @param database The Oracle database connection to query.
     * @param schema The schema from which to load functions.
     * @return Map of function names to Function objects with complete source.
     * @throws DatabaseException If an error occurs during database access.
     */
    private Map<String, Function> loadAllOracleFunctions(Database database, Schema schema) throws DatabaseException {
        long startTime = System.currentTimeMillis();
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        Map<String, Function> functions = new HashMap<>();
        String schemaName = schema.getCatalogName();
        // The corrected name is what gets bound as OWNER in both queries; the uncorrected name
        // only appears in log messages.
        String correctedSchemaName = database.correctObjectName(schemaName, Catalog.class);

        // Build source query
        String sourceQuery = "select NAME as OBJECT_NAME, TEXT as OBJECT_BODY, LINE " +
                "from ALL_SOURCE " +
                "where TYPE='FUNCTION' " +
                "and OWNER=? " +
                "order by NAME, LINE";

        // One-element arrays hold state that changes across callbacks. The query's ORDER BY NAME,
        // LINE is what makes grouping work: when the name changes, every line of the previous
        // function has been seen.
        final String[] currentFunction = {null};
        final StringBuilder[] currentBody = {new StringBuilder()};
        final int[] totalSourceLines = {0};
        final int[] functionsWithSource = {0};
        // Time the bulk source query
        long sourceStartTime = System.nanoTime();
        RowQuery.query(executor, new RawParameterizedSqlStatement(sourceQuery, correctedSchemaName), rs -> {
            try {
                totalSourceLines[0]++;
                String functionName = rs.getString("OBJECT_NAME");
                String sourceText = rs.getString("OBJECT_BODY");

                // Log progress for large schemas
                if (totalSourceLines[0] % 1000000 == 0) {
                    long elapsedSoFar = System.currentTimeMillis() - startTime;
                    Scope.getCurrentScope().getLog(getClass())
                            .info(String.format("Processed %d source lines for Oracle functions in schema %s (%.2f sec)",
                                    totalSourceLines[0], schemaName, elapsedSoFar / 1000.0));
                }

                // New function started
                if (!functionName.equals(currentFunction[0])) {
                    // Save previous function
                    if (currentFunction[0] != null) {
                        // Flushes the function just finished. For example, the lines "FUNCTION f
                        // RETURN NUMBER IS" and "BEGIN RETURN 1; END;" become the body "CREATE OR
                        // REPLACE FUNCTION f RETURN NUMBER IS\nBEGIN RETURN 1; END;".
                        Function completedFunction = new Function();
                        completedFunction.setName(currentFunction[0]);
                        completedFunction.setSchema(schema);
                        // Converts CRLF and lone CR to LF so bodies compare the same whatever line
                        // endings were stored, then trims leading and trailing whitespace.
                        String completedRawBody = StringUtils.trimToEmpty(currentBody[0].toString()
                                .replace("\r\n", "\n")
                                .replace("\r", "\n"));
                        completedFunction.setBody("CREATE OR REPLACE " + completedRawBody);
                        functions.put(currentFunction[0], completedFunction);
                        functionsWithSource[0]++;
                    }

                    // Start tracking new function
                    currentFunction[0] = functionName;
                    // A new builder is started for each function so lines never carry over between
                    // functions.
                    currentBody[0] = new StringBuilder();
                }

                // Append source line (strip trailing newline)
                if (sourceText != null) {
                    // A null TEXT row adds nothing but still counts toward totalSourceLines and
                    // can still start a new function.
                    currentBody[0].append(TRAILING_NEWLINE.matcher(sourceText).replaceFirst("")).append("\n");
                }

            } catch (SQLException e) {
                throw new RuntimeException("Error processing Oracle function source row", e);
            }
        });
        long sourceEndTime = System.nanoTime();
        ProLogUtil.printTimingMessage(sourceStartTime, sourceEndTime, "Executing bulk source query", getClass());

        // Don't forget to add the last function
        if (currentFunction[0] != null) {
            Function function = new Function();
            function.setName(currentFunction[0]);
            function.setSchema(schema);
            String rawBody = StringUtils.trimToEmpty(currentBody[0].toString()
                    .replace("\r\n", "\n")
                    .replace("\r", "\n"));
            function.setBody("CREATE OR REPLACE " + rawBody);
            functions.put(currentFunction[0], function);
            functionsWithSource[0]++;
        }

        // Bulk metadata query - single query for all functions
        String metadataQuery = "select OBJECT_NAME, STATUS " +
                "from ALL_OBJECTS " +
                "where OBJECT_TYPE='FUNCTION' " +
                "and OWNER=?";

        final int[] totalFunctions = {0};
        final int[] functionsWithoutSource = {0};

        // Time the bulk metadata query
        long metadataStartTime = System.nanoTime();
        RowQuery.query(executor, new RawParameterizedSqlStatement(metadataQuery, correctedSchemaName), rs -> {
            try {
                totalFunctions[0]++;
                String functionName = rs.getString("OBJECT_NAME");
                String status = rs.getString("STATUS");

                // Merges the two result sets. A function with source only gets its validity set
                // from STATUS. A function listed in ALL_OBJECTS without source lines is added with
                // an empty body. A function found only in ALL_SOURCE never has setValid called.
                Function function = functions.get(functionName);
                if (function != null) {
                    // Function already has source, just update valid status
                    function.setValid("VALID".equals(status));
                } else {
                    // Function exists in ALL_OBJECTS but has no source lines
                    function = new Function();
                    function.setName(functionName);
                    function.setSchema(schema);
                    function.setBody("");
                    function.setValid("VALID".equals(status));
                    functions.put(functionName, function);
                    functionsWithoutSource[0]++;
                }
            } catch (SQLException e) {
                throw new RuntimeException("Error processing Oracle function metadata row", e);
            }
        });
        long metadataEndTime = System.nanoTime();
        ProLogUtil.printTimingMessage(metadataStartTime, metadataEndTime, "Executing bulk metadata query", getClass());

        // totalFunctions counts ALL_OBJECTS rows, while functionsWithSource counts functions
        // grouped from ALL_SOURCE.
        long elapsed = System.currentTimeMillis() - startTime;
        Scope.getCurrentScope().getLog(getClass())
                .info(String.format("Oracle bulk function load completed for schema %s: %d total functions (%d with source, %d without source), %d source lines processed in %.2f sec",
                        schemaName, totalFunctions[0], functionsWithSource[0], functionsWithoutSource[0], totalSourceLines[0], elapsed / 1000.0));

        return functions;
    }

}
