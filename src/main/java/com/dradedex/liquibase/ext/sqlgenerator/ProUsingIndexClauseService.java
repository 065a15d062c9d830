/*
 * Supplies Oracle index-name escaping for USING INDEX clauses; it is active only with a valid Pro
 * license, in which case it reports priority 51, and otherwise -1.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.license.LicenseServiceUtils;
import liquibase.sqlgenerator.core.UsingIndexClauseService;
import liquibase.structure.core.Index;

public class ProUsingIndexClauseService implements UsingIndexClauseService {

    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        if (database instanceof OracleDatabase) {
            return 51;
        }
        return -1;
    }

    @Override
    public boolean supports(Database database) {
        return database instanceof OracleDatabase
                && LicenseServiceUtils.isProLicenseValid();
    }

    @Override
    public String escapeIndexName(Database database, String catalogName, String schemaName, String indexName) {
        // The name is schema-qualified only when a schema is given and differs, ignoring case,
        // from the database's default schema; otherwise it is escaped bare.
        if ((schemaName != null)
                && !schemaName.equalsIgnoreCase(database.getDefaultSchemaName())) {
            return database.escapeObjectName(catalogName, schemaName, indexName, Index.class);
        }
        return database.escapeObjectName(indexName, Index.class);
    }

}
