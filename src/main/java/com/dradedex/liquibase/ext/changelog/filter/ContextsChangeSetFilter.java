/*
 * Supplies a changeset's context filter as text to the word-matching base filter, giving null when
 * the context filter is absent or empty.
 */
package com.dradedex.liquibase.ext.changelog.filter;

import liquibase.changelog.ChangeSet;

public class ContextsChangeSetFilter extends WordMatchingChangeSetFilter {

    public ContextsChangeSetFilter(String filterExpression) {
        super("contexts", filterExpression);
    }

    @Override
    protected String getChangeSetAttributeValue(ChangeSet changeSet) {
        return (changeSet.getContextFilter() != null && !changeSet.getContextFilter().isEmpty()) ? changeSet.getContextFilter().toString() : null;
    }
}
