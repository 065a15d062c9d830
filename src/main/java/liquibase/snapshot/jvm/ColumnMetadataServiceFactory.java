package liquibase.snapshot.jvm;

import java.util.Comparator;
import java.util.List;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.servicelocator.ServiceLocator;

/**
 * Picks the highest-priority ColumnMetadataService for a database. Services are looked up once per
 * service locator and reused, so a service may keep the rows it has read for a snapshot. Never
 * returns null: when no registered service takes the database, the standard service answers.
 */
public class ColumnMetadataServiceFactory {
    private static final ColumnMetadataServiceFactory INSTANCE = new ColumnMetadataServiceFactory();

    private final ColumnMetadataService standard = new StandardColumnMetadataService();
    private volatile List<ColumnMetadataService> services;
    private volatile ServiceLocator locator;

    private ColumnMetadataServiceFactory() {
    }

    public static ColumnMetadataServiceFactory getInstance() {
        return INSTANCE;
    }

    public ColumnMetadataService getService(Database database) {
        ServiceLocator current = Scope.getCurrentScope().getServiceLocator();
        List<ColumnMetadataService> found = services;
        if (found == null || locator != current) {
            found = current.findInstances(ColumnMetadataService.class);
            services = found;
            locator = current;
        }
        return found.stream()
                .filter(service -> service.getPriority(database) > -1)
                .max(Comparator.comparingInt(service -> service.getPriority(database)))
                .orElse(standard);
    }
}
