package com.dradedex.liquibase.ext.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.metadata.ProMySQLDatabaseMetadataService;
import com.dradedex.liquibase.ext.metadata.ProPostgresDatabaseMetadataService;
import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.command.BehindLicenceGate;
import liquibase.command.CommandResults;
import liquibase.command.CommandScope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.core.MariaDBDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.diff.DiffResult;
import liquibase.exception.DatabaseException;
import liquibase.metadata.DatabaseMetadataService;
import liquibase.metadata.DatabaseMetadataServiceFactory;
import liquibase.metadata.StandardDatabaseMetadataService;
import liquibase.servicelocator.ServiceLocator;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.JdbcDatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.snapshot.jvm.ColumnMetadataService;
import liquibase.snapshot.jvm.StandardColumnMetadataService;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import org.junit.jupiter.api.Test;

/**
 * Snapshots through the engine (ProSnapshotGeneratorFactory, ProJdbcDatabaseSnapshot) against the host's
 * plain JdbcDatabaseSnapshot of the same schema. The bulk services are licence-gated by their priority:
 * {@link Answering} hands the engine's queries to a bulk service's own methods, the code behind that check.
 */
class ProSnapshotEngineTest {

    private static final String[] PG_DDL = {
            "DROP SCHEMA IF EXISTS test_engine CASCADE",
            "CREATE SCHEMA test_engine",
            "CREATE TABLE test_engine.parent (id int PRIMARY KEY, code varchar(20) NOT NULL UNIQUE, name varchar(50) DEFAULT 'x')",
            "CREATE TABLE test_engine.child (id int, parent_id int REFERENCES test_engine.parent(id), amount numeric(10,2), CONSTRAINT child_pk PRIMARY KEY (id))",
            "CREATE INDEX child_amount_idx ON test_engine.child (amount DESC)",
            "CREATE VIEW test_engine.parent_names AS SELECT id, name FROM test_engine.parent"};

    private static final String[] MARIADB_DDL = {
            "DROP DATABASE IF EXISTS test_engine",
            "CREATE DATABASE test_engine",
            "CREATE TABLE test_engine.parent (id int PRIMARY KEY, code varchar(20) NOT NULL UNIQUE, name varchar(50) DEFAULT 'x')",
            "CREATE TABLE test_engine.child (id int, parent_id int, amount decimal(10,2), CONSTRAINT child_pk PRIMARY KEY (id), "
                    + "CONSTRAINT child_parent_fk FOREIGN KEY (parent_id) REFERENCES test_engine.parent(id))",
            "CREATE INDEX child_amount_idx ON test_engine.child (amount)",
            "CREATE VIEW test_engine.parent_names AS SELECT id, name FROM test_engine.parent"};

    @Test
    void postgresSnapshotThroughEngineEqualsHostSnapshot() throws Exception {
        Answering bulk = new Answering(new ProPostgresDatabaseMetadataService(), PostgresDatabase.class);
        compare(TestDatabases.PG_URL, PG_DDL, "DROP SCHEMA test_engine CASCADE", new CatalogAndSchema(null, "test_engine"), bulk, "");
        assertEquals(Set.of("indexes", "primaryKeys", "foreignKeys", "views", "notNull"), bulk.answered);
    }

    @Test
    void mariadbSnapshotThroughEngineEqualsHostSnapshot() throws Exception {
        Answering bulk = new Answering(new ProMySQLDatabaseMetadataService(), MariaDBDatabase.class);
        bulk.columns = new ProMySQLColumnMetadataService();
        // The bulk index rows also carry the index type, which the host's index generator keeps.
        compare(TestDatabases.MARIADB_URL, MARIADB_DDL, "DROP DATABASE test_engine", new CatalogAndSchema("test_engine", null), bulk,
                " using=BTREE");
        assertEquals(Set.of("indexes", "primaryKeys", "foreignKeys", "uniqueConstraints", "views", "columns"), bulk.answered);
    }

    @Test
    void snapshotAndDiffCommandsSnapshotThroughEngine() throws Exception {
        // The host's own factory, as at the program's start: the commands put the engine in place.
        SnapshotGeneratorFactory.reset();
        CommandResults snapshot = BehindLicenceGate.run(connect(new CommandScope("snapshot"), "url", "username", "password"));
        assertInstanceOf(ProJdbcDatabaseSnapshot.class, snapshot.getResult("snapshot"));
        SnapshotGeneratorFactory.reset();
        // snapshot-reference takes and writes its snapshot through a nested command, which meets the gate again.
        BehindLicenceGate.withoutGate(() -> BehindLicenceGate.run(
                connect(new CommandScope("snapshotReference"), "referenceUrl", "referenceUsername", "referencePassword")));
        assertInstanceOf(ProSnapshotGeneratorFactory.class, SnapshotGeneratorFactory.getInstance());
        SnapshotGeneratorFactory.reset();
        CommandResults diff = BehindLicenceGate.run(connect(connect(new CommandScope("diff"), "url", "username", "password"),
                "referenceUrl", "referenceUsername", "referencePassword"));
        DiffResult result = (DiffResult) diff.getResult("diffResult");
        assertInstanceOf(ProJdbcDatabaseSnapshot.class, result.getReferenceSnapshot());
        assertInstanceOf(ProJdbcDatabaseSnapshot.class, result.getComparisonSnapshot());
    }

    private static CommandScope connect(CommandScope scope, String url, String username, String password) {
        return scope.addArgumentValue(url, TestDatabases.PG_URL).addArgumentValue(username, TestDatabases.USER)
                .addArgumentValue(password, TestDatabases.PASSWORD);
    }

    private static void compare(String url, String[] ddl, String drop, CatalogAndSchema schema, Answering bulk,
                                String bulkOnly) throws Exception {
        try (Connection c = DriverManager.getConnection(url, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement()) {
            for (String sql : ddl) {
                s.execute(sql);
            }
            Database db = DatabaseFactory.getInstance().openDatabase(url, TestDatabases.USER, TestDatabases.PASSWORD, null, null);
            try {
                // Without a licence the standard service answers, also through the engine.
                assertInstanceOf(StandardDatabaseMetadataService.class, DatabaseMetadataServiceFactory.getInstance().getService(db));
                Schema example = new Schema(schema.getCatalogName(), schema.getSchemaName());
                DatabaseSnapshot host = new JdbcDatabaseSnapshot(new DatabaseObject[]{example}, db, new SnapshotControl(db));
                DatabaseSnapshot standard = ProSnapshotGeneratorFactory.install().createSnapshot(schema, db, new SnapshotControl(db));
                DatabaseSnapshot bulkSnapshot = Scope.child(Map.of(Scope.Attr.serviceLocator.name(), locator(bulk)), () -> {
                    // A service whose database doesn't match falls back to the standard one.
                    assertInstanceOf(StandardDatabaseMetadataService.class, DatabaseMetadataServiceFactory.getInstance()
                            .getService(db instanceof PostgresDatabase ? new MariaDBDatabase() : new PostgresDatabase()));
                    return ProSnapshotGeneratorFactory.install().createSnapshot(schema, db, new SnapshotControl(db));
                });
                assertInstanceOf(ProJdbcDatabaseSnapshot.class, standard);
                assertInstanceOf(ProJdbcDatabaseSnapshot.class, bulkSnapshot);
                SortedSet<String> expected = dump(host);
                assertTrue(expected.stream().anyMatch(line -> line.startsWith("View parent_names")), String.join("\n", expected));
                assertEquals(expected, dump(standard));
                assertEquals(expected, dump(bulkSnapshot).stream().map(line -> line.replace(bulkOnly, ""))
                        .collect(Collectors.toCollection(TreeSet::new)));
            } finally {
                db.close();
                s.execute(drop);
            }
        }
    }

    /**
     * Each object of the snapshot as type, name and attributes, referenced objects by name.
     */
    private static SortedSet<String> dump(DatabaseSnapshot snapshot) {
        SortedSet<String> lines = new TreeSet<>();
        for (Class<? extends DatabaseObject> type : snapshot.getSnapshotControl().getTypesToInclude()) {
            for (DatabaseObject object : snapshot.get(type)) {
                StringBuilder line = new StringBuilder(type.getSimpleName() + " " + object);
                for (String attribute : new TreeSet<>(object.getAttributes())) {
                    Object value = object.getAttribute(attribute, Object.class);
                    line.append(' ').append(attribute).append('=')
                            .append(value instanceof DatabaseObject ? ((DatabaseObject) value).getName() : String.valueOf(value));
                }
                lines.add(line.toString());
            }
        }
        return lines;
    }

    private static ServiceLocator locator(Answering service) {
        ServiceLocator standard = Scope.getCurrentScope().getServiceLocator();
        return new ServiceLocator() {
            @Override
            public int getPriority() {
                return PRIORITY_DEFAULT;
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> List<T> findInstances(Class<T> type) {
                if (type == DatabaseMetadataService.class) {
                    return List.of((T) service);
                }
                return type == ColumnMetadataService.class ? List.of((T) service.columnService()) : standard.findInstances(type);
            }
        };
    }

    /**
     * Takes the engine's metadata queries for one database type and answers them with a bulk service's own
     * methods, noting each kind of rows the bulk service gave (null: it left them to the host).
     */
    private static final class Answering implements DatabaseMetadataService {
        private final DatabaseMetadataService bulk;
        private ColumnMetadataService columns = new StandardColumnMetadataService();
        private final Class<? extends Database> type;
        private final Set<String> answered = ConcurrentHashMap.newKeySet();

        Answering(DatabaseMetadataService bulk, Class<? extends Database> type) {
            this.bulk = bulk;
            this.type = type;
        }

        ColumnMetadataService columnService() {
            return new ColumnMetadataService() {
                @Override
                public int getPriority(Database database) {
                    return Answering.this.getPriority(database);
                }

                @Override
                public void enrichColumnMetadata(Database db, String schema, String table, List<CachedRow> rows) {
                    columns.enrichColumnMetadata(db, schema, table, rows);
                }

                @Override
                public List<CachedRow> fetchColumnMetadata(Database db, String schema, String table, DatabaseSnapshot snapshot)
                        throws DatabaseException {
                    return note("columns", columns.fetchColumnMetadata(db, schema, table, snapshot));
                }
            };
        }

        private <T> T note(String kind, T rows) {
            if (rows != null) {
                answered.add(kind);
            }
            return rows;
        }

        @Override
        public int getPriority(Database database) {
            return type.isInstance(database) ? 100 : -1;
        }

        @Override
        public boolean supports(Database database) {
            return type.isInstance(database);
        }

        @Override
        public List<CachedRow> getIndexInfo(Database db, Schema schema, String table, String index, DatabaseSnapshot snapshot) throws DatabaseException {
            return note("indexes", bulk.getIndexInfo(db, schema, table, index, snapshot));
        }

        @Override
        public List<CachedRow> getPrimaryKeys(Database db, Schema schema, String table, DatabaseSnapshot snapshot) throws DatabaseException {
            return note("primaryKeys", bulk.getPrimaryKeys(db, schema, table, snapshot));
        }

        @Override
        public List<CachedRow> getForeignKeys(Database db, Schema schema, String table, String fk, DatabaseSnapshot snapshot) throws DatabaseException {
            return note("foreignKeys", bulk.getForeignKeys(db, schema, table, fk, snapshot));
        }

        @Override
        public List<CachedRow> getUniqueConstraints(Database db, Schema schema, String table, DatabaseSnapshot snapshot) throws DatabaseException {
            return note("uniqueConstraints", bulk.getUniqueConstraints(db, schema, table, snapshot));
        }

        @Override
        public List<CachedRow> getColumns(Database db, Schema schema, String table, String column, DatabaseSnapshot snapshot) throws DatabaseException {
            return note("columns", bulk.getColumns(db, schema, table, column, snapshot));
        }

        @Override
        public List<CachedRow> getColumns(String sql, Database db) throws DatabaseException {
            return note("columnQuery", bulk.getColumns(sql, db));
        }

        @Override
        public List<CachedRow> getNotNullConstraints(Database db, String catalog, String schema, String table, boolean all) throws DatabaseException {
            return note("notNull", bulk.getNotNullConstraints(db, catalog, schema, table, all));
        }

        @Override
        public List<CachedRow> getTables(Database db, String catalog, String schema, String table) throws DatabaseException {
            return note("tables", bulk.getTables(db, catalog, schema, table));
        }

        @Override
        public List<CachedRow> getTables(Database db, String catalog, String schema, String table, String[] types, DatabaseSnapshot snapshot) throws DatabaseException {
            return note("tables", bulk.getTables(db, catalog, schema, table, types, snapshot));
        }

        @Override
        public List<CachedRow> getViews(Database db, String catalog, String schema, String view, DatabaseSnapshot snapshot) throws DatabaseException {
            return note("views", bulk.getViews(db, catalog, schema, view, snapshot));
        }

        @Override
        public List<Map<String, ?>> executeQuery(String sql, List<String> parameters, Database db) throws DatabaseException {
            return bulk.executeQuery(sql, new ArrayList<>(parameters), db);
        }
    }
}
