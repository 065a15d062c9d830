/*
 * Overrides the host's mark-next-changeset-ran step through @CommandOverride and adds changeset
 * attribute filtering and optional history recording. It declares the filter arguments as a
 * dependency, builds filters from the command scope, and wraps the host's run in
 * ChangesetAttributeFilterArguments.runFiltered with those filters. When history is enabled in
 * configuration, the host gets a DatabaseChangelogHistoryChangeExecListener in place of its own
 * listener.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.changelog.visitor.DatabaseChangelogHistoryChangeExecListener;
import com.dradedex.liquibase.ext.command.helpers.ChangesetAttributeFilterArguments;
import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;

import java.util.ArrayList;
import java.util.List;

import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.changelog.visitor.ChangeLogSyncListener;
import liquibase.command.CommandOverride;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.MarkNextChangesetRanCommandStep;

@CommandOverride(override = MarkNextChangesetRanCommandStep.class)
public class ProMarkNextChangesetRanCommandStep extends MarkNextChangesetRanCommandStep {

    /**
     * The filter argument helper is appended to the host's dependencies so the pipeline supplies
     * it before this step runs.
     */
    @Override
    public List<Class<?>> requiredDependencies() {
        List<Class<?>> deps = new ArrayList<>(super.requiredDependencies()); // copy the super's dependency list
        deps.add(ChangesetAttributeFilterArguments.class);
        return deps;
    }

    /**
     * Builds a new filter list from the scope on each call; run calls it once per run.
     */
    protected List<ChangeSetFilter> getAdditionalChangeSetFilters(CommandScope commandScope) {
        return ChangesetAttributeFilterArguments.buildFilters(commandScope);
    }

    /**
     * super.run is passed as a lambda, so the host step executes only when runFiltered invokes it.
     */
    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        // The host's iterator takes no extra filters: the changesets the attribute filters refuse
        // are left out of the changelog for the run.
        ChangesetAttributeFilterArguments.runFiltered(resultsBuilder.getCommandScope(),
                getAdditionalChangeSetFilters(resultsBuilder.getCommandScope()), () -> super.run(resultsBuilder));
    }

    @Override
    public ChangeLogSyncListener getChangeExecListener() {
        // The configuration is read each time a listener is requested; when history is off, the
        // host's listener is kept unchanged.
        if (DatabaseChangelogHistoryConfiguration.isHistoryEnabled()) {
            return new DatabaseChangelogHistoryChangeExecListener();
        }
        return super.getChangeExecListener();
    }

}
