/*
 * Filters changesets on their releases attribute, which is read only from ProChangeSet instances;
 * any other changeset reports no value and is handled by the base filter's empty-attribute rule.
 */
package com.dradedex.liquibase.ext.changelog.filter;

import com.dradedex.liquibase.ext.changeset.ProChangeSet;

import liquibase.changelog.ChangeSet;

public class ReleasesChangeSetFilter extends SimpleAttributeChangeSetFilter {

    public ReleasesChangeSetFilter(String filterExpression) {
        super("releases", filterExpression);
    }

    @Override
    protected String getChangeSetAttributeValue(ChangeSet changeSet) {
        return (changeSet instanceof ProChangeSet) ? ((ProChangeSet) changeSet).getReleases() : null;
    }
}
