package liquibase.command.pro.ignore;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import liquibase.Scope;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.ChangeLogLoadListener;
import liquibase.util.StringUtil;

/**
 * Declares the {@code --ignore} and {@code --ignoreFile} arguments on the commands that run
 * (or preview) a changelog. Parsing is deferred to {@link IgnoreChangeLogLoadListener} once
 * the changelog has been loaded.
 */
public class IgnoreArgumentCommandStep extends AbstractCommandStep {

    /**
     * Internal command name that only carries the arguments; it is never run on its own.
     */
    public static final String[] COMMAND_NAME = { "ignoreChangesets" };

    public static final CommandArgumentDefinition<String> IGNORE_ARG;
    public static final CommandArgumentDefinition<String> IGNORE_FILE_ARG;

    /**
     * Commands that get the ignore arguments. Anything else doesn't.
     */
    static final Set<String> COMMANDS = new HashSet<>(Arrays.asList(
            "update", "updateSql", "updateCount", "updateCountSql",
            "updateToTag", "updateToTagSql", "updateTestingRollback",
            "migrate", "migrateSql",
            "status"));

    static {
        final CommandBuilder builder = new CommandBuilder(COMMAND_NAME);

        IGNORE_ARG = builder.argument("ignore", String.class)
                .description("Changesets to skip, as a comma-separated list. Each item is a changeset "
                        + "(path::id::author) or a changelog file path. * matches any text. Example: "
                        + "--ignore=\"db/changelog.xml::1::alice,db/hotfix.xml\"")
                .build();

        IGNORE_FILE_ARG = builder.argument("ignoreFile", String.class)
                .description("A YAML file listing changesets to skip. The file can be local or remote, "
                        + "such as s3://bucket/ignore.yaml. Each item has either a changeset (path::id::author) "
                        + "or a changelog (a changelog file path), and an optional reason.")
                .build();
    }

    @Override
    public int getOrder(final CommandDefinition commandDefinition) {
        // -1 keeps this step out of every command not listed; 500 attaches it to the listed ones,
        // ahead of their own step (1000), so the ignored changesets are flagged before they run.
        return COMMANDS.contains(StringUtil.join(commandDefinition.getName(), " ")) ? 500 : -1;
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][] { COMMAND_NAME };
    }

    /**
     * Runs once the changelog is loaded: the host calls no {@link liquibase.command.core.helpers.ChangeLogLoadListener}.
     */
    @Override
    public List<Class<?>> requiredDependencies() {
        return Collections.singletonList(DatabaseChangeLog.class);
    }

    @Override
    public void run(final CommandResultsBuilder resultsBuilder) throws Exception {
        // Parsing happens in IgnoreChangeLogLoadListener (registered as a ChangeLogLoadListener),
        // which acts on the resolved changelog.
        final CommandScope commandScope = resultsBuilder.getCommandScope();
        final DatabaseChangeLog changeLog = (DatabaseChangeLog) commandScope.getDependency(DatabaseChangeLog.class);
        for (final ChangeLogLoadListener listener
                : Scope.getCurrentScope().getServiceLocator().findInstances(ChangeLogLoadListener.class)) {
            listener.onLoaded(commandScope, changeLog);
        }
    }

    @Override
    public boolean isInternal() {
        return true;
    }
}
