package com.dradedex.liquibase.ext.license;

import liquibase.database.Database;
import liquibase.diff.output.changelog.AbstractChangeGenerator;
import liquibase.license.LicenseServiceUtils;
import liquibase.structure.DatabaseObject;

/**
 * A change generator that takes part only while a valid license is installed; subclasses narrow
 * the object types they handle.
 */
public abstract class LicenseCheckingChangeGenerator extends AbstractChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Checked on every call. PRIORITY_NONE keeps this generator from being chosen without a
        // valid license.
        return LicenseServiceUtils.isProLicenseValid() ? PRIORITY_DEFAULT : PRIORITY_NONE;
    }
}
