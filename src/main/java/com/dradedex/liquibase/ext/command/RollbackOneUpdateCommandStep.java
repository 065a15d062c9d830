/*
 * Rolls back every changeset recorded under one deployment ID. It does so either by running each
 * changeset's own rollback through a filtered changelog iterator, or by executing a user-supplied
 * rollback script and then clearing the run status of those changesets. run delegates to doRun,
 * which checks the license and then calls rollBackDeployment. run records any failure into a
 * shared RollbackReportParameters object and generates the rollback report in its finally block
 * whether or not the rollback succeeded. rollBackDeployment refuses to act unless the force flag
 * is true, resolves or validates the deployment ID, and performs the rollback. On success it also
 * deletes tag rows belonging to that deployment from the history table, and it adds MDC values for
 * logging as it goes.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.changelog.filter.DeploymentIdFilter;
import com.dradedex.liquibase.ext.command.helpers.ReportCommandArguments;
import com.dradedex.liquibase.ext.reports.ReportArguments;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.RuntimeEnvironment;
import liquibase.Scope;
import liquibase.change.core.RawSQLChange;
import liquibase.changelog.AbstractChangeLogHistoryService;
import liquibase.changelog.ChangeLogHistoryServiceFactory;
import liquibase.changelog.ChangeLogIterator;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.RanChangeSet;
import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.changelog.visitor.ChangeExecListener;
import liquibase.changelog.visitor.DefaultChangeExecListener;
import liquibase.changelog.visitor.RollbackVisitor;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.TagCommandStep;
import liquibase.command.core.helpers.DatabaseChangelogCommandStep;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.exception.RollbackImpossibleException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.license.LicenseServiceUtils;
import liquibase.lockservice.LockService;
import liquibase.logging.Logger;
import liquibase.logging.mdc.MdcObject;
import liquibase.logging.mdc.customobjects.ChangesetsRolledback;
import liquibase.logging.mdc.customobjects.ExceptionDetails;
import liquibase.report.RollbackReportParameters;
import liquibase.util.StringUtil;

public class RollbackOneUpdateCommandStep extends AbstractRollbackOneCommand {

    /**
     * Single-element name array used for the command definition, the license check, the filter's
     * command label (element zero) and the report title.
     */
    public static final String[] COMMAND_NAME = {"rollbackOneUpdate"};
    private static final ResourceBundle coreBundle = ResourceBundle.getBundle("liquibase/i18n/liquibase-core");
    /**
     * Optional; when absent, rollBackDeployment falls back to the most recent deployment ID
     * reported by the changelog history service.
     */
    public static final CommandArgumentDefinition<String> DEPLOYMENT_ID_ARG;
    /**
     * Defaults to false, and anything other than an explicit true makes rollBackDeployment throw a
     * warning-level exception without touching the database.
     */
    public static CommandArgumentDefinition<Boolean> FORCE_ARG;
    /**
     * When set, the script's SQL replaces the per-changeset rollbacks, and the run status of the
     * deployment's changesets is removed afterwards.
     */
    public static final CommandArgumentDefinition<String> ROLLBACK_SCRIPT_ARG;
    /**
     * Hidden argument, default true; controls whether the rolled-back changesets are attached to
     * the MDC after a successful rollback.
     */
    public static final CommandArgumentDefinition<Boolean> SHOULD_LOG_MDC_CHANGESETS_ROLLED_BACK;

    static {
        // Runs once at class load and registers all four arguments under the command name before
        // any instance is used.
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        DEPLOYMENT_ID_ARG = builder.argument("deploymentId", String.class).description("The deployment ID of the update to rollback").build();
        FORCE_ARG = builder.argument("force", Boolean.class).description("A required safety flag to indicate you intend to use this feature").defaultValue(false).build();
        ROLLBACK_SCRIPT_ARG = builder.argument("rollbackScript", String.class).description("The path to the script to use to perform the rollback").build();
        SHOULD_LOG_MDC_CHANGESETS_ROLLED_BACK = builder.argument("shouldLogMdcChangesetsRolledBack", Boolean.class).hidden().defaultValue(true).build();
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        commandDefinition.setShortDescription(ProStringUtil.markWithPro("Rollback one update from the database"));
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        return Arrays.asList(Database.class, LockService.class, DatabaseChangeLog.class, ChangeExecListener.class, ChangeLogParameters.class, ReportCommandArguments.class);
    }

    @Override
    public void run(final CommandResultsBuilder resultsBuilder) throws Exception {
        RollbackReportParameters rollbackReportParameters = new RollbackReportParameters();
        // Title derivation: "[rollbackOneUpdate]" loses its brackets, "rollback" becomes "rollback
        // " giving "rollback OneUpdate", and upperCaseFirst yields "Rollback OneUpdate".
        rollbackReportParameters.setCommandTitle(StringUtil.upperCaseFirst(
                Arrays.toString(defineCommandNames()[0]).replace("[", "").replace("]", "").replace("rollback", "rollback ").trim()));
        // The report object is registered as a result before the rollback starts, so later
        // mutations by the helpers and by the failure path below are what the report generator
        // sees.
        resultsBuilder.addResult("rollbackReport", rollbackReportParameters);

        final Database database = (Database) resultsBuilder.getCommandScope().getDependency(Database.class);

        // Any exception marks the report as failed with its message and exception details and is
        // then rethrown; the finally block still generates the report in both outcomes.
        try {
            doRun(resultsBuilder, rollbackReportParameters);
        } catch (Exception e) {
            rollbackReportParameters.getOperationInfo().setOperationOutcome("fail");
            rollbackReportParameters.getOperationInfo().setOperationOutcomeErrorMsg(e.getMessage());
            final ExceptionDetails rollbackException = new ExceptionDetails(e, ExceptionDetails.findSource(database));
            rollbackReportParameters.setRollbackException(rollbackException);
            rollbackReportParameters.setSuccess(false);
            throw e;
        } finally {
            //
            // Run the report after doing the rollback
            //
            CommandScope commandScope = resultsBuilder.getCommandScope();
            // The report arguments come from the ReportCommandArguments dependency, which is
            // declared in requiredDependencies so the scope can supply it.
            ReportArguments reportArguments = (ReportArguments) commandScope.getDependency(ReportCommandArguments.class);
            new RollbackReportGenerator().run(resultsBuilder, reportArguments);
        }
    }

    private void doRun(CommandResultsBuilder resultsBuilder, RollbackReportParameters rollbackReportParameters) throws Exception {
        // The license check comes before any database access; if it throws, run's catch still
        // records the failure and the report is still produced.
        LicenseServiceUtils.checkProLicenseAndThrowException(COMMAND_NAME);
        rollBackDeployment(resultsBuilder, rollbackReportParameters);
    }

    /**
     * The rollback behind the licence check: rolls back the deployment named by the arguments, or the latest one.
     */
    void rollBackDeployment(CommandResultsBuilder resultsBuilder, RollbackReportParameters rollbackReportParameters) throws Exception {
        final CommandScope commandScope = resultsBuilder.getCommandScope();
        final Boolean force = commandScope.getArgumentValue(FORCE_ARG);
        final String rollbackScript = commandScope.getArgumentValue(ROLLBACK_SCRIPT_ARG);
        final ChangeLogParameters changeLogParameters = (ChangeLogParameters) commandScope.getDependency(ChangeLogParameters.class);

        final DatabaseChangeLog changeLog = (DatabaseChangeLog) commandScope.getDependency(DatabaseChangeLog.class);
        final Database database = (Database) commandScope.getDependency(Database.class);
        // Report database details include both the visible URL and the raw connection URL; the raw
        // one is also used for the JDBC URL field.
        rollbackReportParameters.getDatabaseInfo().setDatabaseType(database.getDatabaseProductName());
        rollbackReportParameters.getDatabaseInfo().setVersion(database.getDatabaseProductVersion());
        rollbackReportParameters.getDatabaseInfo().setDatabaseUrl(database.getConnection().getVisibleUrl());
        rollbackReportParameters.setJdbcUrl(database.getConnection().getURL());
        String changelogFile = commandScope.getArgumentValue(DatabaseChangelogCommandStep.CHANGELOG_FILE_ARG);
        rollbackReportParameters.setChangelogArgValue(changelogFile);

        final Contexts contexts = changeLogParameters.getContexts();
        final LabelExpression labelExpression = changeLogParameters.getLabels();
        final ChangeExecListener changeExecListener = (ChangeExecListener) commandScope.getDependency(ChangeExecListener.class);

        // The ran-changeset list is read once and shared by ID validation, the deployment filter
        // and the tag lookup, so all three see the same pre-rollback history.
        final List<RanChangeSet> ranChangeSetList = database.getRanChangeSetList();
        boolean shouldLogMdcChangesetsRolledBack = commandScope.getArgumentValue(SHOULD_LOG_MDC_CHANGESETS_ROLLED_BACK);

        String deploymentId = commandScope.getArgumentValue(DEPLOYMENT_ID_ARG);

        // A null or false force value goes to the else branch, which only throws; nothing below
        // runs without it.
        if ((force != null) && force) {
            Scope.getCurrentScope().addMdcValue("rollbackScript", rollbackScript);

            // The URL is sanitized before it is placed in the MDC, unlike the raw URL sent in the
            // final UI message.
            Scope.getCurrentScope().addMdcValue("liquibaseTargetUrl", JdbcConnection.sanitizeUrl(database.getConnection().getURL()));
            Scope.getCurrentScope().addMdcValue("rollbackOneUpdateForce", String.valueOf(force));

            // Without an explicit ID the latest one is used and announced; an explicit ID must
            // exactly match (case-sensitive) at least one ran changeset or validateDeploymentId
            // throws.
            if (deploymentId == null) {
                deploymentId = findLatestDeploymentId(database);
                Scope.getCurrentScope().getUI().sendMessage("Defaulting to last deployment ID '" + deploymentId + "'");
            } else {
                validateDeploymentId(deploymentId, ranChangeSetList, rollbackReportParameters, database);
            }

            rollbackReportParameters.setDeploymentId(deploymentId);
            Scope.getCurrentScope().addMdcValue("deploymentId", deploymentId);

            // The filter selects the ran changesets of this deployment and collects any that have
            // no inverse, which validateDeploymentIdFilter checks later.
            final DeploymentIdFilter deploymentIdFilter = new DeploymentIdFilter(deploymentId, database, ranChangeSetList, changeLog, COMMAND_NAME[0]);

            ChangeLogIterator runChangeLogIterator = createChangeLogIterator(ranChangeSetList, deploymentIdFilter, changeLog, contexts, labelExpression, database);
            // Tag rows are gathered before the rollback because they are removed only after it
            // succeeds; this lookup matches the deployment ID case-insensitively.
            List<RanChangeSet> tagChangeSets = getTagChangeSets(deploymentId, ranChangeSetList, database);

            try {
                // Validation runs before any change is made; a validation failure is a
                // LiquibaseException and takes the catch path below.
                changeLog.validate(database, contexts, labelExpression);

                // Filled by the rollback visitor, or by the ROLLED_BACK listener pass in script
                // mode; its size becomes the reported changeset count.
                List<ChangeSet> processedChangesets = new ArrayList<>();

                if (rollbackScript == null) {
                    // Only the visitor path is guarded: it rejects deployments with non-invertible
                    // changesets or with no matching changesets before anything is rolled back.
                    validateDeploymentIdFilter(deploymentId, deploymentIdFilter);

                    runChangeLogIterator.run(createRollbackVisitor(processedChangesets, database, changeExecListener), new RuntimeEnvironment(database, contexts, labelExpression));

                } else {
                    // In script mode the filter checks are skipped; the script is executed and
                    // committed, and only then is the run status of the iterated changesets
                    // removed.
                    executeRollbackScript(rollbackScript, deploymentId, contexts, labelExpression, changeLog, processedChangesets, runChangeLogIterator, changeLogParameters, database, changeExecListener);

                    removeRunStatus(runChangeLogIterator, contexts, labelExpression, database);

                    Scope.getCurrentScope().getLog(getClass()).info("Executed rollback script " + rollbackScript);
                }

                // Tag history rows are deleted only here, after either rollback path has finished
                // without exception.
                removeTagsFromDBCL(tagChangeSets, database);
                // The try-with-resources scopes the success outcome to this single log line rather
                // than leaving it in the MDC.
                try (MdcObject deploymentOutcomeMdc = Scope.getCurrentScope().getMdcManager().put("deploymentOutcome", "success")) {
                    Scope.getCurrentScope().getLog(getClass()).info("Rollback command completed successfully.");
                }
                if (shouldLogMdcChangesetsRolledBack) {
                    Scope.getCurrentScope().addMdcValue("changesetsRolledback", ChangesetsRolledback.fromChangesetList(processedChangesets), false);
                }

                logSuccess(changeLog, rollbackReportParameters);
                rollbackReportParameters.getChangesetInfo().setChangesetCount(processedChangesets.size());
                rollbackReportParameters.getChangesetInfo().addAllToChangesetInfoList(processedChangesets, true);

                resultsBuilder.addResult("processedChangesets", processedChangesets);
                resultsBuilder.addResult("statusCode", 0);
            } catch (LiquibaseException e) {
                resultsBuilder.addResult("statusCode", 1);
                rollbackReportParameters.setSuccess(false);
                setRollbackReportException(rollbackReportParameters, e, database);
                // Per-changeset detail is available only from DefaultChangeExecListener. The
                // reported count is failed plus rolled back, and the changesets skipped by the
                // iterator are listed as pending with one generic message.
                if (changeExecListener instanceof DefaultChangeExecListener) {
                    List<ChangeSet> failedChangeSets = ((DefaultChangeExecListener) changeExecListener).getFailedRollbackChangeSets();
                    List<ChangeSet> rolledBackChangeSets = ((DefaultChangeExecListener) changeExecListener).getRolledBackChangeSets();
                    List<ChangeSet> pendingChangeSets = runChangeLogIterator.getSkippedDueToExceptionChangeSets();
                    Map<ChangeSet, String> pendingChangeSetMap = new HashMap<>();
                    pendingChangeSets.forEach(changeSet -> pendingChangeSetMap.put(changeSet, "Unexpected error running Liquibase."));
                    rollbackReportParameters.getChangesetInfo().setChangesetCount(failedChangeSets.size() + rolledBackChangeSets.size());
                    rollbackReportParameters.getChangesetInfo().addAllToChangesetInfoList(rolledBackChangeSets, true);
                    rollbackReportParameters.getChangesetInfo().addAllToChangesetInfoList(failedChangeSets, true);
                    rollbackReportParameters.getChangesetInfo().setFailedChangesetCount(failedChangeSets.size());
                    rollbackReportParameters.getChangesetInfo().addAllToPendingChangesetInfoList(pendingChangeSetMap);
                    rollbackReportParameters.setFailedChangeset(failedChangeSets.stream().map(ChangeSet::toString).collect(Collectors.joining(", ")));
                }
                // handleRollbackError always throws, so execution never continues past this catch.
                handleRollbackError(e, deploymentId, changeExecListener, changeLog, database, rollbackReportParameters);
            }
            // Reached only after a successful rollback, because the failure path above always ends
            // in an exception.
            Scope.getCurrentScope().getUI()
                    .sendMessage("rollback-one-update executed for " + database.getConnection().getConnectionUserName() + "@" + database.getConnection().getURL());
        } else {
            // Thrown at WARNING level so the caller sees a warning rather than an error, and it
            // points to the SQL-preview command for reviewing the rollback first.
            final String messageString = "\nWARNING: Targeted rollback of this update may result in unexpected outcomes.  If this is a SQL database, you may review the rollback\nSQL before executing it by running '" +
                    "rollback-one-update-sql" + "'. This message can be suppressed by adding the --force flag.";
            throw new LiquibaseException(messageString, Level.WARNING);
        }
    }

    /**
     * For each tag row, a minimal ChangeSet is built from the row's id, author and changelog path,
     * because removeRanStatus takes a ChangeSet rather than a RanChangeSet.
     */
    private static void removeTagsFromDBCL(List<RanChangeSet> tagChangeSets, Database database) throws DatabaseException {
        for (RanChangeSet ranChangeSet : tagChangeSets) {
            ChangeSet changeSet = new ChangeSet(ranChangeSet.getId(), ranChangeSet.getAuthor(), false, false, ranChangeSet.getChangeLog(), null, null, "jdbc",
                    null, true, database.getObjectQuotingStrategy(), null);
            Scope.getCurrentScope().getUI().sendMessage(String.format("Removing tag: %s", ranChangeSet.getTag()));
            database.removeRanStatus(changeSet);
        }
    }

    /**
     * Keeps rows whose deployment ID matches ignoring case and which matchesTagChange recognises
     * as tag-command rows.
     */
    private static List<RanChangeSet> getTagChangeSets(String deploymentId, List<RanChangeSet> ranChangeSetList, Database database) {
        return ranChangeSetList.stream().filter(ranChangeSet -> deploymentId.equalsIgnoreCase(ranChangeSet.getDeploymentId()))
                .filter(ranChangeSet -> matchesTagChange(ranChangeSet, database))
                .collect(Collectors.toList());
    }

    /**
     * Asks the history service for the last deployment ID; a null result, such as on a history
     * table with no deployments, becomes a LiquibaseException with the bundle's message.
     */
    public String findLatestDeploymentId(Database database) throws LiquibaseException {
        String id = ((AbstractChangeLogHistoryService) ChangeLogHistoryServiceFactory.getInstance().getChangeLogService(database)).getLastDeploymentId();
        if (id == null) {
            throw new LiquibaseException(String.format(coreBundle.getString("no.deployment.ids.found")));
        }
        return id;
    }

    /**
     * Linear scan that stops at the first exact match. On a miss it stores the exception in the
     * report and marks it unsuccessful before throwing, so the report reflects the failure even
     * before run's catch runs.
     */
    private void validateDeploymentId(String deploymentId, List<RanChangeSet> ranChangeSetList, RollbackReportParameters reportParameters,
                                      Database database) throws LiquibaseException {
        boolean found = false;
        for (RanChangeSet ranChangeSet : ranChangeSetList) {
            if (deploymentId.equals(ranChangeSet.getDeploymentId())) {
                found = true;
                break;
            }
        }
        if (!found) {
            String message = String.format(coreBundle.getString("no.change.sets.found.for.deployment.id"), deploymentId);
            final LiquibaseException e1 = new LiquibaseException("\n" + message);
            setRollbackReportException(reportParameters, e1, database);
            reportParameters.setSuccess(false);
            throw e1;
        }
    }

    /**
     * Two checks in order: non-invertible changesets first, listing each map key on its own line,
     * and then an empty filter; either one stops the rollback before anything runs.
     */
    private void validateDeploymentIdFilter(String deploymentId, DeploymentIdFilter deploymentIdFilter) throws LiquibaseException {
        if (!deploymentIdFilter.getNoInverseChangeSets().isEmpty()) {
            String warningMessage = "\n\nThere are changesets associated with the deployment ID '" + deploymentId + "' which cannot be rolled back.\nNo rollback was performed.\n";
            warningMessage += "\nChangesets which cannot be rolled back:\n";
            Map<String, ChangeSet> noInverseChangeSets = deploymentIdFilter.getNoInverseChangeSets();
            for (Map.Entry<String, ChangeSet> entry : noInverseChangeSets.entrySet()) {
                warningMessage += entry.getKey();
                warningMessage += "\n";
            }
            throw new LiquibaseException("\n" + warningMessage);
        }
        if (deploymentIdFilter.isEmpty()) {
            String warningMessage = "\n\nThere are no changesets associated with the deployment ID '" + deploymentId + "'.\nPlease check your parameters.  No rollback was performed.\n";
            throw new LiquibaseException("\n" + warningMessage);
        }
    }

    /**
     * Always ends by throwing. A RollbackImpossibleException cause gets a message asking for a
     * rollback to be added and notifies the listener's runFailed; any other error is rewrapped
     * with the original message appended.
     */
    private void handleRollbackError(Exception e, String deploymentId, ChangeExecListener changeExecListener, DatabaseChangeLog changeLog, Database database, RollbackReportParameters rollbackReportParameters)
            throws LiquibaseException {
        Logger log = Scope.getCurrentScope().getLog(getClass());
        Throwable cause = e.getCause();
        // The failure outcome is placed in the MDC only for the duration of this one log line.
        try (MdcObject deploymentOutcomeMdc = Scope.getCurrentScope().addMdcValue("deploymentOutcome", "fail")) {
            Scope.getCurrentScope().getLog(getClass()).info("Rollback command encountered an exception.");
        }
        rollbackReportParameters.getOperationInfo().setOperationOutcome("fail");

        if (cause instanceof RollbackImpossibleException) {
            String message =
                    "\nError executing rollback:\n" +
                            "The rollback for deployment ID '" + deploymentId + "' has at least one changeset without a rollback defined\n" +
                            "Please add a rollback change in the appropriate changeset.\n";
            log.severe(message, e);
            if (changeExecListener != null) {
                changeExecListener.runFailed(null, changeLog, database, e);
            }
            throw new LiquibaseException(message, e);
        } else {
            log.severe("\nError executing rollback for the deployment ID '" + deploymentId + "'.");
            throw new LiquibaseException("\nError executing rollback for the deployment ID '" + deploymentId + "':\n" + e.getMessage(), e);

        }
    }

    /**
     * Script path: fetch the jdbc executor, load the script contents, and wrap them in a raw SQL
     * change. Listeners are told the deployment's changesets will roll back, the SQL runs, and
     * they are then told the changesets rolled back. A DatabaseException instead triggers a
     * ROLLBACK_FAILED pass and is rethrown as a LiquibaseException.
     */
    private void executeRollbackScript(String rollbackScript, String deploymentId, Contexts contexts, LabelExpression labelExpression, DatabaseChangeLog changeLog, List<ChangeSet> processedChangesets, ChangeLogIterator deploymentIdIterator, ChangeLogParameters changeLogParameters, Database database, ChangeExecListener changeExecListener) throws LiquibaseException {
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

        String rollbackScriptContents = getRollbackScriptContents(rollbackScript, executor.toString(), changeLogParameters, changeLog);

        RawSQLChange rollbackChange = buildRawSQLChange(rollbackScriptContents);

        try {
            updateListener(deploymentIdIterator, contexts, labelExpression, database, changeExecListener, processedChangesets, ListenerStatus.WILL_ROLLBACK, null);
            Scope.getCurrentScope().getUI().sendMessage("Rolling back deploymentId: " + deploymentId);
            executor.execute(rollbackChange);
            updateListener(deploymentIdIterator, contexts, labelExpression, database, changeExecListener, processedChangesets, ListenerStatus.ROLLED_BACK, null);
        } catch (DatabaseException e) {
            Scope.getCurrentScope().getLog(getClass()).severe("Error executing rollback script: " + e.getMessage());
            updateListener(deploymentIdIterator, contexts, labelExpression, database, changeExecListener, processedChangesets, ListenerStatus.ROLLBACK_FAILED, e);
            throw new LiquibaseException("\nError executing rollback for the deploymentId '" + deploymentId + "':\n" + e.getMessage(), e);
        }
        // The commit is reached only when execution succeeded, since the catch rethrows.
        database.commit();

        // An empty script still runs and still leads the caller to remove the run status, so the
        // history rows disappear with no other database change; this message tells the user so.
        if (rollbackScriptContents.length() == 0) {
            Scope.getCurrentScope().getUI().sendMessage("No rollback logic defined in empty rollback script. Changesets have been removed from the DATABASECHANGELOG table but no other logic was performed.");
        }
    }

    /**
     * Reruns the iterator with an anonymous RollbackVisitor whose visit only notifies the listener
     * and never rolls anything back. Changesets are added to processedChangeSets only in the
     * ROLLED_BACK pass and only when a listener exists, so with a null listener the reported count
     * is zero.
     */
    private void updateListener(ChangeLogIterator changeLogIterator, Contexts contexts, LabelExpression labelExpression, Database database, ChangeExecListener listener, List<ChangeSet> processedChangeSets, ListenerStatus status, Exception exception) throws LiquibaseException {
        changeLogIterator.run(new RollbackVisitor(database, listener, processedChangeSets) {
            @Override
            public void visit(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, Set<ChangeSetFilterResult> filterResults) throws LiquibaseException {
                if (listener != null) {
                    switch (status) {
                        case ROLLED_BACK:
                            processedChangeSets.add(changeSet);
                            listener.rolledBack(changeSet, databaseChangeLog, database);
                            break;
                        case WILL_ROLLBACK:
                            listener.willRollback(changeSet, databaseChangeLog, database);
                            break;
                        case ROLLBACK_FAILED:
                            listener.rollbackFailed(changeSet, databaseChangeLog, database, exception);
                            break;
                    }
                }
            }
        }, new RuntimeEnvironment(database, contexts, labelExpression));
    }

    /**
     * Selects which listener notification updateListener sends for each changeset the iterator
     * visits.
     */
    private enum ListenerStatus {
        WILL_ROLLBACK, ROLLED_BACK, ROLLBACK_FAILED
    }

    /**
     * Detect if the ran changeset was generated by the tag command or the pro tag command.
     */
    public static boolean matchesTagChange(RanChangeSet ranChangeSet, Database database) {
        // A row counts as a tag change only if it has a tag and a generated-looking id. Its
        // changelog path and author must then both match, ignoring case, those of the core tag
        // command's empty changeset or of the pro tag command's.
        if (ranChangeSet.getTag() != null && looksLikeGeneratedId(ranChangeSet.getId())) {
            ChangeSet tagCommandChange = TagCommandStep.getEmptyTagChangeSet(database);
            if (ranChangeSet.getChangeLog().equalsIgnoreCase(tagCommandChange.getFilePath())) {
                if (ranChangeSet.getAuthor().equalsIgnoreCase(tagCommandChange.getAuthor())) {
                    return true;
                }
            }
            ChangeSet proTagCommandChange = ProTagCommandStep.getEmptyTagChangeSet();
            if (ranChangeSet.getChangeLog().equalsIgnoreCase(proTagCommandChange.getFilePath())) {
                if (ranChangeSet.getAuthor().equalsIgnoreCase(proTagCommandChange.getAuthor())) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean looksLikeGeneratedId(String id) {
        // IDs carrying this prefix are accepted without further parsing.
        if (id.startsWith("liquibasetagcommand-")) {
            return true;
        }

        // Otherwise any id that parses as a long is treated as generated: "42" reaches the null
        // check and returns true, while "1.5" throws NumberFormatException and returns false.
        try {
            long epoch = Long.parseLong(id);
            Instant instant = Instant.ofEpochSecond(epoch);
            return instant != null;
        }
        catch (NumberFormatException | DateTimeParseException e) {
            return false;
        }
    }

}
