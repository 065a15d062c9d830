/*
 * Accepts a changeset when its author matches the configured value, either exactly while ignoring
 * case or, when the value ends in '*', by prefix; each result carries a message explaining the
 * decision.
 */
package com.dradedex.liquibase.ext.changelog.filter;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.changelog.filter.ChangeSetFilterResult;

/**
 * A filter that accepts changesets based on their author
 */
public class ChangeSetAuthorFilter implements ChangeSetFilter {
    private final String author;

    public ChangeSetAuthorFilter(String author) {
        this.author = author;
    }

    @Override
    public ChangeSetFilterResult accepts(ChangeSet changeSet) {
        String changeSetString = changeSet.toString();
        // The wildcard prefix match is case-sensitive: 'dev*' accepts 'developer' and 'dev' but
        // not 'Dev1', and a lone '*' leaves an empty prefix that accepts every author.
        if (author.endsWith("*")) {
            String prefix = author.substring(0, author.length() - 1);
            if (changeSet.getAuthor().startsWith(prefix)) {
                return new ChangeSetFilterResult(true, "Changeset to run is " + changeSetString, this.getClass(), getMdcName(), getDisplayName());
            }
             return new ChangeSetFilterResult(false, String.format("Changeset '%s' will not execute because author '%s' does not match prefix '%s'",
                    changeSetString, changeSet.getAuthor(), prefix), this.getClass(), getMdcName(), getDisplayName());
        }
        // Without a wildcard the whole author must match, ignoring case.
        if (author.equalsIgnoreCase(changeSet.getAuthor())) {
            return new ChangeSetFilterResult(true, "Changeset to run is " + changeSetString, this.getClass(), getMdcName(), getDisplayName());
        }
        return new ChangeSetFilterResult(false, String.format("Changeset '%s' will not execute because author '%s' does not match '%s'",
                changeSetString, changeSet.getAuthor(), author), this.getClass(), getMdcName(), getDisplayName());
    }
}
