package liquibase.diff.output.changelog;

import liquibase.database.Database;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;

/**
 * Decides which missing indexes belong to a primary key and are not written as createIndex.
 */
public interface PrimaryKeyIndexService {

    int getPriority(Database database);

    boolean supports(Database database);

    /**
     * True means the index is left out of the createIndex changes written for the diff.
     */
    boolean shouldSkipMissingIndex(Index index, Database referenceDatabase);

    String buildPrimaryKeyColumnNames(PrimaryKey pk, Database referenceDatabase);
}
