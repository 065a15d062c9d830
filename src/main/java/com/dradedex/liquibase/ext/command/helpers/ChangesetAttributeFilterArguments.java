package com.dradedex.liquibase.ext.command.helpers;

import com.dradedex.liquibase.ext.changelog.filter.ConditionsChangeSetFilter;
import com.dradedex.liquibase.ext.changelog.filter.ContextsChangeSetFilter;
import com.dradedex.liquibase.ext.changelog.filter.KeywordsChangeSetFilter;
import com.dradedex.liquibase.ext.changelog.filter.ReleasesChangeSetFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.AbstractArgumentCommandStep;
import liquibase.report.OperationInfo;

import org.apache.commons.lang3.StringUtils;

import static com.dradedex.liquibase.ext.util.ProStringUtil.markWithPro;

/**
 * The changeset-attribute filter arguments of the update, rollback, sync and status commands: a changeset runs (or
 * is rolled back, synced, listed) only when its releases, keywords, conditions and contexts attributes match the
 * filters given.
 */
public class ChangesetAttributeFilterArguments extends AbstractArgumentCommandStep {

    protected static final String[] COMMAND_NAME = {"changesetAttributeFilter"};

    public static final CommandArgumentDefinition<String> RELEASES_FILTER;
    public static final CommandArgumentDefinition<String> KEYWORDS_FILTER;
    public static final CommandArgumentDefinition<String> CONDITIONS_FILTER;
    public static final CommandArgumentDefinition<String> CONTEXTS_FILTER;

    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        RELEASES_FILTER = builder.argument("releasesFilter", String.class)
                .description(markWithPro("Comma-separated releases: only changesets whose 'releases' attribute names one of them (or that have none) are processed. Prefix each with '@' to also skip changesets without the attribute."))
                .build();
        KEYWORDS_FILTER = builder.argument("keywordsFilter", String.class)
                .description(markWithPro("Comma-separated keywords matched against the changesets' 'keywords' attribute, like --releases-filter."))
                .build();
        CONDITIONS_FILTER = builder.argument("conditionsFilter", String.class)
                .description(markWithPro("Comma-separated conditions matched against the changesets' 'conditions' attribute, like --releases-filter."))
                .build();
        CONTEXTS_FILTER = builder.argument("contextsAttributeFilter", String.class)
                .description(markWithPro("Comma-separated words matched against the words of the changesets' context attribute, like --releases-filter."))
                .build();
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    /**
     * The dependency provided under this class is the filter list from buildFilters, not an
     * instance of this class.
     */
    @Override
    public List<Class<?>> providedDependencies() {
        return Collections.singletonList(ChangesetAttributeFilterArguments.class);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        commandScope.provideDependency(ChangesetAttributeFilterArguments.class, buildFilters(commandScope));
    }

    /**
     * One filter per attribute filter given.
     */
    public static List<ChangeSetFilter> buildFilters(CommandScope commandScope) {
        List<ChangeSetFilter> filters = new ArrayList<>();
        String releases = commandScope.getArgumentValue(RELEASES_FILTER);
        // A blank argument adds no filter. This order (releases, keywords, conditions, contexts)
        // decides whose refusal refusal() reports first.
        if (StringUtils.isNotBlank(releases)) {
            filters.add(new ReleasesChangeSetFilter(releases));
        }
        String keywords = commandScope.getArgumentValue(KEYWORDS_FILTER);
        if (StringUtils.isNotBlank(keywords)) {
            filters.add(new KeywordsChangeSetFilter(keywords));
        }
        String conditions = commandScope.getArgumentValue(CONDITIONS_FILTER);
        if (StringUtils.isNotBlank(conditions)) {
            filters.add(new ConditionsChangeSetFilter(conditions));
        }
        String contexts = commandScope.getArgumentValue(CONTEXTS_FILTER);
        if (StringUtils.isNotBlank(contexts)) {
            filters.add(new ContextsChangeSetFilter(contexts));
        }
        return filters;
    }

    /**
     * Shows the attribute filters in the report's operation info. 4.33's operation info holds only contexts and
     * labels: the contexts attribute filter goes there when the command gave no contexts.
     */
    public static void populateOperationInfoFilters(OperationInfo operationInfo, CommandScope commandScope) {
        String contexts = commandScope.getArgumentValue(CONTEXTS_FILTER);
        // Contexts given to the command take precedence; the attribute filter fills the field only
        // when it is blank.
        if (StringUtils.isNotBlank(contexts) && StringUtils.isBlank(operationInfo.getContexts())) {
            operationInfo.setContexts(contexts);
        }
    }

    /**
     * A filter that accepts a changeset only when every attribute filter and then the given filter accept it; the
     * first refusal is its result. The given filter only sees the changesets the attribute filters let through (a
     * count counts those alone). For steps whose host iterator takes a single filter.
     */
    public static ChangeSetFilter allOf(ChangeSetFilter filter, List<ChangeSetFilter> attributeFilters) {
        // With no attribute filters, the given filter itself is returned.
        if (attributeFilters.isEmpty()) {
            return filter;
        }
        return changeSet -> {
            // The attribute filters are checked before the given filter. Reversing the order would
            // let a counting filter count changesets that are then refused.
            ChangeSetFilterResult refusal = refusal(attributeFilters, changeSet);
            return refusal != null ? refusal : filter.accepts(changeSet);
        };
    }

    /**
     * Runs a host step whose changelog iterator takes no extra filters with the changesets the attribute filters
     * refuse taken out of the command's changelog for the run; the changelog is whole again afterwards.
     */
    public static void runFiltered(CommandScope commandScope, List<ChangeSetFilter> attributeFilters,
                                   Scope.ScopedRunner<?> step) throws Exception {
        DatabaseChangeLog changeLog = (DatabaseChangeLog) commandScope.getDependency(DatabaseChangeLog.class);
        // With no filters or no changelog, the step runs on the whole changelog.
        if (attributeFilters.isEmpty() || changeLog == null) {
            step.run();
            return;
        }
        // The removal acts on the list getChangeSets returns, which is what the host step iterates
        // during the run.
        List<ChangeSet> changeSets = changeLog.getChangeSets();
        // This copy keeps the full list in its original order for restoring.
        List<ChangeSet> allChangeSets = new ArrayList<>(changeSets);
        changeSets.removeIf(changeSet -> refusal(attributeFilters, changeSet) != null);
        try {
            step.run();
        } finally {
            // The list is restored even when the step throws. Anything the step added to the list
            // during the run is dropped as well.
            changeSets.clear();
            changeSets.addAll(allChangeSets);
        }
    }

    /**
     * The first attribute filter's refusal of the changeset, null when all accept it.
     */
    public static ChangeSetFilterResult refusal(List<ChangeSetFilter> attributeFilters, ChangeSet changeSet) {
        // The filters are tried in list order, so an earlier filter's refusal hides any later
        // ones.
        for (ChangeSetFilter attributeFilter : attributeFilters) {
            ChangeSetFilterResult result = attributeFilter.accepts(changeSet);
            if (!result.isAccepted()) {
                return result;
            }
        }
        return null;
    }
}
