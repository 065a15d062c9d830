package com.dradedex.liquibase.ext.command;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

import liquibase.Scope;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.license.LicenseService;
import liquibase.license.LicenseServiceFactory;
import liquibase.license.pro.keygen.DevVerifyKey;
import liquibase.license.pro.keygen.LicenseStatusReport;
import liquibase.license.pro.keygen.RuntimeLicenseSource;

/**
 * Emits the {@code license status} report for the selected {@link LicenseService}.
 */
public class LicenseStatusCommandStep extends AbstractCommandStep {

    public static final String[] COMMAND_NAME = {"license", "status"};

    /** The message shown when the selected service carries no runtime license. */
    public static final String NO_RUNTIME_LICENSE = "The selected license service reports no runtime license.";

    /** The message shown when no {@link LicenseService} is selected. */
    public static final String NO_LICENSE_SERVICE = "No license service is selected.";

    /** The service name reported when no service is selected. */
    static final String NO_SERVICE_NAME = "none";

    private static final String SHORT_DESCRIPTION =
            "Show what this Liquibase Secure license grants, where it was read from, and when it expires.";
    private static final String GROUP_SHORT_DESCRIPTION = "License commands";

    /** The subject checked against a service without a runtime license. */
    private static final String PRO_SUBJECT = "Liquibase Pro";

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        super.adjustCommandDefinition(commandDefinition);
        commandDefinition.setShortDescription(SHORT_DESCRIPTION);
        commandDefinition.setGroupShortDescription(new String[]{"license"}, GROUP_SHORT_DESCRIPTION);
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        return Collections.emptyList();
    }

    @Override
    public void run(final CommandResultsBuilder resultsBuilder) throws Exception {
        // A null service falls to the non-runtime branch and is reported as none.
        final LicenseService licenseService = Scope.getCurrentScope().getSingleton(LicenseServiceFactory.class)
                .getLicenseService();
        // One instant is used for both the verdict and the report, so the status and the expiry
        // shown agree.
        final Instant now = Instant.now();

        final String report;
        if (licenseService instanceof RuntimeLicenseSource) {
            report = renderRuntimeLicense((RuntimeLicenseSource) licenseService, now);
        } else {
            report = describeForeignService(licenseService);
        }

        // A line separator is appended so that the report ends with a newline.
        handleOutput(resultsBuilder, report + System.lineSeparator());
    }

    private static String renderRuntimeLicense(RuntimeLicenseSource licenseService, Instant now) {
        return LicenseStatusReport.render(
                licenseService.getRuntimeLicense(),
                licenseService.verdict(now),
                licenseService.describeSource(),
                licenseService.sourceMode(),
                licenseService.getEndpointFallbackReason(),
                DevVerifyKey.trustedKeys(),
                now);
    }

    /**
     * Renders the report for a service without a runtime license. An absent service reads
     * {@value #NO_LICENSE_SERVICE}; any other service is named after its class.
     */
    private static String describeForeignService(LicenseService licenseService) {
        if (licenseService == null) {
            return LicenseStatusReport.renderWithoutRuntimeLicense(
                    NO_SERVICE_NAME, false, NO_LICENSE_SERVICE);
        }
        return LicenseStatusReport.renderWithoutRuntimeLicense(
                licenseService.getClass().getSimpleName(),
                licenseService.licenseIsValid(PRO_SUBJECT),
                NO_RUNTIME_LICENSE);
    }
}
