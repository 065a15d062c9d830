package liquibase.diff.output.changelog;

import liquibase.Scope;
import liquibase.database.Database;

/**
 * Finds the registered {@link DatabaseDependencyParser} that supports a database.
 */
public final class DatabaseDependencyParserFactory {

    private DatabaseDependencyParserFactory() {
    }

    /**
     * The first registered parser supporting the database, or null (also for a null database).
     */
    public static DatabaseDependencyParser getParser(Database database) {
        if (database == null) {
            return null;
        }
        // There is no priority: the first supporting parser in service locator order is used.
        // Callers must handle null when none supports the database.
        for (DatabaseDependencyParser parser : Scope.getCurrentScope().getServiceLocator().findInstances(DatabaseDependencyParser.class)) {
            if (parser.supports(database)) {
                return parser;
            }
        }
        return null;
    }
}
