package liquibase.diff.compare.core;

import liquibase.database.Database;
import liquibase.diff.compare.DatabaseObjectComparatorChain;
import liquibase.structure.core.Index;
import liquibase.structure.core.UniqueConstraint;

/**
 * Decides when two indexes are the same object in a diff, and when an index backs a unique
 * constraint.
 */
public interface IndexIdentityService {

    /**
     * The database is passed so that an implementation can rank itself per dialect.
     */
    int getPriority(Database database);

    boolean areSameObjectByColumns(Index index1, Index index2, Database database, DatabaseObjectComparatorChain chain);

    /**
     * Decides per database whether an index belongs to a unique constraint.
     */
    boolean isBackingIndexForUniqueConstraint(Index index, UniqueConstraint uc, Database database);
}
