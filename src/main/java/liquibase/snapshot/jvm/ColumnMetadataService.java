package liquibase.snapshot.jvm;

import java.util.List;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;

/**
 * Supplies and enriches column rows of a snapshot. {@link ColumnMetadataServiceFactory} picks the
 * service with the highest priority for a database.
 */
public interface ColumnMetadataService {

    int getPriority(Database database);

    /**
     * Adds database-specific values to the column rows of one table.
     */
    void enrichColumnMetadata(Database database, String schemaName, String tableName, List<CachedRow> columnRows);

    /**
     * Column rows of one table, or of the whole schema when tableName is null; null means "use
     * the per-table query".
     */
    List<CachedRow> fetchColumnMetadata(Database database, String schemaName, String tableName,
                                        DatabaseSnapshot snapshot) throws DatabaseException;
}
