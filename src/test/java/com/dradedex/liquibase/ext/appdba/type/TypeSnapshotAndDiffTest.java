package com.dradedex.liquibase.ext.appdba.type;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.dradedex.liquibase.ext.TestDatabases;
import liquibase.CatalogAndSchema;
import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;
import liquibase.diff.output.DiffOutputControl;
import liquibase.serializer.core.string.StringChangeLogSerializer;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.core.Schema;
import liquibase.structure.core.DatabaseObjectFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The type snapshot and change generators check the licence in getPriority, so they are called directly here.
 */
class TypeSnapshotAndDiffTest {

    private Connection connection;
    private Statement sql;
    private Database database;

    @BeforeEach
    void createSchemas() throws Exception {
        connection = DriverManager.getConnection(TestDatabases.PG_URL, TestDatabases.USER, TestDatabases.PASSWORD);
        sql = connection.createStatement();
        for (String schema : new String[]{"test_ref", "test_cmp"}) {
            sql.execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
            sql.execute("CREATE SCHEMA " + schema);
        }
        // test_ref is the target state: enum mood, composite address with collation C on street,
        // and point2.
        sql.execute("CREATE TYPE test_ref.mood AS ENUM ('sad', 'happy')");
        sql.execute("CREATE TYPE test_ref.address AS (zip int, street text COLLATE \"C\")");
        sql.execute("CREATE TYPE test_ref.point2 AS (x int, y int)");
        // test_cmp differs: address has a bigint zip and city instead of street, and old_type and
        // old_mood exist only here.
        sql.execute("CREATE TYPE test_cmp.address AS (zip bigint, city text)");
        sql.execute("CREATE TYPE test_cmp.old_type AS (a int)");
        sql.execute("CREATE TYPE test_cmp.old_mood AS ENUM ('x')");
        database = DatabaseFactory.getInstance().openDatabase(TestDatabases.PG_URL + "?currentSchema=test_cmp",
                TestDatabases.USER, TestDatabases.PASSWORD, null, null);
    }

    @AfterEach
    void dropSchemas() throws Exception {
        // The Liquibase connection is closed first; the drops go through the plain JDBC
        // connection.
        database.close();
        for (String schema : new String[]{"test_ref", "test_cmp"}) {
            sql.execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
        }
        connection.close();
    }

    /**
     * Takes a snapshot limited to Schema; the two type generators then add their types to that
     * schema themselves.
     */
    private Schema snapshotTypes(String schemaName) throws Exception {
        DatabaseSnapshot snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(
                new CatalogAndSchema(null, schemaName), database, new SnapshotControl(database, Schema.class));
        // Only one schema was requested, so the first is the only one.
        Schema schema = snapshot.get(Schema.class).iterator().next();
        new CompositeTypeSnapshotGenerator().addTo(schema, snapshot);
        new EnumTypeSnapshotGenerator().addTo(schema, snapshot);
        return schema;
    }

    @Test
    void snapshotHoldsCompositeTypesWithAttributesAndEnumTypes() throws Exception {
        // Snapshot type filters name the registered object types.
        assertEquals(Set.of(CompositeType.class, DataTypeAttribute.class, EnumType.class),
                DatabaseObjectFactory.getInstance().parseTypes("compositeType,dataTypeAttribute,enumType"));
        Schema schema = snapshotTypes("test_ref");
        CompositeType address = byName(schema.getDatabaseObjects(CompositeType.class)).get("address");
        assertEquals("address", address.getName());
        assertEquals("test_ref", address.getSchema().getName());
        // Each attribute is shown as name, type, collation and order; zip has no collation (null),
        // and order counts from 1.
        assertEquals(List.of("zip integer null 1", "street text C 2"), address.getTypeAttributes().stream()
                .map(a -> a.getName() + " " + a.getType() + " " + a.getCollation() + " " + a.getOrder()).collect(Collectors.toList()));
        // Each attribute points back to its own type object.
        assertEquals(address, address.getTypeAttributes().get(0).getParentType());
        // test_ref holds one enum, so the first is mood.
        EnumType mood = schema.getDatabaseObjects(EnumType.class).iterator().next();
        assertEquals("mood", mood.getName());
        assertEquals(List.of("sad", "happy"), mood.getEnumValues());
    }

    /**
     * The diff of the reference schema against the compared one, object by object as diff-changelog hands them
     * to the change generators; the changes it emits, applied to the compared schema, give it the reference's
     * types.
     */
    @Test
    void diffBetweenSchemasEmitsCreateAlterAndDropChanges() throws Exception {
        Schema reference = snapshotTypes("test_ref");
        Schema compared = snapshotTypes("test_cmp");
        // Catalog, schema and tablespace are left out of the changes, so they run unqualified and
        // land in the connection's current schema, test_cmp.
        DiffOutputControl control = new DiffOutputControl(false, false, false, null);
        CompareControl.SchemaComparison[] schemas = {new CompareControl.SchemaComparison(
                new CatalogAndSchema(null, "test_ref"), new CatalogAndSchema(null, "test_cmp"))};
        CompareControl compareControl = new CompareControl(schemas, (String) null);
        DatabaseObjectComparatorFactory comparators = DatabaseObjectComparatorFactory.getInstance();
        List<Change> changes = new ArrayList<>();

        Map<String, EnumType> comparedEnums = byName(compared.getDatabaseObjects(EnumType.class));
        for (EnumType type : reference.getDatabaseObjects(EnumType.class)) {
            // remove both finds a match and marks the name as seen; what stays in comparedEnums
            // exists only in test_cmp.
            if (comparedEnums.remove(type.getName()) == null) {
                add(changes, new MissingEnumTypeChangeGenerator().fixMissing(type, control, database, database, null));
            }
        }
        for (EnumType type : comparedEnums.values()) {
            add(changes, new UnexpectedEnumTypeChangeGenerator().fixUnexpected(type, control, database, database, null));
        }
        Map<String, CompositeType> comparedTypes = byName(compared.getDatabaseObjects(CompositeType.class));
        // byName sorts by name, so address is handled before point2; the expected change order
        // depends on this.
        for (CompositeType type : byName(reference.getDatabaseObjects(CompositeType.class)).values()) {
            CompositeType comparedType = comparedTypes.remove(type.getName());
            if (comparedType == null) {
                add(changes, new MissingCompositeTypeChangeGenerator().fixMissing(type, control, database, database, null));
                // A missing type is created whole, so its attributes are not visited one by one.
                continue;
            }
            Map<String, DataTypeAttribute> comparedAttributes = byName(comparedType.getTypeAttributes());
            for (DataTypeAttribute attribute : type.getTypeAttributes()) {
                DataTypeAttribute other = comparedAttributes.remove(attribute.getName());
                if (other == null) {
                    add(changes, new MissingDataTypeAttributeChangeGenerator().fixMissing(attribute, control, database, database, null));
                } else if (comparators.isSameObject(attribute, other, schemas, database)) {
                    ObjectDifferences differences = comparators.findDifferences(attribute, other, database, compareControl);
                    add(changes, new ChangedDataTypeAttributeChangeGenerator().fixChanged(other, differences, control, database, database, null));
                }
            }
            // Compared attributes with no reference match are dropped.
            for (DataTypeAttribute attribute : comparedAttributes.values()) {
                add(changes, new UnexpectedDataTypeAttributeChangeGenerator().fixUnexpected(attribute, control, database, database, null));
            }
        }
        for (CompositeType type : comparedTypes.values()) {
            add(changes, new UnexpectedCompositeTypeChangeGenerator().fixUnexpected(type, control, database, database, null));
        }

        StringChangeLogSerializer serializer = new StringChangeLogSerializer();
        // Each change is serialized on one line and cut at the first '[', leaving its name and
        // colon, e.g. "createEnumType:".
        List<String> names = changes.stream().map(c -> serializer.serialize(c, false).replaceAll("\\s+", " "))
                .map(s -> s.substring(0, s.indexOf('['))).collect(Collectors.toList());
        // The three alters on address are zip changed, street added and city dropped, in reference
        // order and then the leftovers.
        assertEquals(List.of("createEnumType:", "dropEnumType:", "alterCompositeTypeAttributes:",
                "alterCompositeTypeAttributes:", "alterCompositeTypeAttributes:", "createCompositeType:", "dropCompositeType:"), names);

        for (Change change : changes) {
            database.execute(change.generateStatements(database), null);
        }
        // Committed before the second snapshot reads test_cmp.
        database.commit();
        Schema after = snapshotTypes("test_cmp");
        // address now matches the reference: zip integer, street with collation C, and city gone.
        assertEquals(List.of("zip integer null", "street text C"), byName(after.getDatabaseObjects(CompositeType.class)).get("address")
                .getTypeAttributes().stream().map(a -> a.getName() + " " + a.getType() + " " + a.getCollation()).collect(Collectors.toList()));
        // Kinds e and c are enum and composite types; old_type and old_mood are gone.
        assertEquals(List.of("address", "mood", "point2"), strings("SELECT t.typname FROM pg_type t JOIN pg_namespace n ON n.oid = t.typnamespace "
                + "WHERE n.nspname = 'test_cmp' AND t.typtype IN ('e', 'c') ORDER BY 1"));
        assertEquals(List.of("sad", "happy"), after.getDatabaseObjects(EnumType.class).iterator().next().getEnumValues());
    }

    /**
     * Each generator returns an array, and all of its changes are kept in order.
     */
    private static void add(List<Change> changes, Change[] generated) {
        changes.addAll(List.of(generated));
    }

    /**
     * The TreeMap orders entries by name; if a name repeats, the last object is kept.
     */
    private static <T extends liquibase.structure.DatabaseObject> Map<String, T> byName(Iterable<T> objects) {
        Map<String, T> map = new TreeMap<>();
        objects.forEach(o -> map.put(o.getName(), o));
        return map;
    }

    /**
     * Returns the first column of each row as a string, in result order.
     */
    private List<String> strings(String query) throws Exception {
        List<String> result = new ArrayList<>();
        try (ResultSet rs = sql.executeQuery(query)) {
            while (rs.next()) {
                result.add(rs.getString(1));
            }
        }
        return result;
    }
}
