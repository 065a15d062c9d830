/*
 * Default statement provider: it asks the change to generate its own statements for the given
 * database and reports priority 1.
 */
package liquibase.change;

import liquibase.database.Database;
import liquibase.statement.SqlStatement;

public class StandardChangeStatementProvider implements ChangeStatementProvider {

    @Override
    public SqlStatement[] generateStatements(Database database, Change change) {
        return change.generateStatements(database);
    }

    @Override
    public int getPriority() {
        return 1;
    }
}
