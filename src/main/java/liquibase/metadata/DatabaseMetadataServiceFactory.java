package liquibase.metadata;

import java.util.Comparator;
import java.util.List;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.servicelocator.ServiceLocator;

/**
 * Picks the highest-priority DatabaseMetadataService for a database. Services are looked up once
 * per service locator and reused, so a service may keep state for the snapshot it serves. Never
 * returns null: when no registered service takes the database, the standard service answers.
 */
public class DatabaseMetadataServiceFactory {
    private static final DatabaseMetadataServiceFactory INSTANCE = new DatabaseMetadataServiceFactory();

    private final DatabaseMetadataService standard = new StandardDatabaseMetadataService();
    private volatile List<DatabaseMetadataService> services;
    private volatile ServiceLocator locator;

    private DatabaseMetadataServiceFactory() {
    }

    public static DatabaseMetadataServiceFactory getInstance() {
        return INSTANCE;
    }

    public DatabaseMetadataService getService(Database database) {
        ServiceLocator current = Scope.getCurrentScope().getServiceLocator();
        List<DatabaseMetadataService> found = services;
        if (found == null || locator != current) {
            found = current.findInstances(DatabaseMetadataService.class);
            services = found;
            locator = current;
        }
        return found.stream()
                .filter(service -> service.getPriority(database) > -1)
                .max(Comparator.comparingInt(service -> service.getPriority(database)))
                .orElse(standard);
    }
}
