package liquibase.sqlgenerator.core;

import liquibase.database.Database;

/**
 * Writes the index name of a USING INDEX clause. liquibase-core 4.33 has no such service and never calls one.
 */
public interface UsingIndexClauseService {

    /**
     * The priority depends on the database, so each dialect can rank its own implementation.
     */
    int getPriority(Database database);

    boolean supports(Database database);

    /**
     * Catalog and schema come with the index name so the result can be qualified.
     */
    String escapeIndexName(Database database, String catalogName, String schemaName, String indexName);
}
