/*
 * Fills in index details during a Liquibase snapshot, but only when a pro license is valid, with
 * behaviour split by database type. enrichIndex reads uniqueness, access method, tablespace and
 * MSSQL options from each index row. handleColumn and handleIncludedColumn then add each key
 * column or included column to the index. Expressions go through computedColumn, which hands them
 * to the expression service chosen by the factory. Included columns build up in a single
 * "includedColumns" list attribute on the index, and postProcessIndexes resets the false computed
 * flag that handleColumn places on plain columns.
 */
package com.dradedex.liquibase.ext.snapshot;

import com.dradedex.liquibase.ext.database.core.Db2Luw;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.IndexExpressionServiceFactory;
import liquibase.snapshot.jvm.IndexEnrichmentService;
import liquibase.structure.core.Column;
import liquibase.structure.core.Index;
import liquibase.util.StringUtil;

/**
 * Pro snapshot enrichment for database-specific index attributes, column capture, and
 * fallback computed columns.
 */
public class ProIndexEnrichmentService implements IndexEnrichmentService {

    @Override
    public int getPriority(final Database database) {
        // Without a valid pro license this returns -1; with one it returns 2 for every database.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return -1;
        }
        return 2;
    }

    @Override
    @SuppressWarnings("java:S3776")
    public void enrichIndex(final Index index, final CachedRow indexRow, final Database database) {
        // The row reports NON_UNIQUE, so the value is inverted; when it is null, the index's
        // unique flag is left as it was.
        Boolean nonUnique = indexRow.getBoolean("NON_UNIQUE");
        if (nonUnique != null) {
            index.setUnique(!nonUnique);
        }
        if (database instanceof PostgresDatabase) {
            index.setUsing(indexRow.getString("INDEX_TYPE"));
        }
        String tablespace = indexRow.getString("TABLESPACE_NAME");
        // A tablespace is recorded only when the row has one and the database supports
        // tablespaces.
        if (tablespace != null && database.supportsTablespaces()) {
            index.setTablespace(tablespace);
        }
        if (database instanceof MSSQLDatabase) {
            enrichMssqlAttributes(index, indexRow);
        }
    }

    /**
     * Raw row values are copied as attributes without conversion, so a missing column is stored as
     * a null attribute.
     */
    private void enrichMssqlAttributes(final Index index, final CachedRow indexRow) {
        // NO_RECOMPUTE is inverted to express recomputeStatistics
        Boolean noRecompute = (Boolean) indexRow.get("NO_RECOMPUTE");
        // A null value stays null, so recomputeStatistics is null rather than false when the flag
        // is absent; for example, NO_RECOMPUTE true gives recomputeStatistics false.
        if (noRecompute != null) {
            noRecompute = !noRecompute;
        }
        index.setAttribute("padIndex", indexRow.get("IS_PADDED"));
        index.setAttribute("fillFactor", indexRow.get("FILL_FACTOR"));
        index.setAttribute("ignoreDuplicateKeys", indexRow.get("IGNORE_DUP_KEY"));
        index.setAttribute("recomputeStatistics", noRecompute);
        index.setAttribute("incrementalStatistics", indexRow.get("IS_INCREMENTAL"));
        index.setAttribute("allowRowLocks", indexRow.get("ALLOW_ROW_LOCKS"));
        index.setAttribute("allowPageLocks", indexRow.get("ALLOW_PAGE_LOCKS"));
    }

    @Override
    public boolean handleIncludedColumn(
            final Index index, final String columnName, final CachedRow indexRow, final Database database) {
        // Returning false reports that the column was not handled here, which is the case for any
        // database that is not MSSQL.
        if (!(database instanceof MSSQLDatabase)) {
            return false;
        }
        addIncludedColumn(index, columnName);
        return true;
    }

    @SuppressWarnings("unchecked")
    private static void addIncludedColumn(final Index index, final String columnName) {
        // The list is created on first use and stored on the index, so later calls append to the
        // same list; a repeated name is added again.
        List<String> includedColumns = index.getAttribute("includedColumns", List.class);
        if (includedColumns == null) {
            includedColumns = new ArrayList<>();
            index.setAttribute("includedColumns", includedColumns);
        }
        includedColumns.add(columnName);
    }

    @Override
    public boolean handleColumn(
            final Index index,
            final String columnName,
            final Boolean descending,
            final CachedRow indexRow,
            final Database database) {
        // For DB2 LUW, a row flagged IS_INCLUDED_COLUMN is stored as an included column and does
        // not become a key column.
        if (addedDb2IncludedColumn(index, columnName, indexRow, database)) {
            return true;
        }

        String filterCondition = indexRow.getString("FILTER_CONDITION");
        filterCondition = StringUtil.trimToNull(filterCondition);
        // Oracle and DB2 LUW keep their quoted identifiers; other databases have every double
        // quote stripped, so "price" * 2 becomes price * 2.
        if (filterCondition != null
                && !(database instanceof OracleDatabase)
                && !Db2Luw.isDb2Luw(database)) {
            filterCondition = filterCondition.replace("\"", "");
        }

        // When there is neither a name nor an expression, nothing is added, yet the row still
        // counts as handled.
        if (columnName == null && filterCondition == null) {
            return true;
        }

        String effectiveColumn = columnName;
        String effectiveExpression = filterCondition;
        // On Oracle, an expression that is only an optionally quoted name, such as "AMOUNT", is
        // stripped to AMOUNT. If that is a valid identifier and not a function, it replaces the
        // column name and the column is treated as plain.
        if (database instanceof OracleDatabase oracle
                && (effectiveExpression != null && effectiveColumn != null)) {
            String filterColumnName = effectiveExpression.replaceFirst("^\"?(.*?)\"?$", "$1");
            if (oracle.isValidOracleIdentifier(filterColumnName, Index.class)
                    && !oracle.isFunction(filterColumnName)) {
                effectiveColumn = filterColumnName;
                effectiveExpression = null;
            }
        }

        // On Postgres, a name containing "(" marks an expression. MSSQL always uses plain columns.
        // Other databases use a plain column only when no filter expression remains.
        boolean isSimpleColumn;
        if (database instanceof PostgresDatabase) {
            isSimpleColumn = effectiveColumn == null || !effectiveColumn.contains("(");
        } else if (database instanceof MSSQLDatabase) {
            isSimpleColumn = true;
        } else {
            isSimpleColumn = effectiveExpression == null;
        }

        if (isSimpleColumn) {
            Column column = new Column(effectiveColumn)
                    .setComputed(false)
                    .setDescending(descending)
                    .setRelation(index.getRelation());
            if (database instanceof MySQLDatabase) {
                // MySQL reports a prefix index length in SUB_PART, for example 10 for name(10);
                // non-numeric values are ignored.
                Object subPart = indexRow.get("SUB_PART");
                if (subPart instanceof Number n) {
                    column.setAttribute("prefixLength", n.intValue());
                }
            }
            index.addColumn(column);
        } else {
            // When there is no expression, the column name itself is used as the expression, which
            // covers Postgres names that contain "(".
            String expression = effectiveExpression != null ? effectiveExpression : effectiveColumn;
            index.addColumn(computedColumn(index, expression, descending, database));
        }
        return true;
    }

    private static boolean addedDb2IncludedColumn(
            final Index index, final String columnName, final CachedRow indexRow, final Database database) {
        if (Db2Luw.isDb2Luw(database) && Boolean.TRUE.equals(indexRow.getBoolean("IS_INCLUDED_COLUMN"))) {
            addIncludedColumn(index, columnName);
            return true;
        }
        return false;
    }

    private static Column computedColumn(
            final Index index, final String expression, final Boolean descending, final Database database) {
        // The expression is rewritten by whichever service the factory returns for this database
        // before it becomes the column name.
        String processed = IndexExpressionServiceFactory.getInstance()
                .getService(database)
                .processExpression(expression, database);
        Column column = new Column()
                .setRelation(index.getRelation())
                .setName(processed, true);
        // Only DB2 LUW keeps the descending flag on computed columns.
        if (Db2Luw.isDb2Luw(database)) {
            column.setDescending(descending);
        }
        return column;
    }

    @Override
    public void postProcessIndexes(final Map<String, Index> foundIndexes, final Database database) {
        for (Index index : foundIndexes.values()) {
            for (Column column : index.getColumns()) {
                // Only an explicit FALSE is reset to null; TRUE and null are left untouched.
                if (Boolean.FALSE.equals(column.getComputed())) {
                    column.setComputed(null);
                }
            }
        }
    }
}
