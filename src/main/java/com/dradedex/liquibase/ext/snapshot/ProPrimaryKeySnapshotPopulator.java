/*
 * Builds a PrimaryKey from cached key-column rows. Each row whose PK_NAME matches the key, or
 * every row if the key has no name, adds a column with its sort direction at position KEY_SEQ
 * minus 1. On Oracle, such a row can also turn validation off. If any columns were added, a
 * backing Index over them on the same table is attached, and the key is then marked with the
 * "liquibase-complete" attribute.
 */
package com.dradedex.liquibase.ext.snapshot;

import java.util.List;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.core.InformixDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.jvm.PrimaryKeySnapshotPopulator;
import liquibase.structure.core.Column;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Table;

/**
 * Populator for primary keys; supports ASC_OR_DESC and VALIDATED metadata.
 */
public class ProPrimaryKeySnapshotPopulator implements PrimaryKeySnapshotPopulator {

    private static final String LIQUIBASE_COMPLETE = "liquibase-complete";

    @Override
    public int getPriority(Database database) {
        // Priority 2 and supports(true) apply to every database, including null.
        return 2;
    }

    @Override
    public boolean supports(Database database) {
        return true;
    }

    @Override
    public void populatePrimaryKey(PrimaryKey primaryKey, List<CachedRow> rows, Table table, Database database) {
        for (CachedRow row : rows) {

            if (primaryKey.getName() == null || primaryKey.getName().equalsIgnoreCase(row.getString("PK_NAME"))) {
                String columnName = cleanNameFromDatabase(row.getString("COLUMN_NAME"), database);
                // KEY_SEQ is 1-based, so KEY_SEQ 1 goes to position 0 and KEY_SEQ 2 to position 1.
                short position = row.getShort("KEY_SEQ");
                String ascOrDesc = row.getString("ASC_OR_DESC");
                Boolean descending;
                // "D" means descending and "A" ascending; any other value, including null, leaves
                // the direction unknown. Only descending columns are flagged as computed.
                if ("D".equals(ascOrDesc)) {
                    descending = true;
                } else if ("A".equals(ascOrDesc)) {
                    descending =  false;
                } else {
                    descending = null;
                }
                boolean computed = descending != null && descending;

                primaryKey.addColumn(position-1, new Column(columnName)
                        .setDescending(descending)
                        .setComputed(computed)
                        .setRelation(table));

                // This runs once per matching row, so any matching row that is not VALIDATED turns
                // validation off, and no row turns it back on.
                setValidateOptionIfAvailable(database, primaryKey, row);
            }
        }

        if (!primaryKey.getColumns().isEmpty()) {
            Index backingIndex = new Index().setRelation(table);
            backingIndex.setColumns(primaryKey.getColumns());
            primaryKey.setBackingIndex(backingIndex);
        }

        // The attribute is set even when no row matched and the key has no columns.
        primaryKey.setAttribute(LIQUIBASE_COMPLETE, true);
    }

    private void setValidateOptionIfAvailable(Database database, PrimaryKey primaryKey, CachedRow row) {

        if (!(database instanceof OracleDatabase)) {
            return;
        }

        String constraintValidate = row.getString("VALIDATED");
        if (constraintValidate == null || constraintValidate.isEmpty()) {
            return;
        }

        // The value is trimmed and cleaned before the exact comparison, so for example "NOT
        // VALIDATED" disables validation; a null or empty value leaves the setting alone.
        if (!"VALIDATED".equals(this.cleanNameFromDatabase(constraintValidate.trim(), database))) {
            primaryKey.setShouldValidate(false);
        }
    }

    private String cleanNameFromDatabase(String objectName, Database database) {
        if (objectName == null) {
            return null;
        }

        // Informix names keep their surrounding whitespace. Postgres names additionally lose every
        // double quote, so "\"Id\"" becomes "Id".
        if (!(database instanceof InformixDatabase)) {
            objectName = objectName.trim();
        }

        if (database instanceof PostgresDatabase) {
            return objectName.replaceAll("\"", "");
        }

        return objectName;
    }
}
