/*
 * Picks which DatabaseChangeLogHistoryService plugin serves a given database. Each registered
 * implementation is ranked by the priority it reports for that database, with the database passed
 * as the first argument, and getService returns the chosen one.
 */
package com.dradedex.liquibase.ext.history;

import liquibase.database.Database;
import liquibase.plugin.AbstractPluginFactory;

public class DatabaseChangeLogHistoryServiceFactory extends AbstractPluginFactory<DatabaseChangeLogHistoryService> {

    @Override
    protected Class<DatabaseChangeLogHistoryService> getPluginClass() {
        return DatabaseChangeLogHistoryService.class;
    }

    @Override
    protected int getPriority(DatabaseChangeLogHistoryService obj, Object... args) {
        return obj.getPriority((Database) args[0]);
    }

    public DatabaseChangeLogHistoryService getService(Database database) {
        return super.getPlugin(database);
    }
}
