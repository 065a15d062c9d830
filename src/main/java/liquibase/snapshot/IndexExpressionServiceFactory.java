package liquibase.snapshot;

/**
 * Picks the highest-priority IndexExpressionService for a database; the standard service answers
 * when no registered one takes it.
 */
public class IndexExpressionServiceFactory extends DatabaseServiceFactory<IndexExpressionService> {
    private static final IndexExpressionServiceFactory INSTANCE = new IndexExpressionServiceFactory();

    private IndexExpressionServiceFactory() {
        super(IndexExpressionService.class, new StandardIndexExpressionService(), IndexExpressionService::getPriority);
    }

    public static IndexExpressionServiceFactory getInstance() {
        return INSTANCE;
    }
}
