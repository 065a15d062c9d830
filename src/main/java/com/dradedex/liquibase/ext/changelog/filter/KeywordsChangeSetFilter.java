/*
 * Filters changesets on their keywords attribute, which is read only from ProChangeSet instances;
 * any other changeset reports no value and is handled by the base filter's empty-attribute rule.
 */
package com.dradedex.liquibase.ext.changelog.filter;

import com.dradedex.liquibase.ext.changeset.ProChangeSet;

import liquibase.changelog.ChangeSet;

public class KeywordsChangeSetFilter extends SimpleAttributeChangeSetFilter {

    public KeywordsChangeSetFilter(String filterExpression) {
        super("keywords", filterExpression);
    }

    @Override
    protected String getChangeSetAttributeValue(ChangeSet changeSet) {
        return (changeSet instanceof ProChangeSet) ? ((ProChangeSet) changeSet).getKeywords() : null;
    }
}
