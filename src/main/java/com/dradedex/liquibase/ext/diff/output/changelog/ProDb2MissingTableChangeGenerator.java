package com.dradedex.liquibase.ext.diff.output.changelog;

import java.util.HashMap;
import java.util.Map;

import liquibase.change.Change;
import liquibase.change.ColumnConfig;
import liquibase.change.core.CreateTableChange;
import liquibase.database.Database;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.core.MissingTableChangeGenerator;
import liquibase.license.LicenseServiceUtils;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.Table;

/**
 * Creates missing DB2 LUW tables with corrected types. Runs ahead of the standard generator
 * (higher priority) and then corrects the column types of its CREATE TABLE changes:
 * <p>
 * <ul>
 *   <li>a DATE column reported without a size is created as TIMESTAMP(0);</li>
 *   <li>on a UTF-8 database character columns whose byte length is 4 * character length are
 *       created with the CODEUNITS32 attribute.</li>
 * </ul>
 */
public class ProDb2MissingTableChangeGenerator extends MissingTableChangeGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        int priority = super.getPriority(objectType, database);
        // Returns -1 without a valid Pro license or off DB2 LUW, so the standard generator runs
        // instead.
        if (priority == -1 || !LicenseServiceUtils.isProLicenseValid()
                || !Db2ColumnTypeCorrection.appliesTo(database)) {
            return -1;
        }
        // Sits 50 above the standard generator's priority so this one is chosen first.
        return priority + 50;
    }

    @Override
    public Change[] fixMissing(DatabaseObject missingObject, DiffOutputControl control, Database referenceDatabase,
                               Database comparisonDatabase, ChangeGeneratorChain chain) {
        // The standard generator builds the changes first; only their column types are changed
        // afterwards.
        Change[] changes = super.fixMissing(missingObject, control, referenceDatabase, comparisonDatabase, chain);
        if (changes == null) {
            return null;
        }

        for (Change change : changes) {
            if (change instanceof CreateTableChange) {
                // The cast is safe only because a missing Table is the only object this generator
                // gets from the priority check.
                correctTypes((CreateTableChange) change, columnsByName((Table) missingObject), comparisonDatabase);
            }
        }
        return changes;
    }

    private static void correctTypes(CreateTableChange createTable, Map<String, Column> columns,
                                     Database comparisonDatabase) {
        for (ColumnConfig columnConfig : createTable.getColumns()) {
            // Columns are looked up by exact name; a change column with no matching snapshot
            // column gets null and keeps its type.
            String exactType = Db2ColumnTypeCorrection.correctedType(columns.get(columnConfig.getName()), comparisonDatabase);
            if (exactType != null) {
                columnConfig.setType(exactType);
            }
        }
    }

    private static Map<String, Column> columnsByName(Table table) {
        Map<String, Column> columns = new HashMap<>();
        for (Column column : table.getColumns()) {
            // With duplicate names the first column in table order wins.
            columns.putIfAbsent(column.getName(), column);
        }
        return columns;
    }
}
