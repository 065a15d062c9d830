/*
 * Replaces Liquibase's generate-changelog step so that ProDiffToChangeLog writes the changelog,
 * and adds an argument that chooses objects for separate changelogs. run puts the reference
 * database's short name, the objects-changelog choice and an inline-SQL flag into a child scope,
 * then writes the changelog while a SnapshotConfigurationOptimizer is installed. writeChangelog
 * takes the DiffResult and DiffOutputControl left by earlier steps and copies the author, context,
 * label, path, run-on-change and replace-if-exists settings onto the writer. It then prints to the
 * file or to the output stream. If an earlier step stored a pipeline start time, the elapsed time
 * is reported afterwards.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.changelog.ObjectsChangelogEnum;
import com.dradedex.liquibase.ext.changelog.ProDiffToChangeLog;
import com.dradedex.liquibase.ext.snapshot.SnapshotConfigurationOptimizer;
import com.dradedex.liquibase.ext.util.ObjectsChangelogUtil;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.change.ChangeFactory;
import liquibase.change.ReplaceIfExists;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.DiffCommandStep;
import liquibase.command.core.GenerateChangelogCommandStep;
import liquibase.command.core.helpers.DiffOutputControlCommandStep;
import liquibase.command.providers.ReferenceDatabase;
import liquibase.database.Database;
import liquibase.diff.DiffResult;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.util.StringUtil;

@CommandOverride(override = GenerateChangelogCommandStep.class)
public class ProGenerateChangelogCommandStep extends GenerateChangelogCommandStep {
    /**
     * Defaults to the lowercased NONE value; the value handler processes any given string, and
     * objectsChangelogs is accepted as an alias.
     */
    public static CommandArgumentDefinition<String> OBJECT_CHANGELOGS_ARG;

    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        OBJECT_CHANGELOGS_ARG = builder.argument("objectChangelogs", String.class).addAlias("objectsChangelogs")
                .defaultValue(ObjectsChangelogEnum.NONE.toString().toLowerCase())
                .setValueHandler(ObjectsChangelogUtil::handleObjectsChangelogString)
                .description(ProStringUtil.markWithPro("The objects to be written to separate changelogs, which can be a comma separated list of the " +
                    "following options: " + ObjectsChangelogUtil.buildHelpOptionsList()))
                .build();
    }

    /**
     * Durations of at least this many whole seconds go to the UI; shorter ones go only to the info
     * log.
     */
    private static final long UI_THRESHOLD_SECONDS = 1;

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();

        final Map<String, Object> scopeValues = new HashMap<>();
        // The reference database, not the target, supplies the short name put in scope.
        Database database = (Database) commandScope.getDependency(ReferenceDatabase.class);

        ObjectsChangelogUtil.putDatabaseShortNameInScope(
                database,
                commandScope.getArgumentValue(CHANGELOG_FILE_ARG),
                scopeValues
        );

        // These values go in before Scope.child, so every read of the current scope during writing
        // sees them.
        scopeValues.put("DiffToChangeLog.objectsChangelog", commandScope.getArgumentValue(OBJECT_CHANGELOGS_ARG));

        ObjectsChangelogUtil.putInlineSqlFlagInScope(commandScope.getArgumentValue(CHANGELOG_FILE_ARG), scopeValues);

        Scope.child(scopeValues, () -> {
            Scope.getCurrentScope().getUI().sendMessage("Taking snapshot");

            // Try-with-resources closes the optimizer as soon as writing ends, even when writing
            // throws.
            try (SnapshotConfigurationOptimizer ignored = SnapshotConfigurationOptimizer.install()) {
                writeChangelog(resultsBuilder);
            }

            // The start time is a result another step may have stored; without it no duration is
            // reported.
            Long startTime = (Long) resultsBuilder.getResult("proDiffCommandStep.pipelineStartTimeNanos");
            if (startTime != null) {
                logDuration(startTime);
            }
        });
    }

    private void logDuration(long startTimeNanos) {
        Duration duration = Duration.ofNanos(System.nanoTime() - startTimeNanos);
        long minutes = duration.toMinutes();
        // toSecondsPart gives the seconds left after whole minutes. Example: 125 s gives '2m 5s',
        // and 0.8 s gives '0s'.
        long seconds = duration.toSecondsPart();

        String durationMessage;
        if (minutes > 0) {
            durationMessage = String.format("Generate changelog duration: %dm %ds", minutes, seconds);
        } else {
            durationMessage = String.format("Generate changelog duration: %ds", seconds);
        }

        // getSeconds truncates, so 0.8 s counts as 0 and goes only to the info log, while 1.2 s
        // reaches the UI.
        if (duration.getSeconds() >= UI_THRESHOLD_SECONDS) {
            Scope.getCurrentScope().getUI().sendMessage(durationMessage);
        } else {
            Scope.getCurrentScope().getLog(getClass()).info(durationMessage);
        }
    }

    /**
     * The host's run builds its own DiffToChangeLog, so the changelog is written here with the Pro one, from the
     * same arguments.
     */
    private void writeChangelog(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        DiffResult diffResult = (DiffResult) resultsBuilder.getResult(DiffCommandStep.DIFF_RESULT.getName());
        DiffOutputControl diffOutputControl = (DiffOutputControl) resultsBuilder.getResult(DiffOutputControlCommandStep.DIFF_OUTPUT_CONTROL.getName());
        // A blank path becomes null, and null later selects printing to the output stream instead
        // of to a file.
        String changeLogFile = StringUtil.trimToNull(commandScope.getArgumentValue(CHANGELOG_FILE_ARG));
        DiffToChangeLog changeLogWriter = createDiffToChangeLogObject(diffResult, diffOutputControl,
                Boolean.TRUE.equals(commandScope.getArgumentValue(SKIP_OBJECT_SORTING)));
        changeLogWriter.setChangeSetAuthor(commandScope.getArgumentValue(AUTHOR_ARG));
        String contexts = commandScope.getArgumentValue(CONTEXTS_ARG);
        // The contexts argument wins; the context argument is used only when contexts is null.
        changeLogWriter.setChangeSetContext(contexts != null ? contexts : commandScope.getArgumentValue(CONTEXT_ARG));
        changeLogWriter.setChangeSetLabels(commandScope.getArgumentValue(LABEL_FILTER_ARG));
        changeLogWriter.setChangeSetPath(changeLogFile);
        String runOnChangeTypes = commandScope.getArgumentValue(RUN_ON_CHANGE_TYPES_ARG);
        if (runOnChangeTypes != null) {
            // Splitting on commas with any surrounding whitespace turns 'createView ,
            // createProcedure' into two names.
            changeLogWriter.setChangeSetRunOnChangeTypes(runOnChangeTypes.split("\\s*,\\s*"));
        }
        // A LinkedHashSet keeps the given order and drops names that the user repeats or that are
        // added again below.
        Set<String> replaceIfExistsTypes = new LinkedHashSet<>();
        if (commandScope.getArgumentValue(REPLACE_IF_EXISTS_TYPES_ARG) != null) {
            replaceIfExistsTypes.addAll(Arrays.asList(commandScope.getArgumentValue(REPLACE_IF_EXISTS_TYPES_ARG).split("\\s*,\\s*")));
        }
        // --use-or-replace-option writes every change that can replace an existing object with replaceIfExists.
        if (Boolean.TRUE.equals(commandScope.getArgumentValue(USE_OR_REPLACE_OPTION))) {
            ChangeFactory changeFactory = Scope.getCurrentScope().getSingleton(ChangeFactory.class);
            // Each defined change is instantiated once to test whether it implements
            // ReplaceIfExists.
            changeFactory.getDefinedChanges().stream()
                    .filter(name -> changeFactory.create(name) instanceof ReplaceIfExists)
                    .forEach(replaceIfExistsTypes::add);
        }
        changeLogWriter.setChangeReplaceIfExistsTypes(replaceIfExistsTypes.toArray(new String[0]));
        if (changeLogFile == null) {
            // The stream flushes automatically and uses the configured output encoding.
            changeLogWriter.print(new PrintStream(resultsBuilder.getOutputStream(), true, GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue()));
        } else {
            // The overwrite argument decides whether an existing file may be replaced.
            changeLogWriter.print(changeLogFile, commandScope.getArgumentValue(OVERWRITE_OUTPUT_FILE_ARG));
            Scope.getCurrentScope().getUI().sendMessage("Generated changelog written to " + new File(changeLogFile).getAbsolutePath());
        }
    }

    /**
     * This overridable factory supplies the writer, and writeChangelog always goes through it.
     */
    protected DiffToChangeLog createDiffToChangeLogObject(DiffResult diffResult, DiffOutputControl diffOutputControl,
            boolean skipObjectSorting) {
        return new ProDiffToChangeLog(diffResult, diffOutputControl, skipObjectSorting);
    }

}
