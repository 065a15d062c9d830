package liquibase.snapshot;

import java.util.Comparator;
import java.util.List;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.servicelocator.ServiceLocator;

/**
 * Picks the highest-priority IndexExpressionService for a database. Services are looked up once per
 * service locator and reused. Never returns null: when no registered service takes the database,
 * the standard service answers.
 */
public class IndexExpressionServiceFactory {
    private static final IndexExpressionServiceFactory INSTANCE = new IndexExpressionServiceFactory();

    private final IndexExpressionService standard = new StandardIndexExpressionService();
    private volatile List<IndexExpressionService> services;
    private volatile ServiceLocator locator;

    private IndexExpressionServiceFactory() {
    }

    public static IndexExpressionServiceFactory getInstance() {
        return INSTANCE;
    }

    public IndexExpressionService getService(Database database) {
        ServiceLocator current = Scope.getCurrentScope().getServiceLocator();
        List<IndexExpressionService> found = services;
        if (found == null || locator != current) {
            found = current.findInstances(IndexExpressionService.class);
            services = found;
            locator = current;
        }
        return found.stream()
                .filter(service -> service.getPriority(database) > -1)
                .max(Comparator.comparingInt(service -> service.getPriority(database)))
                .orElse(standard);
    }
}
