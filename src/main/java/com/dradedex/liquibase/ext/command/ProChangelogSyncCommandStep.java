/*
 * Replaces the changelog-sync step with one that applies changeset attribute filters and can
 * record history. run builds filters from the command's arguments and hands them, together with
 * the parent run, to runFiltered; getChangeExecListener swaps in the history listener when history
 * is enabled in configuration.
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
import liquibase.command.core.ChangelogSyncCommandStep;

/**
 * Registers this class in place of ChangelogSyncCommandStep for that command.
 */
@CommandOverride(override = ChangelogSyncCommandStep.class)
public class ProChangelogSyncCommandStep extends ChangelogSyncCommandStep {

    @Override
    public List<Class<?>> requiredDependencies() {
        // Copies the parent's list so the added entry does not touch it.
        List<Class<?>> dependencies = new ArrayList<>(super.requiredDependencies());
        // Requires a step providing ChangesetAttributeFilterArguments in the command's pipeline.
        dependencies.add(ChangesetAttributeFilterArguments.class);
        return dependencies;
    }

    protected List<ChangeSetFilter> getAdditionalChangeSetFilters(CommandScope commandScope) {
        // Filters come from the attribute-filter arguments set on this command scope.
        return ChangesetAttributeFilterArguments.buildFilters(commandScope);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        // The host's iterator takes no extra filters: the changesets the attribute filters refuse
        // are left out of the changelog for the run.
        ChangesetAttributeFilterArguments.runFiltered(resultsBuilder.getCommandScope(),
                getAdditionalChangeSetFilters(resultsBuilder.getCommandScope()), () -> super.run(resultsBuilder));
    }

    @Override
    public ChangeLogSyncListener getChangeExecListener() {
        // When enabled, the history listener replaces the parent's listener rather than being
        // added beside it.
        if (DatabaseChangelogHistoryConfiguration.isHistoryEnabled()) {
            return new DatabaseChangelogHistoryChangeExecListener();
        } else {
            return super.getChangeExecListener();
        }
    }
}
