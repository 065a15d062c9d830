/*
 * Accepts changesets whose dbms set matches a configured database type through
 * DatabaseList.definitionMatches; it passes null to the parent constructor and keeps the type in
 * its own field, and accepts every changeset when no type is configured.
 */
package com.dradedex.liquibase.ext.changelog.filter;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.changelog.filter.DbmsChangeSetFilter;
import liquibase.database.DatabaseList;
import liquibase.util.StringUtil;

public class ProDbmsChangeSetFilter extends DbmsChangeSetFilter {

    private String dbms;

    public ProDbmsChangeSetFilter(String dbms) {
        super(null);
        this.dbms = dbms;
    }

    @Override
    public ChangeSetFilterResult accepts(ChangeSet changeSet) {
        if (dbms == null) {
            return new ChangeSetFilterResult(true, "No database specified, cannot evaluate dbms attribute", this.getClass(), getMdcName(), getDisplayName());
        }
        String dbmsList;
        // The list text is built only for the result message.
        if (changeSet.getDbmsSet() != null && !changeSet.getDbmsSet().isEmpty()) {
            dbmsList = "'" + StringUtil.join(changeSet.getDbmsSet(), ", ") + "'";
        } else {
            dbmsList = "all databases";
        }

        // The true flag is the result used when the changeset names no dbms, so such changesets
        // run on every database.
        if (DatabaseList.definitionMatches(changeSet.getDbmsSet(), dbms, true))  {
            return new ChangeSetFilterResult(true, "Database '" + dbms + "' matches " + dbmsList, this.getClass(), getMdcName(), getDisplayName());
        } else  {
            return new ChangeSetFilterResult(false, "Database '" + dbms + "' does not match " + dbmsList, this.getClass(), getMdcName(), getDisplayName());
        }
    }
}
