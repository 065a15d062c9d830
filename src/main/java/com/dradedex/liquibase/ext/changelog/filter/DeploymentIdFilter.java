/*
 * Selects which changesets of one deployment can be rolled back and accepts only those. The
 * constructor walks the ran changesets carrying the given deploymentId, skips rows that
 * RollbackOneUpdateCommandStep.matchesTagChange reports as tag changes, and looks each remaining
 * one up in the changelog, failing with a diagnostic message if it is missing. A changeset with no
 * explicit rollback that holds a change without rollback support goes into a separate map exposed
 * by getNoInverseChangeSets; the others go into the map that accepts consults, keyed by
 * ChangeSet.toString.
 */
package com.dradedex.liquibase.ext.changelog.filter;

import com.dradedex.liquibase.ext.command.RollbackOneUpdateCommandStep;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.RanChangeSet;
import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.database.Database;
import liquibase.exception.LiquibaseException;

/**
 * A filter that accepts ChangeSets based on their deploymentId
 */
public class DeploymentIdFilter implements ChangeSetFilter {

    /**
     * LinkedHashMap keeps the order of the ran changesets; two changesets with the same toString
     * text share one entry.
     */
    private Map<String, ChangeSet> deployedChangeSets = new LinkedHashMap<>();
    private Map<String, ChangeSet> noInverseChangeSets = new LinkedHashMap<>();
    /**
     * Used only to name the command in the not-found message.
     */
    private String commandName;

    public DeploymentIdFilter(String deploymentId, Database database, List<RanChangeSet> ranChangeSets, DatabaseChangeLog changelog, String commandName) throws LiquibaseException {
        this.commandName = commandName;
        // Skip the rollback tags that were generated as changesets.
        for (RanChangeSet ranChangeSet : ranChangeSets) {
            // Rows with a null deploymentId never match, and a null deploymentId argument matches
            // no row, which leaves the filter empty.
            if ((ranChangeSet.getDeploymentId() != null)
                    && (ranChangeSet.getDeploymentId().equals(deploymentId))
                    && (!RollbackOneUpdateCommandStep.matchesTagChange(ranChangeSet, database))) {
                boolean allInversesFound = true;

                //
                // First pull the ChangeSet from the ChangeLog
                //
                ChangeSet changeSet = changelog.getChangeSet(ranChangeSet.getChangeLog(), ranChangeSet.getAuthor(), ranChangeSet.getId());

                //
                // Did we find the ChangeSet in the ChangeLog
                // Warn about the error
                //
                if (changeSet == null) {
                    // The message is logged and then thrown, so a single missing changeset aborts
                    // construction of the whole filter.
                    String message = createNotFoundErrorMessage(changelog, ranChangeSet.getId(), ranChangeSet.getAuthor(), ranChangeSet.getChangeLog());
                    Scope.getCurrentScope().getLog(getClass()).warning(message);
                    throw new LiquibaseException(message);
                }

                //
                // Check to see if we have any changes that cannot automatically be inverted
                //
                else if (changeSet.getRollback().getChanges().size() == 0) {
                    //
                    // Look at the set of changes for the ChangeSet
                    //
                    List<Change> changes = changeSet.getChanges();
                    // Reached only when the changeset declares no rollback changes; a changeset
                    // with explicit rollback, or with no changes at all, stays invertible.
                    for (Change change : changes) {
                        //
                        // A change without automatic rollback support
                        // makes the whole changeset non-invertible
                        //
                        if (!change.supportsRollback(database)) {
                            noInverseChangeSets.put(changeSet.toString(), changeSet);
                            allInversesFound = false;
                            // One change without rollback support is enough to mark the whole
                            // changeset.
                            break;
                        }
                    }
                }

                //
                // Add the ChangeSet to the list of possible
                // "we can rollback this" changes.
                //
                if (allInversesFound) {
                    // Only changesets that can be rolled back become candidates for accepts.
                    deployedChangeSets.put(changeSet.toString(), changeSet);
                }
            }
        }
    }

    /**
     * Explains the failed lookup by checking the changelog's changesets in order and returning on
     * the first one that differs from the target in normalized path, then author, then id, then
     * DBMS. With target '1::bob::a.xml' and a first changeset from 'b.xml', the path message
     * naming 'b.xml' is returned.
     */
    @SuppressWarnings("squid:S1192")
    private String createNotFoundErrorMessage(DatabaseChangeLog changeLog, String id, String author, String path) {
        List<ChangeSet> changeSets = changeLog.getChangeSets();
        String prefix = "\nWARNING: The command '" + commandName + "' failed because the changeset targeted by '"
                            + id + "::" + author + "::" + path + "'\ncannot be located.  ";
        for (ChangeSet changeSet : changeSets) {
            if (!DatabaseChangeLog.normalizePath(changeSet.getFilePath()).equalsIgnoreCase(DatabaseChangeLog.normalizePath(path))) {
                return prefix + "The path '" + changeSet.getFilePath() + "' does not resolve to the desired changelog. One solution may be to control the lookup path of\n"
                        + "your changeLogFile by adding it's base directory to the --classpath flag and removing any relative path information from the --changeLogFile flag.";
            } else if (!changeSet.getAuthor().equalsIgnoreCase(author)) {
                return prefix + "The changelog author '" + changeSet.getAuthor() + "' does not match the changeset author '" + author + "'";
            } else if (!changeSet.getId().equalsIgnoreCase(id)) {
                return prefix + "The changelog ID '" + changeSet.getId() + "' does not match the changeset ID '" + id + "'";
            } else if (!changeLog.isDbmsMatch(changeSet.getDbmsSet())) {
                // The DBMS message shows the changelog parameter database.typeName next to the
                // changeset's dbms set.
                String dbmsString = changeLog.getChangeLogParameters().getValue("database.typeName", changeLog).toString();
                return prefix + "The changelog DBMS: '" + dbmsString + "'  does not match the changeset DBMS '" + changeSet.getDbmsSet().toString() + "'";
            }
        }

        // An empty changelog gets its own message.
        if (changeSets.isEmpty()) {
            return prefix + "There are no changesets associated with this changelog";
        }

        // Reached when every changeset passes all four checks.
        return "";
    }

    /**
     * Returns the map itself, so callers see and can change the filter's own entries.
     */
    public Map<String, ChangeSet> getNoInverseChangeSets() {
        return noInverseChangeSets;
    }


    /**
     * True when no changeset of the deployment can be rolled back.
     */
    public boolean isEmpty() {
        return deployedChangeSets.isEmpty();
    }

    @Override
    public ChangeSetFilterResult accepts(ChangeSet changeSet) {
        String changeSetString = changeSet.toString();
        // Membership is by toString text, so a changeset is accepted only if it renders the same
        // as the one taken from the changelog.
        if (deployedChangeSets.containsKey(changeSetString)) {
            return new ChangeSetFilterResult(true, "Changeset to rollback is " + changeSetString, this.getClass(), getMdcName(), getDisplayName());
        }
        return new ChangeSetFilterResult(false, "Changeset " + changeSetString + " will not rollback", this.getClass(), getMdcName(), getDisplayName());
    }
}
