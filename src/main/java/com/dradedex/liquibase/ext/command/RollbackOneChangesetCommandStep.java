package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.changelog.filter.ChangeSetAuthorFilter;
import com.dradedex.liquibase.ext.changelog.filter.ChangeSetIdFilter;
import com.dradedex.liquibase.ext.changelog.filter.ChangeSetPathFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import liquibase.RuntimeEnvironment;
import liquibase.Scope;
import liquibase.changelog.ChangeLogIterator;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.changelog.visitor.ChangeExecListener;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.exception.LiquibaseException;
import liquibase.lockservice.LockService;
import liquibase.logging.mdc.customobjects.ChangesetsRolledback;

/**
 * Rolls back one ran changeset, picked by id, author and path, through its own rollback and
 * removes its row. Rollback-on-error runs it once for each changeset of a failed deployment; internal.
 */
public class RollbackOneChangesetCommandStep extends AbstractRollbackOneCommand {

    public static final String[] COMMAND_NAME = {"rollbackOneChangeset"};

    public static final CommandArgumentDefinition<String> CHANGESET_ID_ARG;
    public static final CommandArgumentDefinition<String> CHANGESET_AUTHOR_ARG;
    public static final CommandArgumentDefinition<String> CHANGESET_PATH_ARG;
    public static final CommandArgumentDefinition<Boolean> FORCE_ARG;
    public static final CommandArgumentDefinition<Boolean> SHOULD_LOG_MDC_CHANGESETS_ROLLED_BACK;

    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        CHANGESET_ID_ARG = builder.argument("changesetId", String.class).required()
                .description("The id of the changeset to rollback").build();
        CHANGESET_AUTHOR_ARG = builder.argument("changesetAuthor", String.class).required()
                .description("The author of the changeset to rollback").build();
        CHANGESET_PATH_ARG = builder.argument("changesetPath", String.class).required()
                .description("The path of the changelog holding the changeset to rollback").build();
        // Defaults to false, and the command refuses to run unless it is true.
        FORCE_ARG = builder.argument("force", Boolean.class).defaultValue(false)
                .description("A required safety flag to indicate you intend to use this feature").build();
        // Hidden and defaults to true; false leaves the rolled-back changesets out of the MDC.
        SHOULD_LOG_MDC_CHANGESETS_ROLLED_BACK = builder.argument("shouldLogMdcChangesetsRolledBack", Boolean.class)
                .hidden().defaultValue(true).build();
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        commandDefinition.setShortDescription("Rollback one changeset from the database");
        // The command is also internal through isInternal below, so both say so.
        commandDefinition.setInternal(true);
    }

    @Override
    public boolean isInternal() {
        return true;
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        // The ChangeExecListener must already be provided by an earlier step; it is passed to the
        // rollback visitor.
        return Arrays.asList(Database.class, LockService.class, DatabaseChangeLog.class, ChangeExecListener.class, ChangeLogParameters.class);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        // A null flag counts as not given. The refusal comes before any dependency is read or any
        // changeset is touched.
        if (!Boolean.TRUE.equals(commandScope.getArgumentValue(FORCE_ARG))) {
            throw new LiquibaseException("\nWARNING: Targeted rollback of a changeset may result in unexpected outcomes. "
                    + "This message can be suppressed by adding the --force flag.", Level.WARNING);
        }
        Database database = (Database) commandScope.getDependency(Database.class);
        DatabaseChangeLog changeLog = (DatabaseChangeLog) commandScope.getDependency(DatabaseChangeLog.class);
        ChangeLogParameters changeLogParameters = (ChangeLogParameters) commandScope.getDependency(ChangeLogParameters.class);
        ChangeExecListener changeExecListener = (ChangeExecListener) commandScope.getDependency(ChangeExecListener.class);
        String id = commandScope.getArgumentValue(CHANGESET_ID_ARG);
        String author = commandScope.getArgumentValue(CHANGESET_AUTHOR_ARG);
        String path = commandScope.getArgumentValue(CHANGESET_PATH_ARG);

        // All three filters must accept: id, then author, then path.
        List<ChangeSetFilter> filters = Arrays.asList(new ChangeSetIdFilter(id), new ChangeSetAuthorFilter(author), new ChangeSetPathFilter(path));
        // The first refusal is returned. When every filter accepts, the path filter's result is
        // returned. The list is never empty, so the result is never null.
        ChangeSetFilter changeSetFilter = changeSet -> {
            ChangeSetFilterResult result = null;
            for (ChangeSetFilter filter : filters) {
                result = filter.accepts(changeSet);
                if (!result.isAccepted()) {
                    break;
                }
            }
            return result;
        };
        // The iterator gets the ran changesets list together with the combined filter.
        ChangeLogIterator iterator = createChangeLogIterator(database.getRanChangeSetList(), changeSetFilter, changeLog,
                changeLogParameters.getContexts(), changeLogParameters.getLabels(), database);

        List<ChangeSet> processedChangesets = new ArrayList<>();
        iterator.run(createRollbackVisitor(processedChangesets, database, changeExecListener),
                new RuntimeEnvironment(database, changeLogParameters.getContexts(), changeLogParameters.getLabels()));
        // Nothing matched, so the command fails rather than reporting a rollback of nothing.
        if (processedChangesets.isEmpty()) {
            // The changeset is named as path::id::author.
            throw new LiquibaseException(String.format("No ran changeset '%s::%s::%s' found to rollback.", path, id, author));
        }
        if (Boolean.TRUE.equals(commandScope.getArgumentValue(SHOULD_LOG_MDC_CHANGESETS_ROLLED_BACK))) {
            Scope.getCurrentScope().addMdcValue("changesetsRolledback", ChangesetsRolledback.fromChangesetList(processedChangesets));
        }
        // Callers such as rollback-on-error read the rolled-back changesets from this result.
        resultsBuilder.addResult("processedChangesets", processedChangesets);
    }
}
