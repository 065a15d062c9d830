/*
 * Adjusts how indexes and primary keys are turned into changesets. It only takes part while the
 * license is valid, at priority 51. Missing indexes are skipped when they stand for a primary key:
 * MySQL's "PRIMARY" index, or a PostgreSQL or Oracle index named after its table's key. On MySQL
 * the key's column list is rebuilt from the PRIMARY index so that descending order survives.
 */
package com.dradedex.liquibase.ext.diff.output.changelog;

import java.util.List;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.diff.output.changelog.PrimaryKeyIndexService;
import liquibase.license.LicenseServiceUtils;
import liquibase.structure.core.Column;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Table;

/**
 * Handles index-related behaviors when generating changesets for indexes and primary keys.
 */
public class ProPrimaryKeyIndexService implements PrimaryKeyIndexService {

    @Override
    public int getPriority(Database database) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        return 51;
    }

    @Override
    public boolean supports(Database database) {
        return LicenseServiceUtils.isProLicenseValid();
    }

    @Override
    public boolean shouldSkipMissingIndex(Index index, Database referenceDatabase) {
        // The name check is case-sensitive, so an index called "primary" is still generated.
        if (referenceDatabase instanceof MySQLDatabase && "PRIMARY".equals(index.getName())) {
            return true;
        }
        if ((referenceDatabase instanceof PostgresDatabase
                || referenceDatabase instanceof OracleDatabase)
                && sharesNameWithTablePrimaryKey(index)) {
            // The index carries the name of its table's primary key.
            return true;
        }
        return false;
    }

    private boolean sharesNameWithTablePrimaryKey(Index index) {
        // Only an index whose relation is a Table can share its primary key's name; a null name or
        // any other relation gives false.
        if (index.getName() == null || !(index.getRelation() instanceof Table)) {
            return false;
        }
        Table table = (Table) index.getRelation();
        PrimaryKey pk = table.getPrimaryKey();
        // Exact, case-sensitive equality; a table without a primary key never matches.
        return pk != null && index.getName().equals(pk.getName());
    }

    /**
     * On MySQL, lists the columns of the table's PRIMARY index in order, marking descending
     * columns with DESC; otherwise, or without such an index, the primary key's own column names.
     */
    @Override
    public String buildPrimaryKeyColumnNames(PrimaryKey pk, Database referenceDatabase) {
        if (!(referenceDatabase instanceof MySQLDatabase)) {
            return pk.getColumnNames();
        }

        List<Column> columns = findPrimaryIndexColumns(pk);
        if (columns == null || columns.isEmpty()) {
            return pk.getColumnNames();
        }

        StringBuilder sb = new StringBuilder();
        for (Column column : columns) {
            // Columns a and b, with b descending, give "a, b DESC".
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(column.getName());
            // A null descending flag counts as ascending.
            if (Boolean.TRUE.equals(column.getDescending())) {
                sb.append(" DESC");
            }
        }
        return sb.toString();
    }

    private List<Column> findPrimaryIndexColumns(PrimaryKey pk) {
        Table table = pk.getTable();
        if (table == null) {
            return null;
        }
        for (Index index : table.getIndexes()) {
            // The first index named exactly "PRIMARY" supplies the columns. A null result, with no
            // table or no such index, makes the caller fall back to the key's own column names.
            if ("PRIMARY".equals(index.getName())) {
                return index.getColumns();
            }
        }
        return null;
    }

}
