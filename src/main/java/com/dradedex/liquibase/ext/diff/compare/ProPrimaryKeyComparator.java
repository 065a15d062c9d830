/*
 * Decides whether two primary keys from the two sides of a diff are the same object. The
 * comparator claims any PrimaryKey type at priority 10. Hashing and difference finding pass
 * straight to the chain. isSameObject first lets matching tables rule, then lets user-given names
 * rule, and uses isGeneratedName to ignore names a database made up.
 */
package com.dradedex.liquibase.ext.diff.compare;

import java.util.Set;
import java.util.regex.Pattern;

import liquibase.database.Database;
import liquibase.database.core.DB2Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparator;
import liquibase.diff.compare.DatabaseObjectComparatorChain;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.PrimaryKey;

import org.apache.commons.lang3.StringUtils;

/**
 * Compares primary keys by their tables and, when both carry names that are not database-generated,
 * by those names (ignoring case).
 * <p>
 * When a name is missing or generated, the table comparison decides.
 */
public class ProPrimaryKeyComparator implements DatabaseObjectComparator {

    /**
     * Generated DB2 constraint names, for instance {@code SQL250121103132820}.
     */
    private final static Pattern DB2_GENERATED_NAME = Pattern.compile("SQL\\d{15}");

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (PrimaryKey.class.isAssignableFrom(objectType)) {
            return 10;
        }
        return PRIORITY_NONE;
    }

    @Override
    public String[] hash(DatabaseObject databaseObject, Database accordingTo,
                         DatabaseObjectComparatorChain chain) {
        return chain.hash(databaseObject, accordingTo);
    }

    @Override
    public boolean isSameObject(DatabaseObject databaseObject1, DatabaseObject databaseObject2,
                                Database accordingTo, DatabaseObjectComparatorChain chain) {
        // Mixed or non-key objects are handed back to the chain, so the casts below only ever see
        // two PrimaryKey instances.
        if (!(databaseObject1 instanceof PrimaryKey) || !(databaseObject2 instanceof PrimaryKey)) {
            return chain.isSameObject(databaseObject1, databaseObject2, accordingTo);
        }

        PrimaryKey pk1 = (PrimaryKey) databaseObject1;
        PrimaryKey pk2 = (PrimaryKey) databaseObject2;

        // Tables are compared only when both sides have a table with a name; otherwise identity
        // rests on the names alone.
        boolean tablesUsable = pk1.getTable() != null
                && pk1.getTable().getName() != null
                && pk2.getTable() != null
                && pk2.getTable().getName() != null;
        if (tablesUsable) {
            boolean tablesMatch = DatabaseObjectComparatorFactory.getInstance().isSameObject(pk1.getTable(),
                    pk2.getTable(), chain.getSchemaComparisons(), accordingTo);
            // Different tables settle it: two keys on different tables are never the same,
            // whatever their names.
            if (!tablesMatch) {
                return false;
            }
        }

        String n1 = pk1.getName();
        String n2 = pk2.getName();

        // A generated name differs between databases for the same key, so names decide only when
        // neither side is generated.
        boolean bothUserNamed = n1 != null && n2 != null
                && !isGeneratedName(n1, accordingTo)
                && !isGeneratedName(n2, accordingTo);
        if (bothUserNamed) {
            return n1.equalsIgnoreCase(n2);
        }

        // If we couldn't get both tables lets at least compare names.
        if (!tablesUsable) {
            // Without usable tables, a missing or generated name is compared as it is: a null n2
            // gives false, and on Oracle "SYS_C001281" on both sides gives true.
            return StringUtils.trimToEmpty(n1).equalsIgnoreCase(n2);
        }

        // The tables matched and the names could not decide, so the keys count as the same.
        return true;
    }

    @Override
    public ObjectDifferences findDifferences(DatabaseObject databaseObject1, DatabaseObject databaseObject2,
                                             Database accordingTo, CompareControl compareControl,
                                             DatabaseObjectComparatorChain chain, Set<String> exclude) {
        return chain.findDifferences(databaseObject1, databaseObject2, accordingTo, compareControl, exclude);
    }

    private boolean isGeneratedName(final String name, final Database database) {
        if (name == null) {
            return false;
        }
        if (database instanceof OracleDatabase && name.startsWith("SYS_C")) {
            // Oracle e.g. SYS_C001281
            return true;
        }
        // Besides the PK__ prefix, the length must exceed 20; the example is 30 characters long,
        // while a short user name such as "PK__Orders" is kept.
        if (database instanceof MSSQLDatabase && name.startsWith("PK__") && name.length() > 20) {
            // MS SQL e.g. PK__Products__B40CC6CD37703C52
            return true;
        }
        // matches() must cover the whole name, so only "SQL" followed by exactly fifteen digits
        // counts as generated.
        if (database instanceof DB2Database && DB2_GENERATED_NAME.matcher(name).matches()) {
            // DB2 e.g. SQL250121103132820
            return true;
        }
        return false;
    }
}
