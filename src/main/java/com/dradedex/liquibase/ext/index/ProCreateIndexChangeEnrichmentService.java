/*
 * Supplies and fills in createIndex changes for PostgreSQL and MySQL when a Pro license is valid.
 * It creates ProCreateIndexChange instances, then copies the index's "where" attribute on
 * PostgreSQL, or each column's "prefixLength" attribute on MySQL, into the change. Its priority is
 * 51 when it applies and -1 otherwise.
 */
package com.dradedex.liquibase.ext.index;

import liquibase.change.core.CreateIndexChange;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.diff.output.changelog.CreateIndexChangeEnrichmentService;
import liquibase.license.LicenseServiceUtils;
import liquibase.structure.core.Column;
import liquibase.structure.core.Index;

public class ProCreateIndexChangeEnrichmentService implements CreateIndexChangeEnrichmentService {

    @Override
    public int getPriority(Database database) {
        // The license is checked before the database type, so without a valid license the result
        // is -1 for every database.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        if (database instanceof PostgresDatabase || database instanceof MySQLDatabase) {
            return 51;
        }
        return -1;
    }

    @Override
    public boolean supports(Database database) {
        return (database instanceof PostgresDatabase || database instanceof MySQLDatabase)
                && LicenseServiceUtils.isProLicenseValid();
    }

    @Override
    public CreateIndexChange createCreateIndexChange() {
        return new ProCreateIndexChange();
    }

    @Override
    public void enrich(CreateIndexChange change, Index index, Database database) {
        // Changes that are not ProCreateIndexChange are left untouched, since they have no where
        // or prefix fields.
        if (!(change instanceof ProCreateIndexChange proChange)) {
            return;
        }
        if (database instanceof PostgresDatabase) {
            String whereClause = index.getAttribute("where", String.class);
            if (whereClause != null) {
                proChange.setWhere(whereClause);
            }
        } else if (database instanceof MySQLDatabase) {
            // Columns are visited in index order, so the prefixes are added in that order; columns
            // without a prefixLength attribute add nothing.
            for (Column col : index.getColumns()) {
                Integer prefixLen = col.getAttribute("prefixLength", Integer.class);
                if (prefixLen != null) {
                    IndexColumnPrefix cp = new IndexColumnPrefix();
                    cp.setColumn(col.getName());
                    cp.setLength(prefixLen);
                    proChange.addColumnPrefix(cp);
                }
            }
        }
    }
}
