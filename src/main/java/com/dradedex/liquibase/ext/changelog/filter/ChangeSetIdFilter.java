/*
 * Accepts a changeset only when its id equals the configured id, ignoring case, and otherwise
 * returns a rejection whose message names both ids.
 */
package com.dradedex.liquibase.ext.changelog.filter;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.changelog.filter.ChangeSetFilterResult;

/**
 * A filter that accepts changesets based on their id
 */
public class ChangeSetIdFilter implements ChangeSetFilter {
    private final String id;

    public ChangeSetIdFilter(String id) {
        this.id = id;
    }

    @Override
    public ChangeSetFilterResult accepts(ChangeSet changeSet) {
        String changeSetString = changeSet.toString();
        // The configured id is the receiver, so a null changeset id simply fails to match.
        if (id.equalsIgnoreCase(changeSet.getId())) {
            return new ChangeSetFilterResult(true, "Changeset to run is " + changeSetString, this.getClass(), getMdcName(), getDisplayName());
        }
        return new ChangeSetFilterResult(false, String.format("Changeset '%s' will not execute because id '%s' does not match '%s'",
                changeSetString, changeSet.getId(), id), this.getClass(), getMdcName(), getDisplayName());
    }
}
