package liquibase.snapshot;

import liquibase.database.Database;

/**
 * Rewrites the expression of a virtual (generated) column as read from the database.
 */
public interface VirtualColumnExpressionService {

    int getPriority(Database database);

    boolean supports(Database database);

    String processExpression(String expression, Database database);
}
