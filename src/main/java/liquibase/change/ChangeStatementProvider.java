package liquibase.change;

import liquibase.database.Database;
import liquibase.plugin.Plugin;
import liquibase.statement.SqlStatement;

/**
 * This plugin allows for swapping out the way changes generate their statements
 */
public interface ChangeStatementProvider extends Plugin {

    /**
     * Produces the statements a change runs against the given database, in place of the change's
     * own generation.
     */
    SqlStatement[] generateStatements(Database database, Change change);

    int getPriority();
}
