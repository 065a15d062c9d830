package liquibase.snapshot.jvm;

import liquibase.snapshot.DatabaseServiceFactory;

/**
 * Picks the highest-priority ColumnMetadataService for a database. A service may keep the rows it
 * has read for a snapshot; the standard service answers when no registered one takes it.
 */
public class ColumnMetadataServiceFactory extends DatabaseServiceFactory<ColumnMetadataService> {
    private static final ColumnMetadataServiceFactory INSTANCE = new ColumnMetadataServiceFactory();

    private ColumnMetadataServiceFactory() {
        super(ColumnMetadataService.class, new StandardColumnMetadataService(), ColumnMetadataService::getPriority);
    }

    public static ColumnMetadataServiceFactory getInstance() {
        return INSTANCE;
    }
}
