package liquibase.snapshot.jvm;

import java.util.Comparator;
import java.util.List;

import liquibase.Scope;
import liquibase.database.Database;

/**
 * Picks the highest-priority ColumnMetadataService for a database. Services are looked up once
 * and reused, so a service may keep the rows it has read for a snapshot. Never returns null: when no
 * registered service takes the database, the standard service answers.
 */
public class ColumnMetadataServiceFactory {
    private static final ColumnMetadataServiceFactory INSTANCE = new ColumnMetadataServiceFactory();

    private final ColumnMetadataService standard = new StandardColumnMetadataService();
    private volatile List<ColumnMetadataService> services;

    private ColumnMetadataServiceFactory() {
    }

    public static ColumnMetadataServiceFactory getInstance() {
        return INSTANCE;
    }

    public ColumnMetadataService getService(Database database) {
        if (services == null) {
            services = Scope.getCurrentScope().getServiceLocator().findInstances(ColumnMetadataService.class);
        }
        return services.stream()
                .filter(service -> service.getPriority(database) > -1)
                .max(Comparator.comparingInt(service -> service.getPriority(database)))
                .orElse(standard);
    }
}
