package com.dradedex.liquibase.ext.diff.output.changelog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeSet;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.change.view.RenameViewColumnChange;
import com.dradedex.liquibase.ext.change.view.RenameViewColumnsAndUpdateBodyChange;
import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.diff.DiffGeneratorFactory;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGenerator;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.core.ChangedViewChangeGenerator;
import liquibase.structure.core.View;
import org.junit.jupiter.api.Test;

/**
 * diff-changelog on PostgreSQL (behind the licence check): a view column whose name differs at the same position
 * becomes a renameViewColumn change, or, when the body changes beyond the rename, one bundled change with both bodies.
 */
class ViewColumnRenameServiceTest {

    @Test
    void viewColumnRenamesBecomeRenameChanges() throws Exception {
        // Dropping first clears what an aborted run left behind; CASCADE takes the views and
        // tables with the schema.
        sql("DROP SCHEMA IF EXISTS finish_vref CASCADE", "CREATE SCHEMA finish_vref",
                "DROP SCHEMA IF EXISTS finish_vtgt CASCADE", "CREATE SCHEMA finish_vtgt");
        // The same table in both schemas, so only the views differ.
        for (String schema : new String[]{"finish_vref", "finish_vtgt"}) {
            sql("CREATE TABLE " + schema + ".person (id int PRIMARY KEY, name varchar(50))");
        }
        // v_rename differs only in the alias of its one column; v_bundle renames its second column
        // and also wraps it in upper(), so its body changes beyond the rename.
        sql("CREATE VIEW finish_vref.v_rename AS SELECT id AS ident FROM finish_vref.person",
                "CREATE VIEW finish_vtgt.v_rename AS SELECT id AS pid FROM finish_vtgt.person",
                "CREATE VIEW finish_vref.v_bundle AS SELECT id, upper(name) AS full_name FROM finish_vref.person",
                "CREATE VIEW finish_vtgt.v_bundle AS SELECT id, name FROM finish_vtgt.person");
        Database reference = null;
        Database target = null;
        try {
            // currentSchema gives each Database its own schema, so the views pair up by name
            // across the two.
            reference = DatabaseFactory.getInstance().openDatabase(TestDatabases.PG_URL + "?currentSchema=finish_vref",
                    TestDatabases.USER, TestDatabases.PASSWORD, null, null);
            target = DatabaseFactory.getInstance().openDatabase(TestDatabases.PG_URL + "?currentSchema=finish_vtgt",
                    TestDatabases.USER, TestDatabases.PASSWORD, null, null);
            Map<View, ObjectDifferences> changed = DiffGeneratorFactory.getInstance()
                    .compare(reference, target, CompareControl.STANDARD).getChangedObjects(View.class);
            // The comparator calls every element equal, so the set holds only the first generator
            // added; that one host generator is all the chain needs here.
            TreeSet<ChangeGenerator> hostGenerators = new TreeSet<>((a, b) -> 0);
            hostGenerators.add(new ChangedViewChangeGenerator());
            ViewColumnRenameService service = new ViewColumnRenameService();
            for (Map.Entry<View, ObjectDifferences> entry : changed.entrySet()) {
                Change[] changes = service.fixChanged(entry.getKey(), entry.getValue(), new DiffOutputControl(),
                        reference, target, new ChangeGeneratorChain(hostGenerators));
                assertEquals(1, changes.length, entry.getKey().getName());
                if (entry.getKey().getName().equals("v_rename")) {
                    RenameViewColumnChange rename = (RenameViewColumnChange) changes[0];
                    // The old name is the target's and the new one the reference's: the change
                    // moves the target toward the reference.
                    assertEquals("pid", rename.getOldColumnName());
                    assertEquals("ident", rename.getNewColumnName());
                } else {
                    RenameViewColumnsAndUpdateBodyChange bundled = (RenameViewColumnsAndUpdateBodyChange) changes[0];
                    // One column is renamed, so each list holds a single name.
                    assertEquals("name", bundled.getOldColumnNames());
                    assertEquals("full_name", bundled.getNewColumnNames());
                    // PostgreSQL stores a view body with table-qualified columns, so the old body
                    // reads person.name rather than name.
                    assertTrue(bundled.getOldBody().contains("person.name"), bundled.getOldBody());
                    assertTrue(bundled.getNewBody().contains("upper"), bundled.getNewBody());
                }
            }
            // Checked after the loop so that a diff with no changed views fails here instead of
            // passing with no checks.
            assertEquals(2, changed.size());
        } finally {
            // Either may still be null if openDatabase threw.
            if (reference != null) {
                reference.close();
            }
            if (target != null) {
                target.close();
            }
            // Runs even when an assertion fails, so the next run starts from dropped schemas.
            sql("DROP SCHEMA finish_vref CASCADE", "DROP SCHEMA finish_vtgt CASCADE");
        }
    }

    /**
     * Each call opens its own connection, and under the driver's default autocommit every
     * statement takes effect at once.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(TestDatabases.PG_URL, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }
}
