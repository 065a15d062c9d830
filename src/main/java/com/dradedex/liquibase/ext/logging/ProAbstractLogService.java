/*
 * Base for log services that are selected only under a valid Pro license; its final priority check
 * tells the user through the UI when the license is missing.
 */
package com.dradedex.liquibase.ext.logging;

import liquibase.Scope;
import liquibase.license.LicenseServiceUtils;
import liquibase.logging.core.AbstractLogService;

public abstract class ProAbstractLogService extends AbstractLogService {
    @Override
    public final int getPriority() {
        if (LicenseServiceUtils.isProLicenseValid()) {
            return 10;
        } else {
            // Each priority check made without a valid license sends this message again.
            Scope.getCurrentScope().getUI()
                    .sendMessage("The liquibase-structured-logging extension requires a valid Liquibase Pro license. " +
                            "Get a free license key at https://liquibase.com/trial. " +
                            "Add liquibase.licenseKey=<yourKey> into your defaults file or use --license-key=<yourKey> before your command in the CLI.");
            return PRIORITY_NOT_APPLICABLE;
        }
    }
}
