/*
 * Replaces the diff-changelog step, adding an objects-changelog argument and a Pro
 * DiffToChangeLog. run places the database short name, the objects-changelog choice and an
 * inline-SQL flag into a map, then runs the parent inside a child scope holding those values. Code
 * that reads them during the parent's run sees them only for that call.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.changelog.ObjectsChangelogEnum;
import com.dradedex.liquibase.ext.changelog.ProDiffToChangeLog;
import com.dradedex.liquibase.ext.util.ObjectsChangelogUtil;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.util.HashMap;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.DiffChangelogCommandStep;
import liquibase.database.Database;
import liquibase.diff.DiffResult;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.DiffToChangeLog;

@CommandOverride(override = DiffChangelogCommandStep.class)
public class ProDiffChangelogCommandStep extends DiffChangelogCommandStep {

    /**
     * Assigned once in the static block below; it is public and not final.
     */
    public static CommandArgumentDefinition<String> OBJECTS_CHANGELOG_ARG;

    static {
        // The builder uses the inherited diff-changelog command names, so the argument attaches to
        // that command.
        CommandBuilder builder = new CommandBuilder(new String[][]{COMMAND_NAME});
        // The default is the lower-cased NONE constant, and the value handler converts the string
        // the user supplies.
        OBJECTS_CHANGELOG_ARG = builder.argument("objectChangelogs", String.class)
                .addAlias("objectsChangelogs")
                .defaultValue(ObjectsChangelogEnum.NONE.toString().toLowerCase())
                .setValueHandler(ObjectsChangelogUtil::handleObjectsChangelogString)
                .description(ProStringUtil.markWithPro("The objects to be written to separate changelogs, which can be a comma separated list of the following options: " +
                        ObjectsChangelogUtil.buildHelpOptionsList()))
                .build();
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        Map<String, Object> scopeValues = new HashMap<>();
        Database database = (Database) commandScope.getDependency(Database.class);
        // The short name is derived from the database and the changelog file argument and written
        // into scopeValues.
        ObjectsChangelogUtil.putDatabaseShortNameInScope(database, commandScope.getArgumentValue(DiffChangelogCommandStep.CHANGELOG_FILE_ARG), scopeValues);
        scopeValues.put("DiffToChangeLog.objectsChangelog", commandScope.getArgumentValue(OBJECTS_CHANGELOG_ARG));
        // The inline-SQL flag depends only on the changelog file argument.
        ObjectsChangelogUtil.putInlineSqlFlagInScope(commandScope.getArgumentValue(DiffChangelogCommandStep.CHANGELOG_FILE_ARG), scopeValues);
        // The values live only in this child scope and are gone once the parent run returns.
        Scope.child(scopeValues, () -> {
            super.run(resultsBuilder);
        });
    }

    @Override
    protected DiffToChangeLog createDiffToChangeLogObject(DiffResult diffResult, DiffOutputControl diffOutputControl, boolean skipObjectSorting) {
        // Makes the parent's changelog writing use the Pro DiffToChangeLog.
        return new ProDiffToChangeLog(diffResult, diffOutputControl, skipObjectSorting);
    }
}
