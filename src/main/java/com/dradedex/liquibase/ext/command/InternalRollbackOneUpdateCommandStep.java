/*
 * Rolls back every changeset recorded under one deployment ID: it either runs the rollback against
 * the database or, when an output writer has been set, sends the statements through a logging
 * executor that writes them to that writer. run reads the arguments and stops unless force is
 * true. It then parses the changelog and takes the given deployment ID, or else the last one in
 * the history table. Holding the database lock, it validates the changelog, filters the ran
 * changesets down to that deployment and refuses if any cannot be inverted or none match. It then
 * iterates them with a RollbackVisitor while buffering log output for the Hub update. The finally
 * block releases the lock and restores the saved jdbc executor; run assigns database and changeLog
 * before the helper methods that read them are called.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.changelog.filter.DeploymentIdFilter;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.RuntimeEnvironment;
import liquibase.Scope;
import liquibase.Scope.Attr;
import liquibase.changelog.AbstractChangeLogHistoryService;
import liquibase.changelog.ChangeLogHistoryService;
import liquibase.changelog.ChangeLogHistoryServiceFactory;
import liquibase.changelog.ChangeLogIterator;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.RanChangeSet;
import liquibase.changelog.filter.AlreadyRanChangeSetFilter;
import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.changelog.filter.ContextChangeSetFilter;
import liquibase.changelog.filter.DbmsChangeSetFilter;
import liquibase.changelog.filter.IgnoreChangeSetFilter;
import liquibase.changelog.filter.LabelChangeSetFilter;
import liquibase.changelog.visitor.ChangeExecListener;
import liquibase.changelog.visitor.RollbackVisitor;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.CommonArgumentNames;
import liquibase.database.Database;
import liquibase.exception.LiquibaseException;
import liquibase.exception.LockException;
import liquibase.exception.RollbackImpossibleException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.executor.LoggingExecutor;
import liquibase.hub.HubUpdater;
import liquibase.hub.listener.HubChangeExecListener;
import liquibase.hub.model.Connection;
import liquibase.hub.model.Operation;
import liquibase.license.LicenseServiceUtils;
import liquibase.lockservice.LockService;
import liquibase.lockservice.LockServiceFactory;
import liquibase.logging.LogService;
import liquibase.logging.Logger;
import liquibase.logging.core.BufferedLogService;
import liquibase.logging.core.CompositeLogService;
import liquibase.logging.mdc.MdcObject;
import liquibase.logging.mdc.customobjects.ChangesetsRolledback;
import liquibase.logging.mdc.customobjects.ChangesetsRolledback.ChangeSet;
import liquibase.parser.ChangeLogParser;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.ResourceAccessor;

public class InternalRollbackOneUpdateCommandStep extends AbstractCommandStep {

    /**
     * Core Liquibase message bundle; the lock-release message is looked up once, when the class
     * loads.
     */
    private static final ResourceBundle coreBundle = ResourceBundle.getBundle("liquibase/i18n/liquibase-core");
    protected static final String MSG_COULD_NOT_RELEASE_LOCK = coreBundle.getString("could.not.release.lock");

    public static final String[] COMMAND_NAME = { "internalRollbackOneUpdate" };
    
    public static final CommandArgumentDefinition<String> CHANGE_LOG_FILE_ARG;
    public static final CommandArgumentDefinition<String> DEPLOYMENT_ID_ARG;
    public static final CommandArgumentDefinition<Boolean> FORCE_ARG;
    public static final CommandArgumentDefinition<String> ROLLBACK_SCRIPT_ARG;
    public static final CommandArgumentDefinition<Database> DATABASE_ARG;
    public static final CommandArgumentDefinition<Liquibase> LIQUIBASE_ARG;
    public static final CommandArgumentDefinition<ChangeLogParameters> CHANGE_LOG_PARAMETERS_ARG;

    static {
        // Every argument is registered on one builder keyed by COMMAND_NAME, so each belongs to
        // this command.
        final CommandBuilder builder = new CommandBuilder(COMMAND_NAME);

        CHANGE_LOG_FILE_ARG = builder.argument(CommonArgumentNames.CHANGELOG_FILE, String.class).required()
            .build();
        // Optional; when it is null, run falls back to the last deployment ID in the history
        // table.
        DEPLOYMENT_ID_ARG = builder.argument("deploymentId", String.class)
            .build();
        // Both null and false make run throw the warning below, so a caller must pass true
        // explicitly.
        FORCE_ARG = builder.argument("force", Boolean.class)
            .build();
        // Only recorded as an MDC value in run; nothing else reads it here.
        ROLLBACK_SCRIPT_ARG = builder.argument("rollbackScript", String.class)
            .build();
        DATABASE_ARG = builder.argument("database", Database.class)
            .required()
            .build();
        LIQUIBASE_ARG = builder.argument("liquibase", Liquibase.class).required()
            .build();
        
        // Optional, so the parser may receive null parameters.
        CHANGE_LOG_PARAMETERS_ARG = builder.argument("changeLogParameters", ChangeLogParameters.class)
            .build();
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][] { COMMAND_NAME };
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        super.adjustCommandDefinition(commandDefinition);
        // Flags the definition as internal, so it is meant to be invoked by other commands rather
        // than typed by users.
        commandDefinition.setInternal(true);
    }

    private Database database;
    /**
     * When non-null at the start of run, the command switches to SQL-output mode instead of
     * changing the database.
     */
    protected Writer outputWriter;
    private DatabaseChangeLog changeLog;
    private Contexts contexts;
    private LabelExpression labelExpression;
    /**
     * Stays null unless run gets a Hub connection, in which case it becomes a
     * HubChangeExecListener wrapping the previous value.
     */
    private ChangeExecListener changeExecListener;

    protected RollbackVisitor createRollbackVisitor() {
        return new RollbackVisitor(database, changeExecListener);
    }
    
    /**
     * Variant whose visitor adds each rolled-back changeset to the given list, which run later
     * records in the MDC.
     */
    protected RollbackVisitor createRollbackVisitor(List<ChangeSet> rolledBackChangeSets) {
    	return new RollbackVisitor(database, changeExecListener, rolledBackChangeSets);
    }

    /**
     * Must be called before run to take effect, because run checks the field once near its start.
     */
    public void setOutputWriter(Writer outputWriter) {
        this.outputWriter = outputWriter;
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {

        // The license check uses the public rollback-one-update command's name and throws when the
        // check fails.
        LicenseServiceUtils.checkProLicenseAndThrowException(RollbackOneUpdateCommandStep.COMMAND_NAME);

        final Logger log = Scope.getCurrentScope().getLog(getClass());
        
        final CommandScope commandScope = resultsBuilder.getCommandScope();
        // Not final, because a null value is replaced with the last deployment ID further down.
        String deploymentId = commandScope.getArgumentValue(DEPLOYMENT_ID_ARG);

        final Boolean force = commandScope.getArgumentValue(FORCE_ARG);
        if (force == null || ! force) {
            throw new LiquibaseException(String.format(
            "\nWARNING: Targeted rollback of this update may result in unexpected outcomes.  To review the rollback\n" +
            "SQL before executing it, please run 'rollback-one-update-sql'. This message can be suppressed by adding the --force flag."), Level.WARNING);
        }
        final String rollbackScript = commandScope.getArgumentValue(ROLLBACK_SCRIPT_ARG);
        final ChangeLogParameters changeLogParameters = commandScope.getArgumentValue(CHANGE_LOG_PARAMETERS_ARG);
        final String changeLogFile = commandScope.getArgumentValue(CHANGE_LOG_FILE_ARG);
        // The changelog is parsed before the database argument is read; parsing uses only the
        // scope's resource accessor.
        changeLog = parseChangeLogFile(changeLogFile, changeLogParameters);
        final Liquibase liquibase = commandScope.getArgumentValue(LIQUIBASE_ARG);
        database = commandScope.getArgumentValue(DATABASE_ARG);

        Scope.getCurrentScope().addMdcValue("rollbackScript", rollbackScript);
        Scope.getCurrentScope().addMdcValue("liquibaseTargetUrl", database.getConnection().getURL());
        Scope.getCurrentScope().addMdcValue("rollbackOneUpdateForce", String.valueOf(force));

        // This name goes to DeploymentIdFilter; SQL-output mode switches it to the -sql variant.
        String operationName = "rollbackOneUpdate";
        Executor oldTemplate = null;
        LoggingExecutor outputTemplate = null;
        if (outputWriter != null) {
            operationName = "rollback-one-update-sql";

            // The current jdbc executor is saved so the finally block can put it back after the
            // run.
            oldTemplate = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
            outputTemplate = new LoggingExecutor(oldTemplate, outputWriter, database);

            // With both jdbc and logging keys pointing at the LoggingExecutor, rollback statements
            // go to outputWriter instead of running directly.
            Scope.getCurrentScope().getSingleton(ExecutorService.class).setExecutor("jdbc", database, outputTemplate);
            Scope.getCurrentScope().getSingleton(ExecutorService.class).setExecutor("logging", database, outputTemplate);
        } else {
            // Without a writer, oldTemplate stays null, so the finally block leaves the jdbc
            // executor as it was.
            outputTemplate = new LoggingExecutor(oldTemplate, null, database);
        }

        Scope.getCurrentScope().getSingleton(ExecutorService.class).setExecutor("logging", database, outputTemplate);

        // Stays null unless a Hub connection is found; both Hub post-update calls still receive
        // it.
        Operation hubOperation = null;
        HubUpdater hubUpdater = new HubUpdater(new Date(), changeLog, database);
    	// Make a logservice to store rollback statements generated during rollback.
        BufferedLogService bufferedLogService = new BufferedLogService();

        // Read once and reused by the existence check, the deployment filter and both iterators,
        // so all of them see the same history.
        List<RanChangeSet> ranChangeSetList = database.getRanChangeSetList();
        if (deploymentId != null) {
        	boolean foundDeploymentId = false;
    
        	// Exact, case-sensitive match; rows with a null deployment ID never match, because
        	// equals(null) is false.
        	for (RanChangeSet ranChangeSet : ranChangeSetList) {
        		if (deploymentId.equals(ranChangeSet.getDeploymentId())) {
        			foundDeploymentId = true;
        			break;
        		}
        	}
    
        	if (!foundDeploymentId) {
        		String message = String.format(coreBundle
        				.getString("no.change.sets.found.for.deployment.id"), deploymentId);
        		throw new LiquibaseException("\n" + message);
        	}
        } else {
        	// The cast gives access to getLastDeploymentId on the history service chosen for this
        	// database.
        	AbstractChangeLogHistoryService repository = (AbstractChangeLogHistoryService) ChangeLogHistoryServiceFactory
        			.getInstance().getChangeLogService(database);
            deploymentId = repository.getLastDeploymentId();
        	if (deploymentId == null) {
                throw new LiquibaseException(String.format(coreBundle
                        .getString("no.deployment.ids.found")));
        	}
        	Scope.getCurrentScope().getUI().sendMessage("Defaulting to last deployment ID '" + deploymentId + "'");
        }
        
        liquibase.outputHeader("Rollback deployment ID '" + deploymentId + "'");
        Scope.getCurrentScope().addMdcValue("deploymentId", deploymentId);

        final LockService lockService = LockServiceFactory.getInstance().getLockService(database);
        // Blocks until the lock is held or throws; it sits before the try, so the finally block
        // releases only a lock that was actually taken.
        lockService.waitForLock();

        try {
            String message;

            // Initializes the history and lock services for this database before the changelog is
            // validated against it.
            checkLiquibaseTables();

            changeLog.validate(database, contexts, labelExpression);
    
            DeploymentIdFilter deploymentIdFilter = new DeploymentIdFilter(
                deploymentId, database, ranChangeSetList, changeLog, operationName);
            // A single changeset without an inverse blocks the whole deployment, so nothing is
            // rolled back in part.
            if (!deploymentIdFilter.getNoInverseChangeSets().isEmpty()) {
                message = "\n\n" +
                        "There are changesets associated with the deployment ID '" + deploymentId + "' which cannot be rolled back.\n" +
                        "No rollback was performed.\n";
                message += "\nChangesets which cannot be rolled back:\n";
                for (Map.Entry<String, ?> entry : deploymentIdFilter.getNoInverseChangeSets().entrySet()) {
                    message += entry.getKey();
                    message += "\n";
                }
                throw new LiquibaseException("\n" + message);
            } else if (deploymentIdFilter.isEmpty()) {
                message = "\n\n" +
                        "There are no changesets associated with the deployment ID '" + deploymentId + "'.\n" +
                        "Please check your parameters.  No rollback was performed.\n";
                throw new LiquibaseException("\n" + message);
            }
            // This iterator is used only to describe the operation to Hub; a separate one is built
            // below for the actual rollback.
            final ChangeLogIterator changeLogIteratorForHub = createChangeLogIterator(ranChangeSetList, deploymentIdFilter);
    
            Connection hubConnection = null;
            // In SQL-output mode no Hub connection is requested, so no Hub operation is recorded.
            if (outputWriter == null) {
                hubConnection = liquibase.getConnection(changeLog);
            }
            if (hubConnection != null) {
                hubOperation = hubUpdater.preUpdateHub("ROLLBACK", "rollback-one-update", hubConnection, changeLogFile, contexts, labelExpression, changeLogIteratorForHub);
                // Wrapping keeps the earlier listener in the chain, so it still receives events.
                changeExecListener = new HubChangeExecListener(hubOperation, changeExecListener);
            }

            final ChangeLogIterator changelogIterator = createChangeLogIterator(ranChangeSetList, deploymentIdFilter);
            
            // Log output made during the iteration goes into bufferedLogService, whose contents
            // are then sent to Hub, on success or failure.
            final CompositeLogService compositeLogService = new CompositeLogService(true, new LogService[] { bufferedLogService });
            
            List<ChangeSet> rolledBackChangeSets = new ArrayList<ChangeSet>();
            // The child scope installs the composite log service only for the duration of the
            // iteration.
            Scope.child(Attr.logService.name(), compositeLogService, () -> changelogIterator.run(
                    createRollbackVisitor(rolledBackChangeSets),
                    new RuntimeEnvironment(database, contexts, labelExpression)));
            Scope.getCurrentScope().addMdcValue("changesetsRolledback", new ChangesetsRolledback(rolledBackChangeSets), false);
            hubUpdater.postUpdateHub(hubOperation, bufferedLogService);
            
            // Close mdc block to ensure "Rollback command completed successfully." is included in mdc logData
            try (MdcObject opOutcome = Scope.getCurrentScope().getMdcManager().put("deploymentOutcome", "success")) {
                Scope.getCurrentScope().getLog(getClass()).info("Rollback command completed successfully.");
            }

        } catch (LiquibaseException e) {
            // Hub is told of the failure, with the buffered log, before the exception is rethrown
            // with a clearer message.
            hubUpdater.postUpdateHubExceptionHandling(hubOperation, bufferedLogService, e.getMessage());
            Throwable unwrappedException = e.getCause();
            // Close mdc block to ensure "Rollback command encountered an exception." is included in mdc logData
            try (MdcObject opOutcome = Scope.getCurrentScope().addMdcValue("deploymentOutcome", "fail")) {
                Scope.getCurrentScope().getLog(getClass()).info("Rollback command encountered an exception.");
            }
            // A missing rollback definition gets its own message and a listener notification; any
            // other LiquibaseException is rewrapped with the deployment ID.
            if (unwrappedException instanceof RollbackImpossibleException) {
                final String EOL = "\n";
                final String MSG1 = "The rollback for deployment ID '" + deploymentId + "' has at least one changeset without a rollback defined" + EOL;
                final String MSG2 = "Please add a rollback change in the appropriate changeset." + EOL;
                final String message = "\nError executing rollback:\n" + MSG1 + MSG2;
                log.severe(message, e);
                if (changeExecListener != null) {
                    changeExecListener.runFailed(null, this.changeLog, database, e);
                }
                throw new LiquibaseException(message, e);
            }
            log.severe("\nError executing rollback for the deployment ID '" + deploymentId + "'.");
            // Only LiquibaseException is caught; other exceptions pass through the finally block
            // unchanged.
            throw new LiquibaseException("\nError executing rollback for the deployment ID '" + deploymentId + "':\n" + e.getMessage(), e);
        } finally {
            try {
                // A failed release is logged rather than thrown, so it cannot replace the
                // rollback's own outcome or exception.
                lockService.releaseLock();
            } catch (LockException e) {
                log.severe(MSG_COULD_NOT_RELEASE_LOCK, e);
            }

            // oldTemplate is set only in SQL-output mode, so only that mode restores the jdbc
            // executor.
            if (oldTemplate != null) {
                Scope.getCurrentScope().getSingleton(ExecutorService.class).setExecutor("jdbc", database, oldTemplate);
            }
        }

        // Reached only on success, since every failure leaves run through a throw after the
        // finally block.
        resetServices();

        Scope.getCurrentScope().getUI()
                .sendMessage("rollback-one-update executed for " + database.getConnection().getConnectionUserName()
                        + "@" + database.getConnection().getURL());
    }

    /**
     * A changeset is visited only if every filter accepts it: it must belong to the deployment,
     * have already run and match contexts, labels, ignore flags and the database type.
     */
    protected ChangeLogIterator createChangeLogIterator(List<RanChangeSet> ranChangeSetList, ChangeSetFilter changeSetFilter) {
        return new ChangeLogIterator(ranChangeSetList, changeLog,
          changeSetFilter,
          new AlreadyRanChangeSetFilter(ranChangeSetList),
          new ContextChangeSetFilter(contexts),
          new LabelChangeSetFilter(labelExpression),
          new IgnoreChangeSetFilter(),
          new DbmsChangeSetFilter(database)
        );
    }

    /**
     * Initializes the history and lock services so the tracking tables are ready before validation
     * and filtering.
     */
    protected void checkLiquibaseTables() {
        final ChangeLogHistoryService changeLogHistoryService
            = ChangeLogHistoryServiceFactory.getInstance().getChangeLogService(database);
        changeLogHistoryService.init();
        LockServiceFactory.getInstance().getLockService(database).init();
    }

    /**
     * Clears the cached lock services, history services and executors, so later commands build
     * fresh ones instead of reusing this run's LoggingExecutor.
     */
    protected void resetServices() {
        LockServiceFactory.getInstance().resetAll();
        ChangeLogHistoryServiceFactory.getInstance().resetAll();
        Scope.getCurrentScope().getSingleton(ExecutorService.class).reset();
    }

    /**
     * The parser is chosen from the file's name and the resource accessor, and the same accessor
     * is used for the parse.
     */
    private DatabaseChangeLog parseChangeLogFile(String changeLogFile, ChangeLogParameters changeLogParameters) throws LiquibaseException {
        ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();

        ChangeLogParser parser = ChangeLogParserFactory.getInstance().getParser(changeLogFile, resourceAccessor);
        return parser.parse(changeLogFile, changeLogParameters, resourceAccessor);
    }

}
