package com.dradedex.liquibase.ext.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.TreeSet;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.metadata.ProPostgresDatabaseMetadataService;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.JdbcDatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import org.junit.jupiter.api.Test;

/**
 * The PostgreSQL bulk service, called behind its licence check, gives the rows the host's JDBC metadata
 * gives for each table: indexes, primary and foreign keys.
 */
class PostgresMetadataRowsTest {

    @Test
    void bulkRowsMatchJdbcMetadataRows() throws Exception {
        try (Connection c = DriverManager.getConnection(TestDatabases.PG_URL, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA IF EXISTS step10_rows CASCADE");
            s.execute("CREATE SCHEMA step10_rows");
            s.execute("CREATE TABLE step10_rows.parent (id int, code varchar(20) UNIQUE, CONSTRAINT parent_pk PRIMARY KEY (id, code))");
            s.execute("CREATE TABLE step10_rows.child (id int PRIMARY KEY, pid int, pcode varchar(20), amount int, "
                    + "CONSTRAINT child_fk FOREIGN KEY (pid, pcode) REFERENCES step10_rows.parent (id, code) ON DELETE CASCADE)");
            s.execute("CREATE INDEX child_amount_idx ON step10_rows.child (amount DESC, pid)");
            Database db = DatabaseFactory.getInstance().openDatabase(TestDatabases.PG_URL, TestDatabases.USER, TestDatabases.PASSWORD, null, null);
            try {
                Schema schema = new Schema((String) null, "step10_rows");
                JdbcDatabaseSnapshot snapshot = new JdbcDatabaseSnapshot(new DatabaseObject[]{schema}, db, new SnapshotControl(db));
                JdbcDatabaseSnapshot.CachingDatabaseMetaData jdbc = snapshot.getMetaDataFromCache();
                ProPostgresDatabaseMetadataService bulk = new ProPostgresDatabaseMetadataService();
                String catalog = db.getDefaultCatalogName();
                for (String table : List.of("parent", "child")) {
                    assertEquals(rows(jdbc.getIndexInfo(catalog, "step10_rows", table, null), "INDEX_NAME", "COLUMN_NAME", "NON_UNIQUE", "ORDINAL_POSITION", "ASC_OR_DESC"),
                            rows(bulk.getIndexInfo(db, schema, table, null, snapshot), "INDEX_NAME", "COLUMN_NAME", "NON_UNIQUE", "ORDINAL_POSITION", "ASC_OR_DESC"));
                    assertEquals(rows(jdbc.getPrimaryKeys(catalog, "step10_rows", table), "PK_NAME", "COLUMN_NAME", "KEY_SEQ"),
                            rows(bulk.getPrimaryKeys(db, schema, table, snapshot), "PK_NAME", "COLUMN_NAME", "KEY_SEQ"));
                    assertEquals(rows(jdbc.getForeignKeys(catalog, "step10_rows", table, null), "FK_NAME", "FKCOLUMN_NAME", "PKTABLE_NAME", "PKCOLUMN_NAME", "KEY_SEQ", "DELETE_RULE"),
                            rows(bulk.getForeignKeys(db, schema, table, null, snapshot), "FK_NAME", "FKCOLUMN_NAME", "PKTABLE_NAME", "PKCOLUMN_NAME", "KEY_SEQ", "DELETE_RULE"));
                }
                assertFalse(bulk.getForeignKeys(db, schema, "child", null, snapshot).isEmpty());
            } finally {
                db.close();
                s.execute("DROP SCHEMA step10_rows CASCADE");
            }
        }
    }

    private static TreeSet<String> rows(List<CachedRow> rows, String... columns) {
        TreeSet<String> lines = new TreeSet<>();
        for (CachedRow row : rows) {
            StringBuilder line = new StringBuilder();
            for (String column : columns) {
                // The rows' value types may differ: compared as the host's generators read them.
                Object value = column.equals("NON_UNIQUE") ? row.getBoolean(column)
                        : column.endsWith("_POSITION") || column.endsWith("_SEQ") || column.endsWith("_RULE") ? row.getInt(column)
                        : row.getString(column);
                line.append(column).append('=').append(value).append(' ');
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
