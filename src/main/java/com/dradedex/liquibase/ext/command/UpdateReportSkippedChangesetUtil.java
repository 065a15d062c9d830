/*
 * Fills the update report's pending list with changesets that filters kept from running, but only
 * when the report is still empty. populateIfNeeded replays the changelog through the command's own
 * status iterator into a StatusVisitor. extractFilteredChangesets then keeps the skipped
 * changesets that some filter other than ShouldRunChangeSetFilter touched, each paired with the
 * messages of the filters that rejected it.
 */
package com.dradedex.liquibase.ext.command;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.RuntimeEnvironment;
import liquibase.Scope;
import liquibase.changelog.ChangeLogIterator;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.ChangeSetStatus;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.changelog.filter.ShouldRunChangeSetFilter;
import liquibase.changelog.visitor.StatusVisitor;
import liquibase.command.CommandScope;
import liquibase.command.core.AbstractUpdateCommandStep;
import liquibase.database.Database;
import liquibase.report.UpdateReportParameters;

/**
 * Recomputes skipped (filtered) changesets for the Liquibase Pro update report.
 * <ul>
 *   <li>Runs a {@link StatusVisitor} over the changelog</li>
 *   <li>Extracts denied ChangeSets</li>
 *   <li>Keeps only those with a filter result other than {@link ShouldRunChangeSetFilter}</li>
 * </ul>
 */
class UpdateReportSkippedChangesetUtil {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private UpdateReportSkippedChangesetUtil() {
    }

    static void populateIfNeeded(CommandScope commandScope, AbstractUpdateCommandStep updateCommand, UpdateReportParameters report) {
        // Returns early once any pending entry or changeset count exists, so the results of the
        // run itself are not overwritten.
        if (!report.getChangesetInfo().getPendingChangesetInfoList().isEmpty()
                || report.getChangesetInfo().getChangesetCount() > 0) {
            // Already populated — don't overwrite
            return;
        }

        try {
            Database database = (Database) commandScope.getDependency(Database.class);
            DatabaseChangeLog changelog = (DatabaseChangeLog) commandScope.getDependency(DatabaseChangeLog.class);
            Contexts contexts = new Contexts(updateCommand.getContextsArg(commandScope));
            LabelExpression labels = new LabelExpression(updateCommand.getLabelFilterArg(commandScope));

            StatusVisitor statusVisitor = new StatusVisitor(database);
            // Uses the caller's status iterator, so filters added by a subclass such as
            // ProUpdateToTagCommandStep also apply here.
            ChangeLogIterator statusIterator =
                    updateCommand.getStatusChangelogIterator(commandScope, database, contexts, labels, changelog);
            statusIterator.run(statusVisitor, new RuntimeEnvironment(database, contexts, labels));

            Map<ChangeSet, String> filtered = extractFilteredChangesets(statusVisitor.getChangeSetsToSkip());
            if (!filtered.isEmpty()) {
                report.getChangesetInfo().addAllToPendingChangesetInfoList(filtered);
                // The pending count equals the number of filtered changesets found; for example, 3
                // changesets skipped by a label filter give 3.
                report.getChangesetInfo().setPendingChangesetCount(filtered.size());
            }
        } catch (Exception e) {
            // A failure is only logged, so the caller continues and the report lacks the skipped
            // list.
            Scope.getCurrentScope().getLog(UpdateReportSkippedChangesetUtil.class)
                    .warning("Could not populate filtered changesets for update report", e);
        }
    }

    private static Map<ChangeSet, String> extractFilteredChangesets(List<ChangeSetStatus> denied) {
        // Entries keep the order of the visitor's skip list.
        Map<ChangeSet, String> filtered = new LinkedHashMap<>();
        for (ChangeSetStatus status : denied) {
            // Matches any filter result, accepted or not, whose filter is not
            // ShouldRunChangeSetFilter.
            boolean hasNonShouldRunFilter = status.getFilterResults().stream()
                    .anyMatch(r -> r.getFilter() != ShouldRunChangeSetFilter.class);
            if (hasNonShouldRunFilter) {
                // Joins only the messages of rejecting results, one per line, so two rejecting
                // filters give a two-line reason.
                String reason = status.getFilterResults().stream()
                        .filter(r -> !r.isAccepted())
                        .map(ChangeSetFilterResult::getMessage)
                        .collect(Collectors.joining(System.lineSeparator()));
                filtered.put(status.getChangeSet(), reason);
            }
        }
        return filtered;
    }
}
