/*
 * Finds PostgreSQL composite types while Liquibase snapshots a schema. For each schema, addTo runs
 * one catalog query that returns a row per attribute of every composite type. It then groups
 * consecutive rows into CompositeType objects with DataTypeAttribute children and adds them to the
 * schema. snapshotObject returns a CompositeType example unchanged because addTo has already
 * filled it. The generator takes part only on PostgreSQL databases for which
 * supportsCompositeTypeSnapshot returns true.
 */
package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.license.LicenseCheckingSnapshotGenerator;
import com.dradedex.liquibase.ext.util.CachedQueryUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.database.Database;
import com.dradedex.liquibase.ext.database.core.PostgresSnapshotSupport;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.util.StringUtil;

public class CompositeTypeSnapshotGenerator extends LicenseCheckingSnapshotGenerator {

    public CompositeTypeSnapshotGenerator() {
        // Composite types are discovered as children of a Schema snapshot.
        super(CompositeType.class, new Class[]{Schema.class});
    }

    /**
     * The names are stored in upper case and lowercased when they are placed into the query.
     */
    private final Set<String> postgresSystemSchemas = new HashSet<>(Arrays.asList("PG_CATALOG", "INFORMATION_SCHEMA"));

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if ((database instanceof PostgresDatabase apg) && PostgresSnapshotSupport.supportsCompositeTypeSnapshot(apg)) {
            return super.getPriority(objectType, database);
        }

        return PRIORITY_NONE;
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        if (foundObject instanceof Schema) {
            Database database = snapshot.getDatabase();
            // customize applies the database's defaults to the schema. If the name is still null,
            // the query is not limited to one schema.
            String schemaName = ((Schema) foundObject).toCatalogAndSchema().customize(database).getSchemaName();

            // Only PostgresDatabase is accepted here; getPriority already narrows this to plain
            // PostgreSQL.
            if (!(database instanceof PostgresDatabase)) {
                throw new UnexpectedLiquibaseException("Unexpected database: " + database.getShortName());
            }

            // relkind 'c' keeps only standalone composite types and excludes row types of tables.
            // attnum > 0 skips system columns, and dropped attributes are excluded. format_type
            // includes type modifiers, as in character varying(20). A collation is reported only
            // when one is set and it differs from the attribute type's own collation.
            String sql = "SELECT\n" +
                    "    current_catalog AS CATALOG_NAME,\n" +
                    "    n.nspname AS SCHEMA_NAME,\n" +
                    "    t.typname AS COMPOSITE_NAME,\n" +
                    "    a.attname AS ATTRIBUTE_NAME,\n" +
                    "    format_type(a.atttypid, a.atttypmod) AS DATA_TYPE,\n" +
                    "    CASE WHEN a.attcollation <> 0 AND a.attcollation <> ct.typcollation\n" +
                    "         THEN c.collname ELSE NULL END AS COLLATION,\n" +
                    "    a.attnum AS ATTRIBUTE_POSITION\n" +
                    "FROM pg_type t\n" +
                    "JOIN pg_namespace n ON t.typnamespace = n.oid\n" +
                    "JOIN pg_class cl ON cl.oid = t.typrelid AND cl.relkind = 'c'\n" +
                    "JOIN pg_attribute a ON a.attrelid = t.typrelid AND a.attnum > 0 AND NOT a.attisdropped\n" +
                    "LEFT JOIN pg_type ct ON ct.oid = a.atttypid\n" +
                    "LEFT JOIN pg_collation c ON c.oid = a.attcollation\n" +
                    "WHERE t.typtype = 'c'\n";
            if(schemaName != null) {
                // escape quotes so the schema name stays a literal
                sql += "  AND n.nspname = '" + schemaName.replace("'", "''") + "'\n";
            }
            // Example: this yields NOT IN ('pg_catalog', 'information_schema'), with the two names
            // in whatever order the set iterates.
            sql += "  AND n.nspname NOT IN ('" + StringUtil.join(this.postgresSystemSchemas, "', '").toLowerCase() + "')\n" +
                    "ORDER BY current_catalog, n.nspname, t.typname, a.attnum;";

            // The result is cached on the snapshot under this key and the SQL, so a repeat of the
            // same schema's query in the same snapshot reuses it.
            List<Map<String, ?>> rs = CachedQueryUtil.queryIfNotCached(false, sql, "CompositeTypeSnapshotGenerator.allRows", snapshot);

            // The ORDER BY keeps all rows of one type together, so a new CompositeType starts
            // exactly when the catalog, schema and type name of a row differ from those of the row
            // before.
            String previousRowFullName = null;
            CompositeType currentType = null;
            for (Map<String, ?> row : rs) {
                String typeName = (String) row.get("COMPOSITE_NAME");
                String typeCatalogName = (String) row.get("CATALOG_NAME");
                String typeSchemaName = (String) row.get("SCHEMA_NAME");

                // Example: catalog mydb, schema public and type address give "mydbpublicaddress".
                String currentRowFullName = typeCatalogName + typeSchemaName + typeName;

                if (previousRowFullName == null || !previousRowFullName.equals(currentRowFullName)) {
                    // New Composite Type, lets create it
                    currentType = new CompositeType();
                    currentType
                            .setName(typeName)
                            .setSchema(new Schema(typeCatalogName, typeSchemaName));

                    ((Schema) foundObject).addDatabaseObject(currentType);
                }

                DataTypeAttribute currentAttribute = new DataTypeAttribute();
                currentAttribute.setName((String) row.get("ATTRIBUTE_NAME"));
                currentAttribute.setType((String) row.get("DATA_TYPE"));
                // The position is read through Number, so any numeric type the driver returns for
                // attnum works.
                currentAttribute.setOrder(((Number) row.get("ATTRIBUTE_POSITION")).intValue());

                // A null COLLATION column leaves the attribute's collation unset.
                if (null != row.get("COLLATION")) {
                    currentAttribute.setCollation((String) row.get("COLLATION"));
                }

                // currentType is never null here, because the first row always creates a type.
                currentType.setTypeAttribute(currentAttribute);

                previousRowFullName = currentRowFullName;
            }
        }

    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws InvalidExampleException {
        // addTo has already built complete types, so a CompositeType example is returned as is and
        // any other example is rejected.
        if (example instanceof CompositeType) {
            return example;
        }
        throw new InvalidExampleException("Could not process found example of " + example.getObjectTypeName() + " type");
    }
}
