package liquibase.metadata;

import liquibase.snapshot.DatabaseServiceFactory;

/**
 * Picks the highest-priority DatabaseMetadataService for a database; the standard service answers
 * when no registered one takes it.
 */
public class DatabaseMetadataServiceFactory extends DatabaseServiceFactory<DatabaseMetadataService> {
    private static final DatabaseMetadataServiceFactory INSTANCE = new DatabaseMetadataServiceFactory();

    private DatabaseMetadataServiceFactory() {
        super(DatabaseMetadataService.class, new StandardDatabaseMetadataService(), DatabaseMetadataService::getPriority);
    }

    public static DatabaseMetadataServiceFactory getInstance() {
        return INSTANCE;
    }
}
