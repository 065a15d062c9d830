package com.dradedex.liquibase.ext.diff.compare;

import liquibase.database.Database;
import liquibase.diff.compare.DatabaseObjectComparatorChain;
import liquibase.diff.compare.core.IndexIdentityService;
import liquibase.license.LicenseServiceUtils;
import liquibase.structure.core.Index;
import liquibase.structure.core.UniqueConstraint;

/**
 * Index identity for Pro: indexes are never matched by their columns alone, and an index backs a
 * {@link liquibase.structure.core.UniqueConstraint} when both carry the same name (ignoring case).
 */
public class ProIndexIdentityService implements IndexIdentityService {

    @Override
    public int getPriority(Database database) {
        // Without a valid Pro license this service steps aside for the standard one.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        return 2;
    }

    /**
     * Always false: a Pro index is matched by name or other means, never by covering the same
     * columns.
     */
    @Override
    public boolean areSameObjectByColumns(Index index1, Index index2, Database database,
                                          DatabaseObjectComparatorChain chain) {
        // Indexes are not considered the same just because they cover the same columns.
        return false;
    }

    @Override
    public boolean isBackingIndexForUniqueConstraint(Index index, UniqueConstraint uc, Database database) {
        // We only do the name match if both index and constraint have a name
        return index.getName() != null && uc.getName() != null && index.getName().equalsIgnoreCase(uc.getName());
    }
}
