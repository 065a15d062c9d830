package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.changelog.visitor.DatabaseChangelogHistoryChangeExecListener;
import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;

import java.util.ArrayList;
import java.util.List;

import liquibase.changelog.visitor.ChangeExecListener;
import liquibase.changelog.visitor.DefaultChangeExecListener;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.ChangeExecListenerCommandStep;

/**
 * Replaces the core step that hands update and rollback commands their change exec listener: with
 * history enabled, the history listener hears their changeset events too, as changelog-sync and
 * mark-next-changeset-ran do through their own hook.
 */
@CommandOverride(override = ChangeExecListenerCommandStep.class)
public class ProChangeExecListenerCommandStep extends ChangeExecListenerCommandStep {

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        // The core step runs first, so its listener, when there is one, is the one found and
        // wrapped below.
        super.run(resultsBuilder);
        if (DatabaseChangelogHistoryConfiguration.isHistoryEnabled()) {
            addHistoryListener(resultsBuilder.getCommandScope());
        }
    }

    /**
     * The listener the command gets: the one given (if any) and the history listener.
     */
    void addHistoryListener(CommandScope commandScope) {
        // The given listener comes first and the history listener second. With no given listener,
        // only the history listener is passed on.
        List<ChangeExecListener> listeners = new ArrayList<>();
        ChangeExecListener given = (ChangeExecListener) commandScope.getDependency(ChangeExecListener.class);
        if (given != null) {
            listeners.add(given);
        }
        listeners.add(getHistoryListener());
        commandScope.provideDependency(ChangeExecListener.class,
                new DefaultChangeExecListener(listeners.toArray(new ChangeExecListener[0])));
    }

    /**
     * Overriding this supplies another history listener.
     */
    protected ChangeExecListener getHistoryListener() {
        return new DatabaseChangelogHistoryChangeExecListener();
    }
}
