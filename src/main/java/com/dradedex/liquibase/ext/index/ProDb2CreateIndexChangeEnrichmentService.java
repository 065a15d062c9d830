/*
 * For DB2 LUW with a valid Pro license, this produces plain createIndex changes and appends the
 * index's included columns to them, each marked as included.
 */
package com.dradedex.liquibase.ext.index;

import com.dradedex.liquibase.ext.database.core.Db2Luw;

import liquibase.change.AddColumnConfig;
import liquibase.change.core.CreateIndexChange;
import liquibase.database.Database;
import liquibase.diff.output.changelog.CreateIndexChangeEnrichmentService;
import liquibase.license.LicenseServiceUtils;
import liquibase.structure.core.Column;
import liquibase.structure.core.Index;

public class ProDb2CreateIndexChangeEnrichmentService implements CreateIndexChangeEnrichmentService {

    @Override
    public int getPriority(Database database) {
        // Ties priority to supports, so the license and DB2 LUW checks decide both results.
        return supports(database) ? 51 : -1;
    }

    @Override
    public boolean supports(Database database) {
        return Db2Luw.isDb2Luw(database) && LicenseServiceUtils.isProLicenseValid();
    }

    @Override
    public CreateIndexChange createCreateIndexChange() {
        return new CreateIndexChange();
    }

    @Override
    public void enrich(CreateIndexChange change, Index index, Database database) {
        for (String columnName : index.getIncludedColumns()) {
            // Names are compared with equals, so the match is case-sensitive: with columns [A] and
            // included [A, B], only B is added.
            boolean alreadyPresent = change.getColumns().stream().anyMatch(existing -> columnName.equals(existing.getName()));
            if (alreadyPresent) {
                continue;
            }

            AddColumnConfig column = new AddColumnConfig(new Column(columnName));
            column.setIncluded(true);
            change.addColumn(column);
        }
    }
}
