package com.dradedex.liquibase.ext.analytics;

import java.util.logging.Level;

import liquibase.Scope;
import liquibase.analytics.LiquibaseAnalyticsListener;
import liquibase.analytics.configuration.AnalyticsArgs;
import liquibase.analytics.configuration.AnalyticsConfigurationFactory;
import liquibase.logging.Logger;

public class ProAnalyticsListener extends LiquibaseAnalyticsListener {

    @Override
    public int getPriority() {
        return 11;
    }

    @Override
    public boolean isEnabled() {
        Logger log = Scope.getCurrentScope().getLog(AnalyticsArgs.class);

        // When the dev analytics check fails, analytics is off and nothing is logged.
        if (isDevAnalyticsEnabled(log)) {

            Boolean userSuppliedEnabled = AnalyticsArgs.ENABLED.getCurrentValue();
            Level logLevel = AnalyticsArgs.LOG_LEVEL.getCurrentValue();
            // Only an explicit false disables analytics here; an unset value falls through to the
            // remote setting decided by Liquibase.
            if (Boolean.FALSE.equals(userSuppliedEnabled)) {
                log.log(logLevel, "User has disabled analytics.", null);
                return false;
            } else {
                final AnalyticsConfigurationFactory analyticsConfigurationFactory =
                        Scope.getCurrentScope().getSingleton(AnalyticsConfigurationFactory.class);

                boolean remoteAnalyticsEnabled = isProRemoteAnalyticsEnabled(analyticsConfigurationFactory);

                if (!remoteAnalyticsEnabled) {
                    log.log(logLevel, "Analytics is disabled because it was turned off by Liquibase.", null);
                    return false;
                } else {
                    log.log(logLevel, "Analytics enabled by default.", null);
                    return true;
                }
            }
        }
        return false;
    }
}
