/*
 * Replaces the diff step's result creation so that both snapshots use the Pro snapshot engine and
 * the comparison runs under SnapshotConfigurationOptimizer. createDiffResult records a start time,
 * installs the Pro snapshot factory, then takes the reference snapshot and the target snapshot and
 * times each one. It then compares them, stores a summary in the MDC and checks for broken
 * dependencies. runInProSnapshotScope exposes the command scope to code running inside each
 * snapshot, and logSnapshotDuration picks between the UI and the log by elapsed time.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.snapshot.ProSnapshotGeneratorFactory;
import com.dradedex.liquibase.ext.snapshot.SnapshotConfigurationOptimizer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.DiffCommandStep;
import liquibase.command.core.helpers.PreCompareCommandStep;
import liquibase.database.Database;
import liquibase.diff.DiffGeneratorFactory;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.output.ExcludedObjectDependencyChecker;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.logging.mdc.customobjects.DiffResultsSummary;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;

@CommandOverride(override = DiffCommandStep.class)
public class ProDiffCommandStep extends DiffCommandStep {

    /**
     * The value stored under this key is a System.nanoTime reading, which only means something
     * when subtracted from another reading taken in the same JVM.
     */
    public static final String PIPELINE_START_TIME_KEY = "proDiffCommandStep.pipelineStartTimeNanos";
    /**
     * Durations of at least one whole second go to the UI; shorter ones go only to the log.
     */
    private static final long UI_THRESHOLD_SECONDS = 1L;

    @Override
    public DiffResult createDiffResult(CommandResultsBuilder resultsBuilder) throws DatabaseException, InvalidExampleException {
        // Recorded before any snapshot work, so the stored time marks the start of the whole
        // pipeline.
        resultsBuilder.addResult(PIPELINE_START_TIME_KEY, System.nanoTime());

        CommandScope commandScope = resultsBuilder.getCommandScope();
        // Both snapshots are taken by the Pro snapshot engine.
        ProSnapshotGeneratorFactory.install();

        // Without a Database dependency in the command scope, the reference snapshot is also taken in the
        // Pro snapshot scope; otherwise only the target snapshot is.
        boolean wrapPerSnapshot = commandScope.getDependency(Database.class) == null;

        // The timer restarts before each snapshot, so each logged duration covers only its own
        // snapshot.
        long snapshotStartNanos = System.nanoTime();
        DatabaseSnapshot referenceSnapshot = wrapPerSnapshot
                ? runInProSnapshotScope(commandScope, () -> createReferenceSnapshot(resultsBuilder))
                : createReferenceSnapshot(resultsBuilder);
        logSnapshotDuration("Reference snapshot", snapshotStartNanos);

        snapshotStartNanos = System.nanoTime();
        DatabaseSnapshot targetSnapshot = runInProSnapshotScope(commandScope, () -> getTargetSnapshot(resultsBuilder));
        // A null target snapshot skips the duration message but is still passed on to the
        // comparison.
        if (targetSnapshot != null) {
            logSnapshotDuration("Target snapshot", snapshotStartNanos);
        }

        Scope.getCurrentScope().getLog(getClass()).info("Comparing snapshots...");
        // The compare control is whatever the pre-compare step stored in the results under its
        // result name.
        CompareControl compareControl = (CompareControl) resultsBuilder.getResult(PreCompareCommandStep.COMPARE_CONTROL_RESULT.getName());

        // Try-with-resources closes the optimizer after the comparison and dependency check, even
        // when either one throws.
        try (SnapshotConfigurationOptimizer ignored = SnapshotConfigurationOptimizer.install()) {
            DiffResult diffResult = performCompare(referenceSnapshot, targetSnapshot, compareControl);
            // The summary is put in the MDC before the dependency check, so it is present even if
            // that check throws.
            Scope.getCurrentScope().getMdcManager().put("diffResultsSummary", new DiffResultsSummary(diffResult));
            ExcludedObjectDependencyChecker.checkForBrokenDependencies(referenceSnapshot, targetSnapshot);
            return diffResult;
        }
    }

    DiffResult performCompare(DatabaseSnapshot reference, DatabaseSnapshot target, CompareControl compareControl) throws DatabaseException, InvalidExampleException {
        return DiffGeneratorFactory.getInstance().compare(reference, target, compareControl);
    }

    /**
     * Puts the command scope under "proSnapshotCommandScope" so the snapshot code running in the
     * child scope can reach it.
     */
    private DatabaseSnapshot runInProSnapshotScope(CommandScope commandScope, Scope.ScopedRunnerWithReturn<DatabaseSnapshot> snapshotBlock) throws DatabaseException, InvalidExampleException {
        Map<String, Object> scopeValues = new HashMap<>();
        scopeValues.put("proSnapshotCommandScope", commandScope);
        try {
            return Scope.child(scopeValues, snapshotBlock);
        } catch (DatabaseException | InvalidExampleException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedLiquibaseException(e);
        }
    }

    /**
     * Example: 125 s elapsed gives 2 minutes and a seconds part of 5, so the message is "Target
     * snapshot duration: 2m 5s"; 45 s gives "…duration: 45s".
     */
    private void logSnapshotDuration(String label, long startNanos) {
        Duration duration = Duration.ofNanos(System.nanoTime() - startNanos);
        long minutes = duration.toMinutes();
        long seconds = duration.toSecondsPart();
        String message = minutes > 0L
                ? String.format("%s duration: %dm %ds", label, minutes, seconds)
                : String.format("%s duration: %ds", label, seconds);
        // getSeconds truncates, so 0.7 s gives 0 and is only logged, appearing as "duration: 0s".
        if (duration.getSeconds() >= UI_THRESHOLD_SECONDS) {
            Scope.getCurrentScope().getUI().sendMessage(message);
        } else {
            Scope.getCurrentScope().getLog(getClass()).info(message);
        }
    }
}
