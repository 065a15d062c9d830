/*
 * Turns a finished schema diff into a drift verdict. It reads the DiffResult left by the diff
 * step, maps each non-empty category of missing, unexpected and changed objects to its configured
 * severity, and takes the highest as the drift exit code. The step is hidden as a command of its
 * own and joins the diff and diffChangelog pipelines through getOrder, after the steps that supply
 * its declared dependencies. Whenever detection is enabled the exit code is stored as a result.
 * When the code is non-zero and no report is due, the command fails with a message giving the
 * three counts and the two sanitized URLs.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.arguments.DriftDetectionArguments;
import com.dradedex.liquibase.ext.command.helpers.ReportCommandArguments;
import com.dradedex.liquibase.ext.diff.FormattedDiffModel;
import com.dradedex.liquibase.ext.exception.DriftThresholdExceededException;
import com.dradedex.liquibase.ext.reports.ReportArguments;

import java.util.Arrays;
import java.util.List;

import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.DiffChangelogCommandStep;
import liquibase.command.core.DiffCommandStep;
import liquibase.command.core.helpers.DbUrlConnectionArgumentsCommandStep;
import liquibase.command.core.helpers.ReferenceDbUrlConnectionCommandStep;
import liquibase.database.jvm.JdbcConnection;
import liquibase.diff.DiffResult;
import liquibase.exception.LiquibaseErrors;
import liquibase.license.LicenseServiceUtils;

public class ProDriftDetectCommandStep extends AbstractCommandStep {

    public static final String[] COMMAND_NAME = {"driftDetect"};
    public static final String DRIFT_EXIT_CODE = "driftExitCode";
    public static final String DRIFT_EXIT_MESSAGE_TEMPLATE = "ERROR: Liquibase detected drift of %d missing, %d changed, and %d unexpected objects between target '%s' and reference '%s'.%n" +
            "For additional details, inspect the output, set --format=JSON, or learn more at https://docs.liquibase.com/drift-reports.%n" +
            "Diff command exited with error code %d";

    static {
        new CommandBuilder(COMMAND_NAME);
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{
                COMMAND_NAME
        };
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        // Declaring these types makes the command framework run the steps that provide them before
        // this one. run casts the DriftDetectionArguments dependency without a null check, so it
        // depends on this declaration.
        return Arrays.asList(DiffResult.class, FormattedDiffModel.class, DriftDetectionArguments.class, ReportCommandArguments.class);
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        // Only the driftDetect definition itself is hidden from help; the diff commands this step
        // joins stay visible.
        if (Arrays.equals(commandDefinition.getName(), COMMAND_NAME)) {
            commandDefinition.setHidden(true);
        }
    }

    @Override
    public int getOrder(CommandDefinition commandDefinition) {
        final int result = super.getOrder(commandDefinition);
        // A negative base order marks a command whose names this step doesn't define, and such
        // commands keep that order, so the step stays out of them. diff and diffChangelog are the
        // exceptions and, like driftDetect, get 1110. Example: update yields a negative order and
        // it is returned as is, while diff also yields a negative order but falls through to 1110.
        if (result < 0 &&
                !commandDefinition.getName()[0].equals(DiffCommandStep.COMMAND_NAME[0]) &&
                !commandDefinition.getName()[0].equals(DiffChangelogCommandStep.COMMAND_NAME[0])) {
            return result;
        }
        return 1110;
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        DriftDetectionArguments arguments = (DriftDetectionArguments) commandScope.getDependency(DriftDetectionArguments.class);
        // Nothing is checked or recorded while drift detection is disabled, so the license check
        // only runs when detection is enabled.
        if (arguments.isEnabled()) {
            LicenseServiceUtils.checkProLicenseAndThrowException(DiffCommandStep.COMMAND_NAME);
            detectDrift(resultsBuilder, arguments);
        }
    }

    void detectDrift(CommandResultsBuilder resultsBuilder, DriftDetectionArguments arguments) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        {
            DiffResult diffResult = (DiffResult) resultsBuilder.getResult(DiffCommandStep.DIFF_RESULT.getName());
            // Each exit code stays 0 unless its category has at least one object, so the
            // severities of empty categories never count.
            int missingExitCode = 0;
            int unexpectedExitCode = 0;
            int changedExitCode = 0;
            if (!diffResult.getMissingObjects().isEmpty()) {
                missingExitCode = arguments.getMissingSeverity();
            }
            if (!diffResult.getUnexpectedObjects().isEmpty()) {
                unexpectedExitCode = arguments.getUnexpectedSeverity();
            }
            if (!diffResult.getChangedObjects().isEmpty()) {
                changedExitCode = arguments.getChangedSeverity();
            }
            int exitCode = 0;
            // A category whose configured severity is 0 counts like an empty one, so drift found
            // only in such categories takes the else branch and records 0.
            if (missingExitCode != 0 || unexpectedExitCode != 0 || changedExitCode != 0) {
                // The highest severity wins. Example: missing severity 2, changed severity 4, no
                // unexpected objects gives max(2, max(0, 4)) = 4.
                exitCode = Math.max(missingExitCode, Math.max(unexpectedExitCode, changedExitCode));
                // The code is recorded before the report check, so the result exists both when
                // this step returns early and when it fails the command itself.
                resultsBuilder.addResult(DRIFT_EXIT_CODE, exitCode);
                // When a drift report is due, the report step fails the command after writing it.
                ReportArguments reportArguments = (ReportArguments) commandScope.getDependency(ReportCommandArguments.class);
                if (reportArguments != null && !reportArguments.ignoreReport()) {
                    return;
                }
                String targetUrl = commandScope.getArgumentValue(DbUrlConnectionArgumentsCommandStep.URL_ARG);
                String referenceTargetUrl = commandScope.getArgumentValue(ReferenceDbUrlConnectionCommandStep.REFERENCE_URL_ARG);
                // Only the sanitized forms of the two URLs go into the message and the error
                // details.
                String sanitizedTargetUrl = JdbcConnection.sanitizeUrl(targetUrl);
                String sanitizedReferenceUrl = JdbcConnection.sanitizeUrl(referenceTargetUrl);
                final String driftMessage = String.format(DRIFT_EXIT_MESSAGE_TEMPLATE,
                        diffResult.getMissingObjects().size(),
                        diffResult.getChangedObjects().size(),
                        diffResult.getUnexpectedObjects().size(),
                        sanitizedTargetUrl,
                        sanitizedReferenceUrl,
                        exitCode);
                final Throwable driftCause = LiquibaseErrors.enrich(
                    new DriftThresholdExceededException(),
                    "LB-DBO-0003",
                    driftMessage,
                    sanitizedTargetUrl,
                    sanitizedReferenceUrl
                );
                // commandFailed builds the failure from the message and exit code, and the
                // enriched drift exception is attached as its cause before it is thrown.
                throw (Exception) resultsBuilder.commandFailed(driftMessage, exitCode, true).initCause(driftCause);
            } else {
                // When there is no counted drift, exit code 0 is still recorded, so the result is
                // present on every enabled run.
                resultsBuilder.addResult(DRIFT_EXIT_CODE, exitCode);
            }
        }
    }
}
