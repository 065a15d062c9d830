package liquibase.snapshot;

import java.util.Comparator;
import java.util.List;

import liquibase.Scope;
import liquibase.database.Database;

/**
 * Picks the highest-priority IndexExpressionService for a database. Services are looked up once
 * and reused. Never returns null: when no registered service takes the database, the standard
 * service answers.
 */
public class IndexExpressionServiceFactory {
    private static final IndexExpressionServiceFactory INSTANCE = new IndexExpressionServiceFactory();

    private final IndexExpressionService standard = new StandardIndexExpressionService();
    private volatile List<IndexExpressionService> services;

    private IndexExpressionServiceFactory() {
    }

    public static IndexExpressionServiceFactory getInstance() {
        return INSTANCE;
    }

    public IndexExpressionService getService(Database database) {
        if (services == null) {
            services = Scope.getCurrentScope().getServiceLocator().findInstances(IndexExpressionService.class);
        }
        return services.stream()
                .filter(service -> service.getPriority(database) > -1)
                .max(Comparator.comparingInt(service -> service.getPriority(database)))
                .orElse(standard);
    }
}
