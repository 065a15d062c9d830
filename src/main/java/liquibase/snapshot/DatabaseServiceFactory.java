package liquibase.snapshot;

import java.util.Comparator;
import java.util.List;
import java.util.function.ToIntBiFunction;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.servicelocator.ServiceLocator;

/**
 * Picks the highest-priority service of one kind for a database. Services are looked up once per
 * service locator and reused, so a service may keep state for the snapshot it serves. Never
 * returns null: when no registered service takes the database, the standard service answers.
 */
public abstract class DatabaseServiceFactory<T> {

    private final Class<T> serviceType;
    private final T standard;
    private final ToIntBiFunction<T, Database> priority;
    private volatile List<T> services;
    private volatile ServiceLocator locator;

    protected DatabaseServiceFactory(Class<T> serviceType, T standard, ToIntBiFunction<T, Database> priority) {
        this.serviceType = serviceType;
        this.standard = standard;
        this.priority = priority;
    }

    public T getService(Database database) {
        ServiceLocator current = Scope.getCurrentScope().getServiceLocator();
        List<T> found = services;
        if (found == null || locator != current) {
            found = current.findInstances(serviceType);
            services = found;
            locator = current;
        }
        return found.stream()
                .filter(service -> priority.applyAsInt(service, database) > -1)
                .max(Comparator.comparingInt(service -> priority.applyAsInt(service, database)))
                .orElse(standard);
    }
}
