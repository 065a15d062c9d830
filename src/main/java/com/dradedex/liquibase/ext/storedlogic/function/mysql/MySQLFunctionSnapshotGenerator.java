package com.dradedex.liquibase.ext.storedlogic.function.mysql;

import com.dradedex.liquibase.ext.storedlogic.MySQLStoredLogicBulkLoader;
import com.dradedex.liquibase.ext.storedlogic.function.Function;
import com.dradedex.liquibase.ext.storedlogic.function.FunctionSnapshotGenerator;

import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.StoredDatabaseLogic;

/**
 * The MySQL and MariaDB delegate of {@link FunctionSnapshotGenerator} for one function: SHOW CREATE FUNCTION,
 * with the DEFINER clause taken out as the bulk loader does, so a changed definer is no difference.
 */
public class MySQLFunctionSnapshotGenerator extends FunctionSnapshotGenerator {

    @Override
    public StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database, StoredDatabaseLogic<?> example) throws DatabaseException {
        // The base gives the MySQL SHOW CREATE FUNCTION statement and hands nothing back to this delegate.
        List<Map<String, ?>> rows = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
                .queryForList(new RawParameterizedSqlStatement(getSnapshotObjectSql(example, database)));
        // The statement's column is "Create Function"; the row keys may come in another case.
        String ddl = null;
        // Only the first row is read, with the column found regardless of case. An empty result
        // yields no columns, so ddl stays null.
        for (Map.Entry<String, ?> column : rows.isEmpty() ? Map.<String, Object>of().entrySet() : rows.get(0).entrySet()) {
            if ("Create Function".equalsIgnoreCase(column.getKey()) && column.getValue() != null) {
                ddl = column.getValue().toString();
            }
        }
        // No row, or a null column, reports the function as not found.
        if (ddl == null) {
            return null;
        }
        Function function = new Function();
        // Name and schema come from the example, not from the row.
        function.setName(example.getName());
        function.setSchema(example.getSchema());
        // Marked valid: the statement returned a definition.
        function.setValid(true);
        // Trimmed and stripped as the bulk loader does, so one function read either way gives the
        // same body.
        function.setBody(MySQLStoredLogicBulkLoader.stripDefinerClause(ddl.trim()));
        return function;
    }
}
