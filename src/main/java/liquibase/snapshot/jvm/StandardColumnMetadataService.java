package liquibase.snapshot.jvm;

import java.util.List;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;

/**
 * Fallback for every database: adds nothing to the column rows and leaves the reading of
 * columns to the standard per-table query.
 */
public class StandardColumnMetadataService implements ColumnMetadataService {

    @Override
    public int getPriority(Database database) {
        return 1;
    }

    @Override
    public void enrichColumnMetadata(Database database, String schemaName, String tableName, List<CachedRow> columnRows) {
    }

    @Override
    public List<CachedRow> fetchColumnMetadata(Database database, String schemaName, String tableName,
                                               DatabaseSnapshot snapshot) throws DatabaseException {
        return null;
    }
}
