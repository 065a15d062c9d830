package liquibase.sqlgenerator.core;

import liquibase.database.Database;
import liquibase.statement.DatabaseFunction;

/**
 * Writes a function used as a column default. liquibase-core 4.33 has no such service and never calls one.
 */
public interface DefaultValueExpressionService {

    /**
     * The priority depends on the database, so each dialect can rank its own implementation.
     */
    int getPriority(Database database);

    boolean supports(Database database);

    /**
     * Receives the function given as a column default and the target database, and returns its SQL
     * text.
     */
    String formatDefaultValue(DatabaseFunction databaseFunction, Database database);
}
