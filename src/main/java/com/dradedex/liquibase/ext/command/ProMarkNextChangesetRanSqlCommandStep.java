/*
 * Overrides the host's SQL-output variant of mark-next-changeset-ran and adds the same attribute
 * filtering and history recording as the non-SQL step. The filter argument helper is declared as a
 * dependency, filters are built from the command scope, and the host's run is wrapped in
 * ChangesetAttributeFilterArguments.runFiltered. With history enabled in configuration, a
 * DatabaseChangelogHistoryChangeExecListener replaces the host's listener.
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
import liquibase.command.core.MarkNextChangesetRanSqlCommandStep;

@CommandOverride(override = MarkNextChangesetRanSqlCommandStep.class)
public class ProMarkNextChangesetRanSqlCommandStep extends MarkNextChangesetRanSqlCommandStep {

    /**
     * Appending the helper to the host's list makes the pipeline provide the filter arguments
     * before this step.
     */
    @Override
    public List<Class<?>> requiredDependencies() {
        List<Class<?>> deps = new ArrayList<>(super.requiredDependencies()); // copy the super's dependency list
        deps.add(ChangesetAttributeFilterArguments.class);
        return deps;
    }

    /**
     * A new filter list comes from the scope on each call; run asks for it once.
     */
    protected List<ChangeSetFilter> getAdditionalChangeSetFilters(CommandScope commandScope) {
        return ChangesetAttributeFilterArguments.buildFilters(commandScope);
    }

    /**
     * The lambda delays super.run so that runFiltered decides when the host step executes.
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
        // Checked each time the listener is requested; if history is off, the host's default
        // listener is returned.
        if (DatabaseChangelogHistoryConfiguration.isHistoryEnabled()) {
            return new DatabaseChangelogHistoryChangeExecListener();
        }
        return super.getChangeExecListener();
    }

}
