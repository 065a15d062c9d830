/*
 * Accepts a changeset only when its file path equals the configured path, ignoring case, and
 * otherwise returns a rejection whose message names both paths.
 */
package com.dradedex.liquibase.ext.changelog.filter;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.changelog.filter.ChangeSetFilterResult;

/**
 * A filter that accepts changesets based on their file path
 */
public class ChangeSetPathFilter implements ChangeSetFilter {
    private final String path;

    public ChangeSetPathFilter(String path) {
        this.path = path;
    }

    @Override
    public ChangeSetFilterResult accepts(ChangeSet changeSet) {
        String changeSetString = changeSet.toString();
        // The raw path strings are compared with no normalization, so 'db/a.xml' and './db/a.xml'
        // do not match.
        if (path.equalsIgnoreCase(changeSet.getFilePath())) {
            return new ChangeSetFilterResult(true, "Changeset to run is " + changeSetString, this.getClass(), getMdcName(), getDisplayName());
        }
        return new ChangeSetFilterResult(false, String.format("Changeset '%s' will not execute because path '%s' does not match '%s'",
                changeSetString, changeSet.getFilePath(), path), this.getClass(), getMdcName(), getDisplayName());
    }

    /**
     * These overrides only delegate to the interface defaults.
     */
    @Override
    public String getMdcName() {
        return ChangeSetFilter.super.getMdcName();
    }

    @Override
    public String getDisplayName() {
        return ChangeSetFilter.super.getDisplayName();
    }
}
