package com.dradedex.liquibase.ext.command;

import java.time.Instant;
import java.util.List;

import liquibase.Scope;
import liquibase.command.CleanUpCommandStep;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.CommandStep;
import liquibase.exception.CommandValidationException;
import liquibase.exception.LiquibaseErrors;
import liquibase.license.LicenseService;
import liquibase.license.LicenseServiceFactory;
import liquibase.license.LicenseServiceUtils;
import liquibase.license.pro.keygen.LicenseVerdict;
import liquibase.license.pro.keygen.RuntimeLicenseSource;

/**
 * Internal command step that checks the Pro license, both at validation time and when run.
 */
public class LicenseGateCommandStep implements CommandStep, CleanUpCommandStep {

    public static String[] COMMAND_NAME = {"licenseCheck"};

    /**
     * The license-required wording without the trial offer.
     */
    static final String LICENSE_REQUIRED = withoutTrialOffer(
            "Using '%s' requires a valid Liquibase Secure license. Get a free license key at https://trial.example/.");

    /**
     * Cuts the wording off where the trial offer starts, if it has one.
     */
    private static String withoutTrialOffer(final String requiredWording) {
        // Without this phrase in the wording, the text is returned whole.
        final int offerStart = requiredWording.indexOf(" Get a free license key");
        return offerStart < 0 ? requiredWording : requiredWording.substring(0, offerStart);
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public int getOrder(CommandDefinition commandDefinition) {
        // Order -1 (not applicable) leaves this step out of the license status command; every other command gets order 1.
        return commandDefinition.is(LicenseStatusCommandStep.COMMAND_NAME) ? -1 : 1;
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        //internal command, no declarations
    }

    @Override
    public void validate(final CommandScope commandScope) throws CommandValidationException {
        doLicenseCheck(commandScope);
    }

    @Override
    public void run(final CommandResultsBuilder resultsBuilder) throws Exception {
        doLicenseCheck(resultsBuilder.getCommandScope());
    }

    /**
     * Runs both at validation and at run time, so a verdict that changes between the two phases is
     * still caught.
     */
    private static void doLicenseCheck(final CommandScope commandScope) throws CommandValidationException {
        final LicenseService licenseService = Scope.getCurrentScope().getSingleton(LicenseServiceFactory.class)
                .getLicenseService();

        // A runtime license source whose verdict allows the command needs no further check.
        if (licenseService instanceof RuntimeLicenseSource) {
            // The verdict is taken at the current instant, so a license that expires between
            // validate and run is refused at run.
            final LicenseVerdict verdict = ((RuntimeLicenseSource) licenseService).verdict(Instant.now());
            if (verdict.allowed()) {
                return;
            }
            // A refused verdict is expected to carry a refusal; its typed details decide the
            // exception thrown.
            final LicenseVerdict.Refusal refusal = verdict.refusal();
            /*
             A typed refusal with an error code is thrown enriched with the refusal's details; otherwise the
             generic Pro license check below applies.
             */
            if (refusal.typed() != null && refusal.errorCode() != null) {
                // The typed refusal stays attached to the thrown exception, so callers get its
                // error code and not only the message; the host's exception holds no code, so it leads the message.
                throw LiquibaseErrors.carryEnrichment(
                        new CommandValidationException("[" + refusal.errorCode() + "] " + refusalText(commandScope,
                                (RuntimeLicenseSource) licenseService, refusal), refusal.typedCause()),
                        refusal.typed());
            }
        }

        // Reached for a non-runtime service, or for a refusal without both a typed value and an
        // error code; the generic check decides the outcome.
        LicenseServiceUtils.checkProLicenseAndThrowException(commandScope.getCommand().getName());
    }

    /**
     * The command-name refusal followed by the refusal's own message.
     */
    private static String refusalText(final CommandScope commandScope, final RuntimeLicenseSource licenseService,
                                      final LicenseVerdict.Refusal refusal) {
        final String commandName = String.join(" ", commandScope.getCommand().getName());
        // Only when no runtime license is loaded does the text keep the trial offer; otherwise the
        // shortened wording is used.
        final String namedRefusal = licenseService.getRuntimeLicense() == null
                ? String.format("Using '%s' requires a valid Liquibase Secure license. "
                        + "Get a free license key at https://trial.example/.", commandName)
                : String.format(LICENSE_REQUIRED, commandName);
        // The refusal's message always follows the command-name part, separated by one space.
        return namedRefusal + " " + refusal.message();
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        // This internal step declares no dependencies in either direction.
        return null;
    }

    @Override
    public List<Class<?>> providedDependencies() {
        return null;
    }

    @Override
    public void cleanUp(final CommandResultsBuilder resultsBuilder) {
        //nothing to clean
    }

    @Override
    public boolean isInternal() {
        return true;
    }
}
