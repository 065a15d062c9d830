package com.dradedex.liquibase.ext.history;

import com.dradedex.liquibase.ext.command.filter.HistoryFilter;
import com.dradedex.liquibase.ext.command.filter.HistoryFilterUtil;
import com.dradedex.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.dradedex.liquibase.ext.util.DatabaseSnapshotHelper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import liquibase.changelog.ChangeSet;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.plugin.Plugin;
import liquibase.snapshot.SnapshotControl;

/**
 * Service for interacting with the DATABASECHANGELOGHISTORY table. There are methods that check whether the table
 * exists and that write and read data from it, a method that builds an object that represents a History Entry and a
 * method that generates the object for the insert.
 */
public interface DatabaseChangeLogHistoryService extends Plugin {

    /**
     * Priority used by the factory to pick among registered implementations for the given
     * database; the highest value wins.
     */
    int getPriority(Database database);    

    /**
     * The flag tells the insert whether this scope created the history table, so the statement can
     * act on that; implementations pass it through unchanged.
     */
    void insertHistoryEntry(ChangeSet changeSet, Database database, String outcome, CommandScope commandScope, AtomicBoolean scopeCreatedDatabaseChangeLogHistoryTable) throws LiquibaseException;

    boolean historyTableExists(Database database) throws DatabaseException;

    DatabaseChangeLogHistoryEntry buildEntry(ChangeSet changeSet, String outcome, CommandScope commandScope, Database database);

    DatabaseChangeLogHistoryEntry getNewHistoryObject();   
    
    List<DatabaseChangeLogHistoryEntry> getHistoryEntries(Database database, boolean verbose) throws DatabaseException;

    /**
     * Get a list of history entries from the database changelog history table with filtering capability.
     * 
     * @param database the database to query
     * @param verbose whether to query verbose entries
     * @param filter the filter to apply
     * @return list of filtered history entries
     * @throws DatabaseException if a database error occurs
     */
    default List<DatabaseChangeLogHistoryEntry> getHistoryEntries(Database database, boolean verbose,
            HistoryFilter filter) throws DatabaseException {
        // Default implementation - fall back to existing method and apply filtering in memory
        List<DatabaseChangeLogHistoryEntry> allEntries = getHistoryEntries(database, verbose);
        // With no filter or no criteria, the unfiltered list is returned as is, so callers get
        // every entry rather than an empty result.
        if (filter == null || !filter.hasAnyCriteria()) {
            return allEntries;
        }
        // Filtering happens in memory after the full read, so a count limit or field filter does
        // not reduce what is fetched from the database.
        return HistoryFilterUtil.applyFilters(allEntries, filter,
                HistoryFilterUtil::dbclhFieldExtractor);
    }

    /**
     * The history table is left out of snapshots so that it does not appear as a user object in
     * diffs or generated changelogs.
     */
    default SnapshotControl getSnapshotControl(Database database) {
        return DatabaseSnapshotHelper.createSnapshotControlExcludingTables(database,
                Collections.singletonList(DatabaseChangelogHistoryConfiguration.getTableName(database)));
    }
}
