package com.dradedex.liquibase.ext.diff.output.changelog;

import java.util.Collections;
import java.util.List;

import liquibase.database.Database;
import liquibase.diff.output.changelog.core.PrimaryKeyBackingIndexService;
import liquibase.license.LicenseServiceUtils;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;

/**
 * Backing index handling for Pro: an index named like the primary key is suppressed as well,
 * and the backing index's clustering is only trusted when its name matches the primary key's.
 */
public class ProPrimaryKeyBackingIndexService implements PrimaryKeyBackingIndexService {

    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        return 2;
    }

    @Override
    public List<Index> getAdditionalIndexesToSuppress(PrimaryKey pk) {
        Index backingIndex = pk.getBackingIndex();

        // Nothing extra is suppressed when the key has no name or its backing index already has
        // that name.
        if (pk.getName() == null || (
                backingIndex != null && pk.getName().equalsIgnoreCase(backingIndex.getName()))) {
            return Collections.emptyList();
        }

        // Suppress an index carrying the primary key's name on the same table.
        final Index pkIndex = new Index().setName(pk.getName()).setRelation(pk.getTable());
        return Collections.singletonList(pkIndex);
    }

    @Override
    public boolean isBackingIndexClusteredReliable(PrimaryKey pk) {
        Index backingIndex = pk.getBackingIndex();

        // With no backing index or no key name there is no name to check, so the clustering is
        // trusted.
        if (backingIndex == null || pk.getName() == null) {
            return true;
        }

        return pk.getName().equalsIgnoreCase(backingIndex.getName());
    }
}
