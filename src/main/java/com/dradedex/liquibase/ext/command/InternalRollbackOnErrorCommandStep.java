package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.changelog.ExecutionBoundaries;
import com.dradedex.liquibase.ext.command.helpers.RollbackOnErrorArgument;
import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import liquibase.Liquibase;
import liquibase.Scope;
import liquibase.change.AbstractChange;
import liquibase.change.Change;
import liquibase.change.DbmsTargetedChange;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.visitor.DefaultChangeExecListener;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandFailedException;
import liquibase.command.CommandResults;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.DatabaseChangelogCommandStep;
import liquibase.command.core.helpers.DbUrlConnectionArgumentsCommandStep;
import liquibase.database.Database;
import liquibase.database.DatabaseList;
import liquibase.database.core.DB2Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.CommandValidationException;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.LiquibaseException;
import liquibase.exception.LockException;
import liquibase.exception.MigrationFailedException;
import liquibase.exception.RollbackFailedException;
import liquibase.exception.ValidationErrors;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.executor.LoggingExecutor;
import liquibase.license.LicenseServiceUtils;
import liquibase.lockservice.LockService;
import liquibase.lockservice.LockServiceFactory;
import liquibase.logging.Logger;
import liquibase.logging.mdc.customobjects.ChangesetsRolledback;
import liquibase.report.UpdateReportParameters;
import liquibase.resource.ResourceAccessor;
import liquibase.statement.SqlStatement;

/**
 * Internal command step that runs after a failed update. It rethrows the failure unless
 * rollback-on-error applies. Otherwise it rolls back the failed changeset and the changesets
 * deployed before it, then still ends with a command failure.
 */
public class InternalRollbackOnErrorCommandStep extends AbstractCommandStep {

    private static final ResourceBundle coreBundle = ResourceBundle.getBundle("liquibase/i18n/liquibase-core");

    protected static final String MSG_COULD_NOT_RELEASE_LOCK = coreBundle.getString("could.not.release.lock");

    private static final String CHANGE_SET_DOES_NOT_SUPPORT_ROLLBACK_ERROR_MESSAGE = "ERROR: There was an error with changeset '%s' by author '%s' in file '%s'. The --rollback-on-error flag was set, but at least one changeset in this deployment does not contain a rollback so no changeset in this deployment will be auto-rolled back.";

    private static final String ROLLBACK_ON_ERROR_WILL_BE_EXECUTED = "ERROR: There was an error with changeset '%s' by author '%s' in file '%s'. The --rollback-on-error flag was set, so all changes from this deployment will be rolled back.";

    private static final String NO_CHANGE_SETS_TO_ROLLBACK = "ERROR: There was an error with changeset '%s' by author '%s' in file '%s'. The --rollback-on-error flag was set, but no deployed changesets to rollback were found.";

    private static final String PARTIAL_CHANGE_SETS_TO_ROLLBACK = "INFO: Incomplete deployment detected from changeset '%s' by author '%s' in file '%s'. Rolling back deployed changes from this changeset.";

    private static final String PARTIAL_CHANGE_SETS_TO_ROLLBACK_COMPLETE = "INFO: Successfully rolled back changes from the incomplete deployment.";

    private static final String FAILED_CHANGE_SET_OWN_ROLLBACK_EXECUTING = "INFO: Executing user-defined rollback for failed changeset '%s' by author '%s' in file '%s'.";

    private static final String FAILED_CHANGE_SET_OWN_ROLLBACK_COMPLETE = "INFO: Successfully executed user-defined rollback for the failed changeset.";

    private static final String FAILED_CHANGE_SET_OWN_ROLLBACK_FAILED = "ERROR: User-defined rollback for failed changeset '%s' by author '%s' in file '%s' also failed. Manual intervention is required to restore database state.";

    private static final String ROLLBACK_ON_ERROR_COMPLETE = "ERROR: Liquibase operation encountered an error during deployment from changelog %s, and rollback-on-error is set to true. Changes have been rolled back successfully!";

    public static final String[] COMMAND_NAME = {"internalRollbackOnError"};

    public static final CommandArgumentDefinition<Boolean> ROLLBACK_ON_ERROR_ARG;
    public static final CommandArgumentDefinition<Exception> EXCEPTION_ARG;

    public static final CommandArgumentDefinition<DefaultChangeExecListener> LISTENER;

    public static final CommandArgumentDefinition<UpdateReportParameters> UPDATE_REPORT_PARAMETERS_ARG;

    /**
     * Stand-in shown instead of the real update report parameters when argument values are obfuscated.
     */
    static final class RedactedUpdateReportParameters extends UpdateReportParameters {
        /**
         * Only this text is printed in place of the report contents.
         */
        static final String REDACTED = "UpdateReportParameters[redacted]";

        @Override
        public String toString() {
            return REDACTED;
        }
    }

    static {

        CommandBuilder rollbackOnErrorBuilder = new CommandBuilder(COMMAND_NAME);

        ROLLBACK_ON_ERROR_ARG = rollbackOnErrorBuilder.argument("rollbackOnError", Boolean.class).defaultValue
                (false).build();

        EXCEPTION_ARG = rollbackOnErrorBuilder.argument("exception", Exception.class).required().build();

        LISTENER = rollbackOnErrorBuilder.argument("listener", DefaultChangeExecListener.class).required().build();


        UPDATE_REPORT_PARAMETERS_ARG = rollbackOnErrorBuilder
                .argument("updateReportParameters", UpdateReportParameters.class)
                .setValueObfuscator(value -> value == null ? null
                        : new RedactedUpdateReportParameters())
                .build();
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        super.adjustCommandDefinition(commandDefinition);
        // Marked internal so the step runs only as a nested command built by executeCommand.
        commandDefinition.setInternal(true);
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        // The Database read at the start of run comes from this declared dependency.
        return Collections.singletonList(Database.class);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
    	final Logger log = Scope.getCurrentScope().getLog(getClass());

        CommandScope commandScope = resultsBuilder.getCommandScope();
        Exception failure = commandScope.getConfiguredValue(EXCEPTION_ARG).getValue();
        final boolean rollbackOnError = findRollbackOnErrorArg(commandScope);

        final UpdateReportParameters updateReport = commandScope.getConfiguredValue(UPDATE_REPORT_PARAMETERS_ARG).getValue();

        // Every failure that is not a LiquibaseException caused directly by
        // MigrationFailedException is rethrown unchanged, as is any failure when rollback-on-error
        // was not requested.
        if (!isMigrationFailure(failure) || !rollbackOnError) {
            throw failure;
        }

        // This cast cannot fail, because isMigrationFailure already proved the type.
        LiquibaseException maybeMigrationException = (LiquibaseException) failure;
        // The license is checked only once a rollback would actually run, so plain rethrows never
        // need it.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            throw new CommandValidationException(LiquibaseErrors.message("LB-LIC-0001", "https://vendor.example/trial"), maybeMigrationException);
        }
        rollBackDeployment(resultsBuilder, commandScope, updateReport, log);
    }

    /**
     * The rollback behind the licence check: rolls back the failed deployment and ends with a command failure.
     */
    void rollBackDeployment(CommandResultsBuilder resultsBuilder, CommandScope commandScope,
                            UpdateReportParameters updateReport, Logger log) throws Exception {

        Database database = (Database) commandScope.getDependency(Database.class);

        DefaultChangeExecListener listener = commandScope.getConfiguredValue(LISTENER).getValue();

        // Only the first failed changeset drives the rollback. An empty list becomes a
        // LiquibaseException instead of the original failure.
        ChangeSet failedChangeSet = listener.getFailedChangeSets().stream().findFirst().orElseThrow
            (() -> new LiquibaseException("Failed changeset not found."));

        // Changes of the failed changeset that were already deployed before it failed
        final List<Change> deployedChangesFromFailedChangeSet = listener.getDeployedChanges(failedChangeSet);

        final List<ChangeSet> changeSetsToRollback = listener.getDeployedChangeSets();

        String changeLogFile = failedChangeSet.getChangeLog().getFilePath();
        Liquibase liquibase = new Liquibase(changeLogFile, Scope.getCurrentScope().getResourceAccessor(), database);

        LockService lockService = LockServiceFactory.getInstance().getLockService(database);

        // Partial changeset that collects the already deployed changes of the failed changeset
        ChangeSet partialChangeSet = new ChangeSet(failedChangeSet.getId(), failedChangeSet.getAuthor(), false, false, failedChangeSet.getFilePath(), failedChangeSet.getContextFilter().toString(), null, liquibase.getDatabaseChangeLog());

        final boolean hasPartialChangeSetToRollback = !deployedChangesFromFailedChangeSet.isEmpty();
        // Checks if the failed changeset has the custom rollbacks and if it's meant to be run (or has been run)
        final boolean runsFailedChangeSetOwnRollback = shouldRunFailedChangeSetOwnRollback(failedChangeSet, database, listener);
        final boolean hasChangeSetsToRollback = !changeSetsToRollback.isEmpty();
        // An empty list gives true here, so having no prior changesets never triggers the abort by
        // itself.
        final boolean allChangeSetsSupportRollback = changeSetsToRollback.stream().allMatch(changeSetToCheck -> changeSetToCheck.supportsRollback(database));

        // Nothing was deployed, so the only possible action is the failed changeset's own
        // rollback. Without one, the command fails with exit code 1.
        if (!hasChangeSetsToRollback && !hasPartialChangeSetToRollback) {
            if (!runsFailedChangeSetOwnRollback) {
                // Failed changeset never applied and has no manual rollback either
                throw resultsBuilder.commandFailed(
                        String.format(NO_CHANGE_SETS_TO_ROLLBACK,
                                failedChangeSet.getId(),
                                failedChangeSet.getAuthor(),
                                failedChangeSet.getFilePath()), 1);
            }
            // runsFailedChangeSetOwnRollback is true: failed changeset has manual rollback to run
            throw runFailedChangeSetOwnRollback(resultsBuilder, failedChangeSet, database,
                    lockService, changeLogFile, updateReport, log);
        }

        /*
         * PostgreSQL, MSSQL and DB2 skip the partial rollback of the failed changeset unless
         * FORCE_ROLLBACK_ON_ERROR_PARTIAL_CHANGES is set to true.
         */
        final boolean vendorSkipsPartialRollback = ((database instanceof PostgresDatabase || database instanceof MSSQLDatabase || database instanceof DB2Database) && !LiquibaseProConfiguration.FORCE_ROLLBACK_ON_ERROR_PARTIAL_CHANGES.getCurrentValue());
        // Example: on PostgreSQL with the force flag unset, the partial rollback runs only if the
        // failed changeset committed outside the transaction.
        final boolean shouldRollbackPartialChanges = partialRollbackRuns(vendorSkipsPartialRollback, failedChangeSet, database);

        // Unified abort check. Fires when:
        //   (a) any prior changeset in the deployment lacks a rollback, OR
        //   (b) the failed changeset's own partial changes are not rollback-able, the failed changeset
        //       does not run its own rollback and the automatic partial rollback runs.
        final boolean changeSetsAbort =
            (hasChangeSetsToRollback && !allChangeSetsSupportRollback)
                || partialChangesBlockRollback(deployedChangesFromFailedChangeSet, database,
                    runsFailedChangeSetOwnRollback, shouldRollbackPartialChanges);

        if (changeSetsAbort) {
            throw resultsBuilder.commandFailed(
                    String.format(CHANGE_SET_DOES_NOT_SUPPORT_ROLLBACK_ERROR_MESSAGE,
                            failedChangeSet.getId(),
                            failedChangeSet.getAuthor(),
                            failedChangeSet.getFilePath()), 1);
        }

        String rollbackErrorMsg = String.format(ROLLBACK_ON_ERROR_WILL_BE_EXECUTED,
                failedChangeSet.getId(),
                failedChangeSet.getAuthor(),
                failedChangeSet.getFilePath());
        // hey, they asked for rollback-on-error. Let's do what they say
        Scope.getCurrentScope().getUI().sendMessage(rollbackErrorMsg);
        // The update report is optional, and when it is null only the UI message is sent.
        if (null != updateReport) {
            updateReport.getOperationInfo().setOperationOutcomeErrorMsg(rollbackErrorMsg);
        }

        // The newest deployment is undone first, for example deployed A, B, C is rolled back C, B,
        // A.
        Collections.reverse(changeSetsToRollback);

        // A single lock covers the own rollback, the partial rollback and every nested rollback.
        // The finally releases it even though the try always ends by throwing.
        lockService.waitForLock();
        // changesets that have been rolled back
        List<ChangeSet> processedChangesets = new ArrayList<>();

        try {
            // When the failed changeset's own rollback succeeds, it replaces the automatic partial
            // rollback of its deployed changes.
            boolean usedFailedOwnRollback = false;

            // Run failed changeset's own rollback for failed changeset
            if (runsFailedChangeSetOwnRollback) {
                Scope.getCurrentScope().getUI().sendMessage(String.format(FAILED_CHANGE_SET_OWN_ROLLBACK_EXECUTING,
                        failedChangeSet.getId(),
                        failedChangeSet.getAuthor(),
                        failedChangeSet.getFilePath()));
                try {
                    rollback(failedChangeSet, database);
                    Scope.getCurrentScope().getUI().sendMessage(FAILED_CHANGE_SET_OWN_ROLLBACK_COMPLETE);
                    usedFailedOwnRollback = true;
                    processedChangesets.add(failedChangeSet);
                } catch (Exception e) {
                    Scope.getCurrentScope().getUI().sendMessage(String.format(FAILED_CHANGE_SET_OWN_ROLLBACK_FAILED,
                            failedChangeSet.getId(),
                            failedChangeSet.getAuthor(),
                            failedChangeSet.getFilePath()));
                    // Rethrowing here stops the partial rollback and every prior changeset
                    // rollback. The finally still records what was processed and releases the
                    // lock.
                    throw e;
                }
            }

            // Roll back (in reverse) the changes already deployed from the failed changeset
            if (hasPartialChangeSetToRollback && !usedFailedOwnRollback) {
                if (shouldRollbackPartialChanges) {
                    // Reverse the list of changes as they're added to the partial changeset
                    Collections.reverse(deployedChangesFromFailedChangeSet);
                    for (Change change : deployedChangesFromFailedChangeSet) {
                        partialChangeSet.addChange(change);
                    }
                    Scope.getCurrentScope().getUI().sendMessage(
                        String.format(PARTIAL_CHANGE_SETS_TO_ROLLBACK,
                            failedChangeSet.getId(),
                            failedChangeSet.getAuthor(),
                            failedChangeSet.getFilePath()));
                    rollback(partialChangeSet, database);
                    Scope.getCurrentScope().getUI().sendMessage(PARTIAL_CHANGE_SETS_TO_ROLLBACK_COMPLETE);
                } else {
                    // Here the deployed partial changes are left in place, and only a log entry
                    // records it.
                    log.info(String.format("Skipping partial rollback changeset due to detected DBMS (%s)", database.getShortName()));
                }
            }

            for (ChangeSet changeSet : changeSetsToRollback) {
                String changeLogForChangeSet = changeSet.getChangeLog().getFilePath();
                // Each prior changeset is rolled back through its own nested
                // rollback-one-changeset command, using its own changelog path.
                CommandScope liquibaseCommand = createRollbackOneChangeSetCommand(changeLogForChangeSet,
                        changeSet,
                        database);

                CommandResults commandResults =
                        InternalCommandScopeValidationFilter.executeAsNested(liquibaseCommand);

                // The nested command's "processedChangesets" result is expected to be a list of
                // ChangeSet.
                processedChangesets.addAll((List<ChangeSet>) commandResults.getResult("processedChangesets"));
            }

            // These MDC values are written before the final throw, so the log entries of that
            // failure carry them.
            Scope.getCurrentScope().addMdcValue("changesetsRolledback",
                    ChangesetsRolledback.fromChangesetList(processedChangesets));
            Scope.getCurrentScope().addMdcValue("changelogFile", changeLogFile);
            Scope.getCurrentScope().addMdcValue("liquibaseInternalCommand", COMMAND_NAME[0]);

            // The deployment itself failed, so even a complete rollback ends as a command failure
            // with exit code 1.
            throw resultsBuilder.commandFailed(
                    String.format(
                            ROLLBACK_ON_ERROR_COMPLETE,
                            changeLogFile),
                    1,
                    true);
        } finally {
            // Rewritten here so that an exception from any rollback still leaves the MDC listing
            // the changesets undone so far.
            Scope.getCurrentScope().addMdcValue("changesetsRolledback",
                    ChangesetsRolledback.fromChangesetList(processedChangesets));
            try {
                lockService.releaseLock();
            } catch (LockException e) {
                // A failed lock release is only logged, so it does not replace the exception
                // already on its way out.
                log.severe(MSG_COULD_NOT_RELEASE_LOCK, e);
            }
        }
    }

    private CommandScope createRollbackOneChangeSetCommand(
            String changeLog,
            ChangeSet changeSet,
            Database database
    ) throws CommandExecutionException {

        // Always force rollback
        Map<String, Object> argsMap = new HashMap<>();
        argsMap.put(DatabaseChangelogCommandStep.CHANGELOG_FILE_ARG.getName(), changeLog);
        // The nested command reuses the same Database connection rather than opening a new one.
        argsMap.put(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG.getName(), database);
        argsMap.put(RollbackOneChangesetCommandStep.CHANGESET_ID_ARG.getName(), changeSet.getId());
        argsMap.put(RollbackOneChangesetCommandStep.CHANGESET_AUTHOR_ARG.getName(), changeSet.getAuthor());
        argsMap.put(RollbackOneChangesetCommandStep.CHANGESET_PATH_ARG.getName(), changeSet.getFilePath());
        argsMap.put(RollbackOneChangesetCommandStep.FORCE_ARG.getName(), Boolean.TRUE);
        // MDC logging is turned off in the nested command because this step writes the combined
        // list itself.
        argsMap.put(RollbackOneChangesetCommandStep.SHOULD_LOG_MDC_CHANGESETS_ROLLED_BACK.getName(), false);

        CommandScope liquibaseCommand = new CommandScope(RollbackOneChangesetCommandStep.COMMAND_NAME[0]);
        for (Map.Entry<String, Object> entry : argsMap.entrySet()) {
            liquibaseCommand.addArgumentValue(entry.getKey(), entry.getValue());
        }
        return liquibaseCommand;
    }

    private void addRollbackCompleteMdc(List<ChangeSet> rolledBack, String changeLogFile) {
        Scope.getCurrentScope().addMdcValue("changesetsRolledback",
                ChangesetsRolledback.fromChangesetList(rolledBack));
        Scope.getCurrentScope().addMdcValue("changelogFile", changeLogFile);
        Scope.getCurrentScope().addMdcValue("liquibaseInternalCommand", COMMAND_NAME[0]);
    }

    /**
    * Decides whether the failed changeset's own user-defined rollback should run. It always runs
    * for a changeset executed outside the JDBC transaction. Otherwise it needs autocommit mode or
    * auto-committed DDL, and the failed changeset must have committed statements or run custom changes.
    */
    private boolean shouldRunFailedChangeSetOwnRollback(
            ChangeSet failedChangeSet,
            Database database,
            DefaultChangeExecListener listener
    ) {
        // Without a custom rollback block, the own rollback never runs, even outside the JDBC
        // transaction.
        if (!failedChangeSet.hasCustomRollbackChanges()) {
            return false;
        }
        // Work done outside the JDBC transaction has always been committed, so the own rollback
        // runs without further checks.
        if (ExecutionBoundaries.runsOutsideTheJdbcTransaction(failedChangeSet)) {
            return true;
        }
        // With neither autocommit nor auto-committed DDL, the own rollback is skipped here. DDL is
        // auto-committed where the database runs no DDL in a transaction.
        if (!database.getAutoCommitMode() && database.supportsDDLInTransaction()) {
            return false;
        }
        // Autocommit (or DDL-auto-commit): only run when the failed changeset committed statements or
        // ran custom changes, that is when the listener saw any of its changes (custom ones included) run.
        return !listener.getDeployedChanges(failedChangeSet).isEmpty();
    }

    /**
    * Whether the automatic partial rollback of the failed changeset runs: always, unless the vendor
    * skips it and the failed changeset did not commit outside the transaction.
    */
    static boolean partialRollbackRuns(boolean vendorSkipsPartialRollback, ChangeSet failedChangeSet, Database database) {
        // Example: with vendorSkipsPartialRollback false the result is always true, and with it
        // true the result depends on an outside commit.
        return !vendorSkipsPartialRollback
                || ExecutionBoundaries.committedOutsideTheTransaction(failedChangeSet, database);
    }

    /**
    * Whether any of the failed changeset's already-deployed partial changes cannot be rolled back while
    * the failed changeset does not run its own rollback and the automatic partial rollback runs.
    */
    static boolean partialChangesBlockRollback(
            List<Change> deployedChangesFromFailedChangeSet,
            Database database,
            boolean runsFailedChangeSetOwnRollback,
            boolean partialRollbackRuns
    ) {
        // All four conditions must hold. Example: two deployed changes where one does not support
        // rollback, with no own rollback and the partial rollback running, gives true.
        return !deployedChangesFromFailedChangeSet.isEmpty()
                && !runsFailedChangeSetOwnRollback
                && partialRollbackRuns
                && !deployedChangesFromFailedChangeSet.stream().allMatch(change -> change.supportsRollback(database));
    }

    /**
    * Runs the failed changeset's own user-defined rollback when no other changesets or partial changes
    * need rolling back. Returns the command failure to throw once the rollback succeeded; rethrows the
    * error if the rollback itself failed.
    */
    private CommandFailedException runFailedChangeSetOwnRollback(CommandResultsBuilder resultsBuilder,
                                                  ChangeSet failedChangeSet,
                                                  Database database,
                                                  LockService lockService,
                                                  String changeLogFile,
                                                  UpdateReportParameters updateReport,
                                                  Logger log) throws Exception {
        String rollbackErrorMsg = String.format(ROLLBACK_ON_ERROR_WILL_BE_EXECUTED,
                failedChangeSet.getId(),
                failedChangeSet.getAuthor(),
                failedChangeSet.getFilePath());
        Scope.getCurrentScope().getUI().sendMessage(rollbackErrorMsg);
        if (null != updateReport) {
            updateReport.getOperationInfo().setOperationOutcomeErrorMsg(rollbackErrorMsg);
        }

        lockService.waitForLock();
        // This flag decides whether the MDC lists the failed changeset or an empty list.
        boolean rollbackSucceeded = false;
        try {
            Scope.getCurrentScope().getUI().sendMessage(String.format(
                    FAILED_CHANGE_SET_OWN_ROLLBACK_EXECUTING,
                    failedChangeSet.getId(),
                    failedChangeSet.getAuthor(),
                    failedChangeSet.getFilePath()));
            rollback(failedChangeSet, database);
            rollbackSucceeded = true;
            Scope.getCurrentScope().getUI().sendMessage(FAILED_CHANGE_SET_OWN_ROLLBACK_COMPLETE);
            // The failure is returned rather than thrown so that the caller throws it. The finally
            // still runs before the return.
            return resultsBuilder.commandFailed(
                    String.format(ROLLBACK_ON_ERROR_COMPLETE, changeLogFile), 1, true);
        } catch (Exception e) {
            Scope.getCurrentScope().getUI().sendMessage(String.format(
                    FAILED_CHANGE_SET_OWN_ROLLBACK_FAILED,
                    failedChangeSet.getId(),
                    failedChangeSet.getAuthor(),
                    failedChangeSet.getFilePath()));
            throw e;
        } finally {
            addRollbackCompleteMdc(rollbackSucceeded
                    ? Collections.singletonList(failedChangeSet)
                    : Collections.emptyList(), changeLogFile);
            try {
                lockService.releaseLock();
            } catch (LockException e) {
                log.severe(MSG_COULD_NOT_RELEASE_LOCK, e);
            }
        }
    }

    private void rollback(ChangeSet changeSet, Database database) throws RollbackFailedException {
        Executor originalExecutor = setupCustomExecutorIfNecessary(changeSet, database);
        try {
            // Autocommit is switched on for changesets not run in a transaction, but only on
            // databases that support DDL in a transaction. The finally turns it back off.
            if (database.supportsDDLInTransaction()) {
                database.setAutoCommit(!changeSet.isRunInTransaction());
            }

            if (changeSet.hasCustomRollbackChanges()) {
                List<SqlStatement> statements = new LinkedList<SqlStatement>();
                for (Change change : changeSet.getRollback().getChanges()) {

                    // Rollback changes targeted at another DBMS are skipped, not failed.
                    if ((change instanceof DbmsTargetedChange)
                            && !DatabaseList.definitionMatches(((DbmsTargetedChange) change).getDbms(), database, true)) {
                        continue;
                    }

                    ValidationErrors errors = change.validate(database);
                    if (errors.hasErrors()) {
                        // Statements are first collected and run only together afterwards. A
                        // validation error therefore stops the rollback before any statement runs.
                        throw new RollbackFailedException("Rollback statement failed validation: " + errors
                        );
                    }

                    SqlStatement[] changeStatements = change.generateStatements(database);
                    // A change that generates null statements adds nothing to the list.
                    if (changeStatements != null) {
                        statements.addAll(Arrays.asList(changeStatements));
                    }

                }

                // A custom rollback whose changes were all skipped executes nothing.
                if (!statements.isEmpty()) {
                    database.executeRollbackStatements(statements.toArray(new SqlStatement[]{}), changeSet.getSqlVisitors());
                }
            } else {
                List<Change> changes = changeSet.getChanges();
                // Without a custom rollback, changes are undone from last to first. Example:
                // changes X, Y are undone Y, then X.
                for (int i = changes.size() - 1; i >= 0; i--) {
                    Change change = changes.get(i);
                    database.executeRollbackStatements(change, changeSet.getSqlVisitors());
                }
            }

            // Changesets outside a transaction are not committed here.
            if (changeSet.isRunInTransaction()) {
                database.commit();
            }
            Scope.getCurrentScope().getLog(getClass()).fine("ChangeSet " + changeSet+" has been successfully rolled back.");
        } catch (Exception e) {
            try {
                // An error from the database rollback is swallowed so that the original cause is
                // the one wrapped in RollbackFailedException.
                database.rollback();
            } catch (DatabaseException e1) {
                // ignore
            }

            throw new RollbackFailedException(e);
        } finally {
            // The original executor is put back in every case, including after a failure.
            Scope.getCurrentScope().getSingleton(ExecutorService.class).setExecutor("jdbc", database, originalExecutor);
            if (!changeSet.isRunInTransaction() && database.supportsDDLInTransaction()) {
                try {
                    database.setAutoCommit(false);
                } catch (DatabaseException e) {
                    Scope.getCurrentScope().getLog(getClass()).warning("Could not resetInternalState autocommit", e);
                }
            }
        }
    }


    private Executor setupCustomExecutorIfNecessary(ChangeSet changeSet, Database database) {
        Executor originalExecutor;
        originalExecutor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        // A custom executor is used only when runWith is set and the current executor is not a
        // LoggingExecutor. The original is returned either way, for restoring.
        if (changeSet.getRunWith() != null && !(originalExecutor instanceof LoggingExecutor)) {
            String executorName = ChangeSet.lookupExecutor(changeSet.getRunWith());

            Executor customExecutor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor(executorName, database);
            Scope.getCurrentScope().getSingleton(ExecutorService.class).setExecutor("jdbc", database, customExecutor);


            List<Change> changes = changeSet.getChanges();
            for (Change change : changes) {
                if (!(change instanceof AbstractChange)) {
                    continue;
                }
                // The custom executor takes the resource accessor of the first AbstractChange that
                // has one.
                ResourceAccessor resourceAccessor = ((AbstractChange) change).getResourceAccessor();
                if (resourceAccessor != null) {
                    customExecutor.setResourceAccessor(resourceAccessor);
                    break;
                }
            }
        }
        return originalExecutor;
    }

    /**
     * Checks both the configured value AND any dependency that may have been added by
     * RollbackOnErrorArgument. Rollback-on-error is requested if either of them is true.
     */
    private boolean findRollbackOnErrorArg(CommandScope commandScope) {
        // The dependency may be null, and null counts as not requested.
        Boolean argument = commandScope.getConfiguredValue(ROLLBACK_ON_ERROR_ARG).getValue();
        Boolean dependency = (Boolean) commandScope.getDependency(RollbackOnErrorArgument.class);
        return rollbackOnErrorRequested(argument, dependency);
    }

    /**
     * Whether rollback-on-error was requested, either by a "rollbackOnError" value of true in the
     * current scope or by any of the given values being true.
     */
    private static boolean rollbackOnErrorRequested(Boolean... values) {
        // A true "rollbackOnError" in the current scope overrides the given values. Example: with
        // (null, false) and the scope unset, the result is false.
        if (Boolean.TRUE.equals(Scope.getCurrentScope().get("rollbackOnError", Boolean.class))) {
            return true;
        }
        return Arrays.stream(values).anyMatch(Boolean.TRUE::equals);
    }

    /**
     * Executes the internal rollback-on-error command if the listener is a {@link DefaultChangeExecListener},
     * otherwise rethrows the given exception.
     *
     * @param database                The generic {@link Database}
     * @param changeExecListener      The {@link Object} instance that listens to changes in databases
     * @param exception               The {@link Exception} the update failed with
     * @param shouldRollback          The {@link Boolean} value to indicate whether to rollback or not
     * @param updateReportParameters  The {@link UpdateReportParameters} data object
     * @throws Exception              If general error happens
     */
    public static void executeCommandOrRethrow(Database database, Object changeExecListener, Exception exception, Boolean shouldRollback, UpdateReportParameters updateReportParameters) throws Exception {
        // Only a DefaultChangeExecListener records the deployed changesets that the rollback
        // needs.
        if (changeExecListener instanceof DefaultChangeExecListener defaultListener) {
            executeCommand(database, defaultListener, exception, shouldRollback, updateReportParameters);
            return;
        }
        // A caller-supplied listener records no changesets to roll back. Only warn when rollback-on-error
        // was requested AND the failure is a migration failure.
        if (rollbackOnErrorRequested(shouldRollback)
                && changeExecListener != null
                && isMigrationFailure(exception)) {
            String message = "Rollback-on-error was skipped: the update ran with a caller-supplied "
                    + "ChangeExecListener (" + changeExecListener.getClass().getName()
                    + ") that is not a DefaultChangeExecListener, so it recorded no changesets to "
                    + "roll back. Wrap the listener in a DefaultChangeExecListener to enable rollback-on-error.";
            Scope.getCurrentScope().getUI().sendMessage("WARNING: " + message);
            Scope.getCurrentScope().getLog(InternalRollbackOnErrorCommandStep.class).warning(message);
        }
        throw exception;
    }

    /**
     * Whether the failure is a LiquibaseException whose cause is a MigrationFailedException.
     */
    private static boolean isMigrationFailure(Exception failure) {
        // Only the direct cause is checked, so a MigrationFailedException nested deeper does not
        // count.
        return (failure instanceof LiquibaseException)
                && failure.getCause() instanceof MigrationFailedException;
    }

    /**
     * Executes the internal rollback-on-error command.
     *
     * @param database                The generic {@link Database}
     * @param changeExecListener      The {@link DefaultChangeExecListener} instance that listens to changes in databases
     * @param exception               The {@link Exception} the update failed with
     * @param shouldRollback          The {@link Boolean} value to indicate whether to rollback or not
     * @param updateReportParameters  The {@link UpdateReportParameters} data object
     * @throws Exception              The update's failure, or the command failure that reports the rollback
     */
    public static void executeCommand(Database database, DefaultChangeExecListener changeExecListener, Exception exception, Boolean shouldRollback, UpdateReportParameters updateReportParameters) throws Exception {
        CommandScope rollbackOnErrorCommand = new CommandScope(COMMAND_NAME[0]);
        rollbackOnErrorCommand.addArgumentValue(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG, database);
        rollbackOnErrorCommand.addArgumentValue(EXCEPTION_ARG, exception);
        rollbackOnErrorCommand.addArgumentValue(LISTENER, changeExecListener);
        // The rollback flag goes in under this step's own rollbackOnError argument, the one run()
        // reads.
        rollbackOnErrorCommand.addArgumentValue(ROLLBACK_ON_ERROR_ARG, shouldRollback);
        rollbackOnErrorCommand.addArgumentValue(UPDATE_REPORT_PARAMETERS_ARG, updateReportParameters);

        // This call always ends in an exception, either the original failure or the command
        // failure that reports the rollback.
        try {
            InternalCommandScopeValidationFilter.executeAsNested(rollbackOnErrorCommand);
        } catch (CommandValidationException e) {
            // A validation error of the nested command itself must not hide the update's failure;
            // run()'s own licence error carries that failure as its cause and passes through.
            if (e.getCause() == exception) {
                throw e;
            }
            exception.addSuppressed(e);
            throw exception;
        }
    }

    @Override
    public boolean isInternal() {
        return true;
    }
}
