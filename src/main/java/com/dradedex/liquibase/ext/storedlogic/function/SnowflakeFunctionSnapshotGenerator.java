/*
 * Builds snapshots of Snowflake functions, where overloads share a name and differ only in their
 * argument types. addTo lists each function of a schema from information_schema and gives it the
 * id "name(types)". performSnapshotAndBuildStoredObject re-queries by name, keeps the row whose
 * parsed argument list equals the example's, and fetches that function's DDL with GET_DDL.
 * parseArguments is the shared normalization that makes ids, matching and the GET_DDL argument
 * list agree.
 */
package com.dradedex.liquibase.ext.storedlogic.function;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;

import org.apache.commons.lang3.StringUtils;

public class SnowflakeFunctionSnapshotGenerator extends FunctionSnapshotGenerator {
    /**
     * Matches a word followed by whitespace, which removes argument names. For example, "(A
     * NUMBER, B VARCHAR)" becomes "(NUMBER, VARCHAR)" and then "NUMBER, VARCHAR" once PARENTHESES
     * is applied.
     */
    private static final Pattern WORD_AND_SPACE = Pattern.compile("\\w+\\s");
    private static final Pattern PARENTHESES = Pattern.compile("[()]");

    @Override
    protected StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database, StoredDatabaseLogic<?> storedDatabaseLogicExample) throws DatabaseException {
        Function exampleFunction = (Function) storedDatabaseLogicExample;

        // Uses this class's override, which filters by schema, catalog and plain function name, so
        // every overload of the name is returned.
        String snapshotObjectSql = getSnapshotObjectSql(exampleFunction, database);

        final Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        List<Map<String, ?>> rs = executor.queryForList(new RawParameterizedSqlStatement(snapshotObjectSql));
        if (!rs.isEmpty()) {
            for (Map<String, ?> row : rs) {
                String functionName = (String) row.get("OBJECT_NAME");
                final String arguments = (String) row.get("OBJECT_ARG");
                // The first row whose name and parsed types both equal the example's wins; if no
                // row matches, the method returns null.
                if (this.isSameFunction(exampleFunction, functionName, arguments)) {
                    final String objectBody = getBody(exampleFunction, arguments, database);
                    StringBuilder body = new StringBuilder();
                    // Removes the first TRAILING_NEWLINE match, converts CR and CRLF to LF, and
                    // trims, so the body has the same form as other stored-logic bodies.
                    body.append(TRAILING_NEWLINE.matcher(objectBody).replaceFirst("")).append("\n");
                    body = new StringBuilder(StringUtils.trimToEmpty(
                            body.toString()
                                    .replace("\r\n", "\n")
                                    .replace("\r", "\n")
                    ));

                    // The name is built in the same "name(types)" form as in addTo, so this object
                    // has the same identity as the one the schema holds.
                    final Function function = this.buildFunction(functionName, arguments, storedDatabaseLogicExample.getSchema());
                    function.setBody(body.toString());
                    return function;
                }
            }
        }
        return null;
    }

    private boolean isSameFunction(final Function exampleFunction, final String functionName, final String arguments) {
        final String parsedArgs = this.parseArguments(arguments);
        return exampleFunction.getFunctionName().equals(functionName) && exampleFunction.getArguments().equals(parsedArgs);
    }

    private String getBody(final Function storedDatabaseLogicExample, final String arguments, final Database database) throws DatabaseException {
        final String parsedArgs = this.parseArguments(arguments);
        final String sql = " SELECT GET_DDL('function', ?)";
        // GET_DDL receives the escaped, fully qualified name followed by the parsed types, for
        // example catalog.schema.F(NUMBER, VARCHAR), as a bind parameter.
        final String functionNameAndArguments = String.format("%s(%s)", database.escapeObjectName(storedDatabaseLogicExample.getSchema().getCatalogName(), storedDatabaseLogicExample.getSchema().getName(), storedDatabaseLogicExample.getFunctionName(), Function.class), parsedArgs);
        final Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

        return executor.queryForObject(new RawParameterizedSqlStatement(sql, functionNameAndArguments), String.class);
    }

    private String parseArguments(final String argument) {
        String stripped = WORD_AND_SPACE.matcher(argument).replaceAll("");
        return PARENTHESES.matcher(stripped).replaceAll("");
    }

    @Override
    protected String getSnapshotObjectSql(final StoredDatabaseLogic<?> example, final Database database) throws DatabaseException {
        final Function function = (Function) example;

        // The filter uses getFunctionName rather than getName, because getName holds the
        // "name(types)" id.
        return "SELECT FUNCTION_SCHEMA AS OBJECT_SCHEMA, FUNCTION_NAME AS OBJECT_NAME, ARGUMENT_SIGNATURE as OBJECT_ARG FROM information_schema.functions where FUNCTION_SCHEMA='"
                + function.getSchema().getName() + "' AND FUNCTION_CATALOG='" + function.getSchema().getCatalogName() + "' AND FUNCTION_NAME='" + function.getFunctionName() + "'";
    }

    @Override
    public void addTo(final DatabaseObject databaseObject, final DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        // Objects that are not a Schema are ignored, so nothing is added for other containers.
        if (!(databaseObject instanceof Schema schema)) {
            return;
        }

        final Database database = databaseSnapshot.getDatabase();
        final Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        final List<Map<String, ?>> queryForListResult = this.queryForList(databaseSnapshot, schema, executor);
        for (final Map<String, ?> row : queryForListResult) {
            final String functionName = (String) row.get("OBJECT_NAME");
            final String arguments = (String) row.get("OBJECT_ARG");

            // Only identity and arguments are set here; the body stays unset until
            // performSnapshotAndBuildStoredObject runs for that function.
            final Function object = this.buildFunction(functionName, arguments, schema);
            schema.addDatabaseObject(object);
        }
    }

    private Function buildFunction(final String functionName, final String arguments, final Schema schema) {
        final String parsedArgs = this.parseArguments(arguments);
        // For example, name F with arguments "(A NUMBER)" gives the id "F(NUMBER)", and a function
        // with no arguments gives "F()".
        final String id = String.format("%s(%s)", functionName, StringUtils.trimToEmpty(parsedArgs));
        return createReturnObject().setName(id).setArguments(parsedArgs).setFunctionName(functionName).setSchema(schema);
    }
}
