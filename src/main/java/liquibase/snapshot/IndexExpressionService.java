package liquibase.snapshot;

import liquibase.database.Database;

/**
 * Rewrites the expression of a computed index column as read from the database.
 * {@link IndexExpressionServiceFactory} picks the service with the highest priority.
 */
public interface IndexExpressionService {

    int getPriority(Database database);

    boolean supports(Database database);

    String processExpression(String expression, Database database);
}
