package com.dradedex.liquibase.ext.storedlogic.function.postgres;

import com.dradedex.liquibase.ext.executor.RowQuery;
import com.dradedex.liquibase.ext.storedlogic.function.Function;
import com.dradedex.liquibase.ext.storedlogic.function.FunctionSnapshotGenerator;

import java.sql.ResultSet;
import java.sql.SQLException;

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

/**
 * The PostgreSQL delegate of {@link FunctionSnapshotGenerator}: plain functions of a schema from pg_proc, with
 * the CREATE OR REPLACE text pg_get_functiondef gives, leaving out functions that belong to an extension.
 * Functions can be overloaded, so each is named with its argument types, e.g. "add(a integer, b integer)", and
 * keeps the bare name and the arguments apart. It overrides every step the base hands to it, so none of them
 * comes back to the base.
 */
public class PostgresFunctionSnapshotGenerator extends FunctionSnapshotGenerator {

    /**
     * prokind 'f' keeps plain functions only, leaving out procedures, aggregates and window
     * functions. The NOT EXISTS drops any function with an extension dependency (deptype 'e'). The
     * schema name is always the first parameter.
     */
    private static final String SELECT = "SELECT p.proname AS FUNCTION_NAME, "
            + "pg_get_function_identity_arguments(p.oid) AS OBJECT_ARG, "
            + "pg_get_functiondef(p.oid) AS OBJECT_BODY "
            + "FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace "
            + "WHERE p.prokind = 'f' AND n.nspname = ? "
            + "AND NOT EXISTS (SELECT 1 FROM pg_depend d WHERE d.classid = 'pg_proc'::regclass "
            + "AND d.objid = p.oid AND d.deptype = 'e')";

    /**
     * Functions of one schema; the schema name is its one parameter.
     */
    @Override
    public String getAddToSql(Schema schema, Database database) {
        // Column 2 is the identity argument list, so overloads of one name come in a stable order
        // by their arguments.
        return SELECT + " ORDER BY p.proname, 2";
    }

    /**
     * One function by schema and bare name (its two parameters); overloads are told apart by their arguments.
     */
    @Override
    public String getSnapshotObjectSql(StoredDatabaseLogic<?> example, Database database) {
        // Ordered by arguments so that, when any overload may match, the first one taken is always
        // the same.
        return SELECT + " AND p.proname = ? ORDER BY 2";
    }

    @Override
    public void addTo(DatabaseObject databaseObject, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        // Only a schema holds functions here; any other object is left alone.
        if (!(databaseObject instanceof Schema schema)) {
            return;
        }
        Database database = databaseSnapshot.getDatabase();
        RowQuery.query(executor(database), new RawParameterizedSqlStatement(getAddToSql(schema, database), schemaName(schema, database)), rs -> {
            Function function = toFunction(rs, schema);
            // Bodies come with the names, so the snapshot needs no query per function.
            function.setAttribute("liquibaseComplete", true);
            schema.addDatabaseObject(function);
        });
    }

    @Override
    public StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database, StoredDatabaseLogic<?> example) throws DatabaseException {
        Function wanted = (Function) example;
        // When the example carries no bare name, its whole name is used as the bare name for the
        // lookup.
        String bareName = wanted.getFunctionName() != null ? wanted.getFunctionName() : example.getName();
        // A one-element array, because the row callback can only write through an effectively
        // final variable.
        Function[] found = {null};
        RowQuery.query(executor(database), new RawParameterizedSqlStatement(getSnapshotObjectSql(example, database),
                schemaName(example.getSchema(), database), bareName), rs -> {
            Function function = toFunction(rs, example.getSchema());
            // Keeps the first row whose name with arguments equals the example's name. When the
            // example has no bare name, the first overload is taken. With no match the result is
            // null.
            if (found[0] == null && (function.getName().equals(example.getName()) || wanted.getFunctionName() == null)) {
                found[0] = function;
            }
        });
        return found[0];
    }

    private static Function toFunction(ResultSet rs, Schema schema) {
        try {
            String name = rs.getString("FUNCTION_NAME");
            String arguments = rs.getString("OBJECT_ARG");
            Function function = new Function()
                    .setFunctionName(name)
                    .setArguments(arguments)
                    .setName(name + "(" + arguments + ")")
                    .setSchema(schema)
                    .setValid(true);
            // Trimmed so surrounding whitespace in the generated text does not count as a change
            // to the body.
            function.setBody(rs.getString("OBJECT_BODY").trim());
            return function;
        } catch (SQLException e) {
            // Unchecked, with the SQL error kept as the cause.
            throw new RuntimeException("Error processing PostgreSQL function row", e);
        }
    }

    private static String schemaName(Schema schema, Database database) {
        // The schema name is adjusted to the database's own form. A null schema, or one that names
        // none, falls back to the database's default schema.
        String name = schema == null ? null : schema.toCatalogAndSchema().customize(database).getSchemaName();
        return name == null ? database.getDefaultSchemaName() : name;
    }

    private static Executor executor(Database database) {
        return Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
    }
}
