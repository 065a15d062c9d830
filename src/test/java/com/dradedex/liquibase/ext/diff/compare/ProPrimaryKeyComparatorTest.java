package com.dradedex.liquibase.ext.diff.compare;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;
import liquibase.structure.core.Column;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Table;
import org.junit.jupiter.api.Test;

/**
 * Primary keys match by table; two user-given names must also match, database-generated names do not count.
 */
class ProPrimaryKeyComparatorTest {

    @Test
    void userNamesMustMatchGeneratedNamesDoNot() {
        // Every pair below shares table and column, so only the name and the database decide;
        // these two names are not taken as the same key.
        assertFalse(same(new PostgresDatabase(), "pk_person", "person_pkey"));
        // Names that differ only in case match.
        assertTrue(same(new PostgresDatabase(), "PK_PERSON", "pk_person"));
        // Two different SYS_C names on Oracle still match, since such names are left out of the
        // comparison.
        assertTrue(same(new OracleDatabase(), "SYS_C001281", "SYS_C004711"));
        // Two differing user names make the keys differ even on the same table.
        assertFalse(same(new OracleDatabase(), "PK_PERSON", "PK_PEOPLE"));
    }

    /**
     * The database passed in decides which names count, so each case is checked on its own
     * dialect.
     */
    private static boolean same(Database database, String name1, String name2) {
        return DatabaseObjectComparatorFactory.getInstance().isSameObject(primaryKey(name1), primaryKey(name2),
                CompareControl.STANDARD.getSchemaComparisons(), database);
    }

    /**
     * All keys sit on app.person with column id, so only the name varies between calls.
     */
    private static PrimaryKey primaryKey(String name) {
        return new PrimaryKey(name, null, "app", "person", new Column("id"))
                .setTable(new Table(null, "app", "person"));
    }
}
