/*
 * Extends the core createIndex change with a partial-index WHERE clause and a list of column
 * prefix lengths. When statements are generated, the first statement from the core change can be
 * replaced by a ProCreateIndexStatement. That copy carries the WHERE clause on PostgreSQL, or a
 * column-to-length map on MySQL. The two branches are exclusive, so at most one feature is applied
 * to a given database. Cloning copies both extra fields, and serialization reports an empty prefix
 * list as null.
 */
package com.dradedex.liquibase.ext.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.change.core.CreateIndexChange;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.CreateIndexStatement;

/**
 * Pro-only createIndex change that extends the standard CreateIndexChange with optional features
 * such as partial index WHERE clause and MySQL column prefix lengths.
 */
@DatabaseChange(name = "createIndex",
        description = "Creates an index on an existing column or set of columns, with optional partial index WHERE clause (PostgreSQL) or column prefix lengths (MySQL/MariaDB).",
        priority = 2,
        appliesTo = "index")
public class ProCreateIndexChange extends CreateIndexChange {

    private String where;
    /**
     * Starts empty, and the setter turns null into an empty list, so generateStatements can call
     * isEmpty without a null check.
     */
    private List<IndexColumnPrefix> columnPrefixes = new ArrayList<>();

    @DatabaseChangeProperty(description = "WHERE clause for partial index (PostgreSQL)")
    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    @DatabaseChangeProperty(description = "Column prefix lengths for MySQL/MariaDB TEXT/BLOB prefix indexes")
    public List<IndexColumnPrefix> getColumnPrefixes() {
        return columnPrefixes;
    }

    public void setColumnPrefixes(List<IndexColumnPrefix> columnPrefixes) {
        this.columnPrefixes = columnPrefixes != null ? columnPrefixes : new ArrayList<>();
    }

    /**
     * Add a column prefix definition (Pro-only feature).
     *
     * @param prefix the column prefix to add
     */
    public void addColumnPrefix(IndexColumnPrefix prefix) {
        this.columnPrefixes.add(prefix);
    }

    @Override
    public ProCreateIndexChange clone() {
        ProCreateIndexChange cloned = (ProCreateIndexChange) super.clone();
        cloned.where = this.where;
        // A new list means prefixes added to the clone do not appear in this object, but the
        // IndexColumnPrefix elements themselves are shared.
        cloned.columnPrefixes = new ArrayList<>(this.columnPrefixes);
        return cloned;
    }

    @Override
    public boolean supports(Database database) {
        // Every database the core change supports is supported; the two added features apply only
        // to PostgreSQL-family and MySQL databases.
        return super.supports(database);
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        SqlStatement[] statements = super.generateStatements(database);
        // Only the first statement is examined; if the core change produced nothing, or something
        // other than a CreateIndexStatement, the array is passed through untouched.
        if (statements.length == 0 || !(statements[0] instanceof CreateIndexStatement)) {
            return statements;
        }
        CreateIndexStatement base = (CreateIndexStatement) statements[0];
        ProCreateIndexStatement pro = null;
        // An empty WHERE string still counts as set here; on databases that are neither PostgreSQL
        // nor MySQL, neither branch runs and the core statements are returned as is.
        if (database instanceof PostgresDatabase && this.where != null) {
            pro = buildProStatement(base);
            pro.setWhere(this.where);
        } else if (database instanceof MySQLDatabase && !this.columnPrefixes.isEmpty()) {
            pro = buildProStatement(base);
            // LinkedHashMap keeps list order, a repeated column keeps its first position but takes
            // the last length, and entries missing a column or length are dropped:
            // [(name,10),(name,20),(bio,null)] gives {name=20}; even an all-dropped, empty map
            // still replaces the statement.
            Map<String, Integer> prefixMap = new LinkedHashMap<>();
            for (IndexColumnPrefix cp : this.columnPrefixes) {
                if (cp.getColumn() != null && cp.getLength() != null) {
                    prefixMap.put(cp.getColumn(), cp.getLength());
                }
            }
            pro.setColumnPrefixes(prefixMap);
        }
        if (pro != null) {
            // Replaces the entry in place in the array the core change returned, so any statements
            // after index 0 are kept.
            statements[0] = pro;
        }
        return statements;
    }

    @Override
    public Object getSerializableFieldValue(String field) {
        if ("columnPrefixes".equals(field)) {
            Object value = super.getSerializableFieldValue(field);
            // An empty prefix list is reported as null, the same value an unset field would give.
            return (value instanceof Collection<?> col && col.isEmpty()) ? null : value;
        }
        return super.getSerializableFieldValue(field);
    }

    /**
     * Rebuilds the core statement's name, table location, uniqueness, association, USING method
     * and columns, then copies tablespace and clustering.
     */
    private ProCreateIndexStatement buildProStatement(CreateIndexStatement base) {
        ProCreateIndexStatement pro = new ProCreateIndexStatement(
                base.getIndexName(),
                base.getTableCatalogName(),
                base.getTableSchemaName(),
                base.getTableName(),
                base.isUnique(),
                base.getAssociatedWith(),
                base.getUsing(),
                base.getColumns()
        );
        pro.setTablespace(base.getTablespace());
        pro.setClustered(base.isClustered());
        return pro;
    }
}
