package com.dradedex.liquibase.ext.license;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.change.ChangeFactory;
import liquibase.exception.ValidationErrors;
import liquibase.license.LicenseServiceUtils;
import liquibase.license.pro.LicenseTier;

/**
 * The license check of change types that need a license.
 */
public final class LicenseValidationChange {

    private LicenseValidationChange() {
    }

    /**
     * An error naming the change when no valid license of the tier is installed, no error
     * otherwise.
     */
    public static ValidationErrors checkForValidLicense(LicenseTier tier, Change change) {
        // Built even when nothing is wrong, so callers always get a non-null ValidationErrors.
        ValidationErrors errors = new ValidationErrors(change);
        if (!LicenseServiceUtils.isProLicenseValid()) {
            // The change's registered name, the one used in changelogs, identifies it in the
            // message.
            String name = Scope.getCurrentScope().getSingleton(ChangeFactory.class).getChangeMetaData(change).getName();
            errors.addError("The '" + name + "' change type requires a valid " + tier + " license.");
        }
        return errors;
    }
}
