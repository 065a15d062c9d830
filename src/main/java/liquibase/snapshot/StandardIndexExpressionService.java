package liquibase.snapshot;

import liquibase.database.Database;

/**
 * Fallback for every database: keeps the index expression as the database reports it.
 */
public class StandardIndexExpressionService implements IndexExpressionService {

    @Override
    public int getPriority(Database database) {
        return 1;
    }

    @Override
    public boolean supports(Database database) {
        return true;
    }

    @Override
    public String processExpression(String expression, Database database) {
        return expression;
    }
}
