package liquibase.diff.output.changelog.core;

import java.util.List;

import liquibase.database.Database;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;

/**
 * Decides which indexes a missing primary key brings with it, and whether its backing index's
 * clustering can be trusted.
 */
public interface PrimaryKeyBackingIndexService {

    int getPriority(Database database);

    /**
     * These indexes come with the primary key and are not written separately.
     */
    List<Index> getAdditionalIndexesToSuppress(PrimaryKey pk);

    /**
     * False when the backing index's clustered flag may not reflect the database.
     */
    boolean isBackingIndexClusteredReliable(PrimaryKey pk);
}
