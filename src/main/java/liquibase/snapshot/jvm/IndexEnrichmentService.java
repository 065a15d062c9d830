package liquibase.snapshot.jvm;

import java.util.Map;

import liquibase.database.Database;
import liquibase.snapshot.CachedRow;
import liquibase.structure.core.Index;

/**
 * Fills a snapshotted index from its metadata rows: the index itself, each of its columns, and
 * the found indexes once all rows are read.
 */
public interface IndexEnrichmentService {

    int getPriority(Database database);

    void enrichIndex(Index index, CachedRow indexRow, Database database);

    /**
     * @return true when the included (non-key) column was handled here
     */
    boolean handleIncludedColumn(Index index, String columnName, CachedRow indexRow, Database database);

    /**
     * @return true when the column was handled here
     */
    boolean handleColumn(Index index, String columnName, Boolean descending, CachedRow indexRow, Database database);

    void postProcessIndexes(Map<String, Index> foundIndexes, Database database);
}
