/*
 * Extends Liquibase's drop-all command with a flag for the database changelog history table and
 * ties the drop into that history. When history is enabled and the flag is false, the drop runs in
 * a child scope that holds a holder for SQL text and the flag, and a success or fail event is
 * logged after it. On that same path, the snapshot control the drop asks for comes from the
 * history service for the database. Otherwise the host's drop runs in a scope that holds only the
 * flag and uses the host's snapshot control.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.changelog.visitor.DatabaseChangelogHistoryChangeExecListener;
import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryService;
import com.dradedex.liquibase.ext.history.DatabaseChangeLogHistoryServiceFactory;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.DropAllCommandStep;
import liquibase.database.Database;
import liquibase.snapshot.SnapshotControl;

@CommandOverride(override = DropAllCommandStep.class)
public class ProDropAllCommandStep extends DropAllCommandStep {

    /**
     * Defaults to false, so the history branch applies unless the user asks to drop the table.
     */
    public static final CommandArgumentDefinition<Boolean> DROP_DBCL_HISTORY;

    static {
        final CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        DROP_DBCL_HISTORY = builder.argument("dropDbclhistory", Boolean.class)
                .description(ProStringUtil.markWithPro("If true, the database changelog history table will be dropped"))
                .defaultValue(false)
                .build();
    }

    @Override
    public void run(final CommandResultsBuilder resultsBuilder) throws Exception {
        final CommandScope commandScope = resultsBuilder.getCommandScope();
        final Boolean shouldDrop = commandScope.getArgumentValue(DROP_DBCL_HISTORY);

        // Boolean.FALSE.equals sends a null value to the else branch, along with true.
        if (DatabaseChangelogHistoryConfiguration.isHistoryEnabled() &&
                Boolean.FALSE.equals(shouldDrop)) {
            final Map<String, Object> scopeValues = new HashMap<>();
            // The AtomicReference is shared through the scope so that code running inside
            // super.run can set the complete SQL; nothing here reads it afterwards.
            final AtomicReference<String> completeSql = new AtomicReference<>();

            scopeValues.put("completeSql", completeSql);
            scopeValues.put("shouldDropHistoryTable", shouldDrop);
            Scope.child(scopeValues, () -> {
                // The database is fetched before running so that both the success event and the
                // fail event can use it.
                final Database database = (Database) commandScope.getDependency(Database.class);
                try {
                    super.run(resultsBuilder);
                    new DatabaseChangelogHistoryChangeExecListener().logEvent(
                            null, database, "success", commandScope);
                } catch (Exception e) {
                    new DatabaseChangelogHistoryChangeExecListener().logEvent(
                            null, database, "fail", commandScope);
                    // The failure is rethrown after the fail event is logged, so logging never
                    // hides the error from the caller.
                    throw e;
                }
            });
        } else {
            // The flag is put in scope on this path too, so code inside the host's run sees the
            // same key either way.
            Scope.child(Collections.singletonMap("shouldDropHistoryTable", shouldDrop), () -> super.run(resultsBuilder));
        }
    }

    @Override
    public SnapshotControl getSnapshotControl(final CommandScope commandScope, final Database database) {
        final Boolean shouldDrop = commandScope.getArgumentValue(DROP_DBCL_HISTORY);

        // This condition matches the one in run, so the history service's control is used exactly
        // when the history-logging branch runs.
        if (DatabaseChangelogHistoryConfiguration.isHistoryEnabled() &&
                Boolean.FALSE.equals(shouldDrop)) {
            final DatabaseChangeLogHistoryServiceFactory factory = Scope
                    .getCurrentScope().getSingleton(DatabaseChangeLogHistoryServiceFactory.class);

            final DatabaseChangeLogHistoryService service = factory.getService(database);

            // The history service is looked up per database through the singleton factory and
            // supplies the control used for this database's snapshot.
            return service.getSnapshotControl(database);
        } else {
            return super.getSnapshotControl(commandScope, database);
        }
    }

}
