package com.dradedex.liquibase.ext.appdba.synonym.change;

import com.dradedex.liquibase.ext.metadata.EdbRedwoodLikeMetadata;
import com.dradedex.liquibase.ext.appdba.synonym.Synonym;

import liquibase.database.Database;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;

/**
 * Shared by the create and drop generators so that Oracle-style synonym names are quoted the same
 * way in both.
 */
final class SynonymNameEscaping {

    private SynonymNameEscaping() {
    }

    /* On EnterpriseDB with Redwood mode enabled the catalog and schema are escaped separately and the
        synonym name itself is quoted; all other databases use the regular object name escaping */
    static String escape(Database database, String catalogName, String schemaName, String synonymName) {
        // Redwood mode needs the synonym name quoted through quoteObject, while the catalog and
        // schema prefixes stay under normal escaping.
        if (database instanceof EnterpriseDBDatabase edb && EdbRedwoodLikeMetadata.isRedwoodLike(edb)) {
            StringBuilder prefix = new StringBuilder();
            if (catalogName != null) {
                prefix.append(edb.escapeObjectName(catalogName, Catalog.class)).append('.');
            }
            if (schemaName != null) {
                prefix.append(edb.escapeObjectName(schemaName, Schema.class)).append('.');
            }
            return prefix.append(edb.quoteObject(synonymName, Synonym.class)).toString();
        }
        // With no qualifiers this takes the single-name overload, so it does not pass nulls to the
        // three-part one.
        if (catalogName == null && schemaName == null) {
            return database.escapeObjectName(synonymName, Synonym.class);
        }
        return database.escapeObjectName(catalogName, schemaName, synonymName, Synonym.class);
    }

}
