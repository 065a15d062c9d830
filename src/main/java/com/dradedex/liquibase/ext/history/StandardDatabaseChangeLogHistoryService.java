/*
 * Default history service: it checks for, writes to and reads from the change log history table
 * through the "jdbc" executor of the current Liquibase scope. buildEntry assembles one entry from
 * a change set, the command scope, and values kept in the scope, the logging MDC and the
 * configuration, falling back to scope-level values when the change set is null. Inserts hand the
 * change set, outcome and scope to an insert statement. Reads run a select statement and map its
 * rows back to entries, pushing filters and a row limit into the query. The list of installed
 * extensions is computed lazily and held in a static cache shared by all instances.
 */
package com.dradedex.liquibase.ext.history;

import com.dradedex.liquibase.ext.command.filter.HistoryFilter;
import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.reports.ReportUtils;
import com.dradedex.liquibase.ext.sqlgenerator.DatabaseChangeLogHistoryColumns;
import com.dradedex.liquibase.ext.statement.InsertDatabaseChangeLogHistoryStatement;
import com.dradedex.liquibase.ext.statement.SelectFromDatabaseChangeLogHistoryStatement;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import liquibase.ChecksumVersion;
import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.executor.LoggingExecutor;
import liquibase.integration.IntegrationDetails;
import liquibase.logging.mdc.MdcManager;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.sqlgenerator.core.MarkChangeSetRanGenerator;
import liquibase.structure.core.Column;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.util.Cache;
import liquibase.util.NetUtil;
import liquibase.util.ObjectUtil;
import liquibase.util.StringUtil;
import liquibase.util.VersionUtils;

import org.apache.commons.lang3.SystemProperties;

public class StandardDatabaseChangeLogHistoryService implements DatabaseChangeLogHistoryService {

    /**
     * The loader lists the libraries found from the absolute working directory and the Liquibase
     * home derived from it, and joins them with ", ". The cache holds the result, so later entries
     * can reuse it instead of scanning again.
     */
    private static final Cache<String> extensionsCache = new Cache<>(() -> {
        Path workingDirectory = Paths.get(".").toAbsolutePath();
        List<String> libraries = VersionUtils.listLibraries(VersionUtils.getLibraryInfoMap(), VersionUtils.getLiquibaseHomePath(workingDirectory), workingDirectory, null);
        return StringUtil.join(libraries, ", ");
    });

    @Override
    public int getPriority(Database database) {
        // Fixed priority of 1, whatever the database. The factory ranks plugins by this value, so
        // an implementation that reports a higher value for the same database takes precedence.
        return 1;
    }

    @Override
    public void insertHistoryEntry(ChangeSet changeSet, Database database, String outcome, CommandScope commandScope, AtomicBoolean scopeCreatedDatabaseChangeLogHistoryTable) throws LiquibaseException {
        // The executor is looked up on each call because the scope may supply a LoggingExecutor,
        // which writes SQL out rather than running it. The statement is told whether that is the
        // case.
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        InsertDatabaseChangeLogHistoryStatement insertStatement = new InsertDatabaseChangeLogHistoryStatement(
            changeSet, outcome, commandScope, scopeCreatedDatabaseChangeLogHistoryTable, executor instanceof LoggingExecutor);
        executor.execute(insertStatement);
    }

    @Override
    public boolean historyTableExists(Database database) throws DatabaseException {
        ObjectQuotingStrategy currentStrategy = database.getObjectQuotingStrategy();
        // The lookup runs under LEGACY quoting so the configured table name is resolved by those
        // rules. The finally block restores the caller's strategy even when the snapshot throws.
        database.setObjectQuotingStrategy(ObjectQuotingStrategy.LEGACY);
        try {
            Table liquibaseTable = (Table) new Table()
                    .setName(DatabaseChangelogHistoryConfiguration.getTableName(database))
                    .setSchema(new Schema(database.getLiquibaseCatalogName(), database.getLiquibaseSchemaName()));

            // The snapshot is limited to tables and columns in the Liquibase catalog and schema. A
            // null result means the table was not found.
            return SnapshotGeneratorFactory.getInstance().createSnapshot(liquibaseTable, database,
                    new SnapshotControl(database, false, Table.class, Column.class)) != null;
        } catch (InvalidExampleException e) {
            // This exception means the example Table object itself was rejected. It is rethrown
            // unchecked rather than as a DatabaseException.
            throw new UnexpectedLiquibaseException(e);
        } finally {
            database.setObjectQuotingStrategy(currentStrategy);
        }
    }

    @Override
    public DatabaseChangeLogHistoryEntry buildEntry(ChangeSet changeSet, String outcome, CommandScope commandScope, Database database) {
        String interfaceName = getInterfaceName();
        String commandName = getFromMdc("liquibaseCommandName");
        String internalCommandName = getFromMdc("liquibaseInternalCommand");

        // A tag found on the change set wins. The "tag" value of the current scope is used only
        // when the change set yields none.
        String tag = MarkChangeSetRanGenerator.getTagFromChangeset(changeSet);
        if (tag == null) {
            tag = Scope.getCurrentScope().get("tag", String.class);
        }
        String args = getArgs();
        String extensions = getExtensions();

        // buildEntry accepts a null changeSet. Each ObjectUtil.defaultIfNull call returns its
        // second argument in that case and applies the getter otherwise, so here the scope's
        // deployment id is used.
        String deploymentId = ObjectUtil.defaultIfNull(changeSet, null, ChangeSet::getDeploymentId);
        if (deploymentId == null) {
            deploymentId = Scope.getCurrentScope().getDeploymentId();
        }

        Object sql = null;

        if (DatabaseChangelogHistoryConfiguration.CAPTURE_SQL.getCurrentValue()) {
            // With SQL capture on, the change set's generated SQL is joined with ", ". Without a
            // change set, the value comes from the AtomicReference stored under "completeSql" in
            // the scope, or null if there is none.
            sql = ObjectUtil.defaultIfNull(changeSet, ObjectUtil.defaultIfNull(Scope.getCurrentScope().get("completeSql", AtomicReference.class), null, AtomicReference::get), (cs) -> {
                return StringUtil.join(cs.getGeneratedSql(), ", ");
            });
        }

        DatabaseChangeLogHistoryEntry entry = getNewHistoryObject();

        entry.setId(ObjectUtil.defaultIfNull(changeSet, null, ChangeSet::getId));
        entry.setAuthor(ObjectUtil.defaultIfNull(changeSet, null, ChangeSet::getAuthor));
        entry.setFilename(ObjectUtil.defaultIfNull(changeSet, null, ChangeSet::getFilePath));
        entry.setCommand(commandName);
        entry.setInternalCommand(internalCommandName);
        // Arguments, description and comments are limited to 255 characters by
        // StringUtil.limitSize before being stored.
        entry.setArguments(StringUtil.limitSize(args, 255));
        entry.setOutcome(outcome);
        // Start prefers the change set's operation start time, then the command scope's, else
        // null. End uses the change set's stop time, or the current moment when there is no change
        // set.
        entry.setStart(ObjectUtil.defaultIfNull(changeSet, ObjectUtil.defaultIfNull(commandScope, null, CommandScope::getOperationStartTime), ChangeSet::getOperationStartTime));
        entry.setEnd(ObjectUtil.defaultIfNull(changeSet, new Date(), ChangeSet::getOperationStopTime));
        entry.setTag(tag);
        entry.setContexts(getContextsColumn(changeSet));
        entry.setLabels(getLabelsColumn(changeSet));
        entry.setMd5Sum(ObjectUtil.defaultIfNull(changeSet, null, (cs) -> {
            // The checksum is recomputed from the change set using the latest checksum version.
            return cs.generateCheckSum(ChecksumVersion.latest()).toString();
        }));
        entry.setDescription(ObjectUtil.defaultIfNull(changeSet, null, (cs) -> {
            return StringUtil.limitSize(cs.getDescription(), 255);
        }));
        entry.setComments(ObjectUtil.defaultIfNull(changeSet, null, (cs) -> {
            return StringUtil.limitSize(cs.getComments(), 255);
        }));
        entry.setDeploymentId(deploymentId);
        // String.valueOf turns a null sql into the text "null". So when capture is off or no SQL
        // is found, the field holds "null" rather than a Java null.
        entry.setExecutedSql(String.valueOf(sql));
        entry.setLiquibaseVersion(MarkChangeSetRanGenerator.getLiquibaseBuildVersion());
        entry.setHostname(NetUtil.getLocalHostName());
        entry.setSystemUser(SystemProperties.getUserName());
        entry.setIinterface(interfaceName);
        entry.setExtensions(extensions);

        return entry;
    }

    @Override
    public DatabaseChangeLogHistoryEntry getNewHistoryObject() {
        return new DatabaseChangeLogHistoryEntry();
    }

    @Override
    public List<DatabaseChangeLogHistoryEntry> getHistoryEntries(Database database, boolean verbose) throws DatabaseException {
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        SelectFromDatabaseChangeLogHistoryStatement selectStatement = new SelectFromDatabaseChangeLogHistoryStatement(verbose);
        List<Map<String, ?>> resultSet = executor.queryForList(selectStatement);
        // The same verbose flag goes to both the select and the row mapper, so both handle the
        // same set of columns.
        return DatabaseChangeLogHistoryColumns.fromResultSet(resultSet, verbose);
    }

    /**
     * Overrides the interface default, which filters in memory, by pushing the criteria into the
     * SQL select instead. With a null filter or no criteria, it falls back to the unfiltered
     * query.
     */
    @Override
    public List<DatabaseChangeLogHistoryEntry> getHistoryEntries(Database database, boolean verbose,
            HistoryFilter filter) throws DatabaseException {
        // If no filter provided or filter has no criteria, return all entries
        if (filter == null || !filter.hasAnyCriteria()) {
            return getHistoryEntries(database, verbose);
        }

        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

        // Get filters and count from HistoryFilter
        Map<String, List<String>> sqlFilters = filter.hasFilters() ? filter.getFilters() : null;
        // Filters and count can each be present on their own. Whichever is missing is passed to
        // the statement as null.
        Integer limit = filter.hasCount() ? filter.getCount() : null;

        SelectFromDatabaseChangeLogHistoryStatement selectStatement = new SelectFromDatabaseChangeLogHistoryStatement(
                verbose, sqlFilters, limit
        );
        List<Map<String, ?>> resultSet = executor.queryForList(selectStatement);
        return DatabaseChangeLogHistoryColumns.fromResultSet(resultSet, verbose);
    }

    private static String getArgs() {
        String[] cliArgs = Scope.getCurrentScope().get("commandArguments", String[].class);
        // Non-empty Maven configuration properties replace the CLI arguments completely, each one
        // rendered as key=value. Otherwise the "commandArguments" array from the scope is kept,
        // and it may be null.
        Map<String, String> mavenConfigurationProperties = (Map) Scope.getCurrentScope().get(Scope.Attr.mavenConfigurationProperties.name(), new HashMap<>());

        if (!mavenConfigurationProperties.isEmpty()) {
            cliArgs = mavenConfigurationProperties.entrySet().stream()
                    .map(e -> e.getKey() + "=" + e.getValue())
                    .collect(Collectors.toList())
                    .toArray(new String[0]);
        }

        return ReportUtils.getDisplayArgs(cliArgs);
    }

    private static String getInterfaceName() {
        // Returns null when no IntegrationDetails is registered in the current scope.
        IntegrationDetails integrationDetails = Scope.getCurrentScope().get(Scope.Attr.integrationDetails, IntegrationDetails.class);
        String interfaceName = null;
        if (integrationDetails != null) {
            interfaceName = integrationDetails.getName();
        }
        return interfaceName;
    }

    private static String getFromMdc(String key) {
        MdcManager mdcManager = Scope.getCurrentScope().getMdcManager();
        Map<String, Object> mdc = mdcManager.getAll();
        String commandName = null;
        if (mdc != null) {
            // String.valueOf yields the text "null" for an absent key. A Java null is returned
            // only when the MDC map itself is null.
            commandName = String.valueOf(mdc.get(key));
        }
        return commandName;
    }

    private String getExtensions() {
        String extensions = null;
        // Extension capture is opt-in through configuration. If listing fails, a warning is logged
        // and a fixed message is stored instead, so building the entry still completes.
        if (DatabaseChangelogHistoryConfiguration.CAPTURE_EXTENSIONS.getCurrentValue()) {
            try {
                extensions = extensionsCache.get();
            } catch (Exception e) {
                extensions = "Failed to determine list of extensions.";
                Scope.getCurrentScope().getLog(getClass()).warning("Failed to determine list of extensions for insertion into history table. Continuing.", e);
            }
        }
        return extensions;
    }

    /**
     * Contexts and labels come from the change set's full context and label strings, and are null
     * when there is no change set.
     */
    private String getContextsColumn(ChangeSet changeSet) {
        if (changeSet != null) {
            return changeSet.buildFullContext();
        } else {
            return null;
        }
    }

    private String getLabelsColumn(ChangeSet changeSet) {
        if (changeSet != null) {
            return changeSet.buildFullLabels();
        } else {
            return null;
        }
    }
}
