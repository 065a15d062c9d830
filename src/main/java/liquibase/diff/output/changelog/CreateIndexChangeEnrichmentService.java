package liquibase.diff.output.changelog;

import liquibase.change.core.CreateIndexChange;
import liquibase.database.Database;
import liquibase.structure.core.Index;

/**
 * Creates the createIndex change for a missing index and fills it with what the index holds
 * beyond the standard attributes.
 */
public interface CreateIndexChangeEnrichmentService {

    int getPriority(Database database);

    boolean supports(Database database);

    /**
     * Returns a fresh change; enrich then adds what the index holds beyond the standard
     * attributes.
     */
    CreateIndexChange createCreateIndexChange();

    void enrich(CreateIndexChange change, Index index, Database database);
}
