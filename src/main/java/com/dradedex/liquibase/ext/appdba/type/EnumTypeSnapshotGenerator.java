package com.dradedex.liquibase.ext.appdba.type;

import com.dradedex.liquibase.ext.database.core.PostgresSnapshotSupport;
import com.dradedex.liquibase.ext.license.LicenseCheckingSnapshotGenerator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

/**
 * Builds the enum types of a schema, with their labels in sort order, from one pg_enum query per schema.
 */
public class EnumTypeSnapshotGenerator extends LicenseCheckingSnapshotGenerator {

    /**
     * Rows are ordered by type name, then enumsortorder, so each type's rows come together and in
     * label order. Only the schema bound to the parameter is read, and current_catalog supplies
     * the catalog name.
     */
    private static final String SQL = "SELECT current_catalog AS CATALOG_NAME, n.nspname AS SCHEMA_NAME, "
            + "t.typname AS TYPE_NAME, e.enumlabel AS ENUM_VALUE\n"
            + "FROM pg_type t\n"
            + "JOIN pg_namespace n ON t.typnamespace = n.oid\n"
            + "JOIN pg_enum e ON e.enumtypid = t.oid\n"
            + "WHERE t.typtype = 'e' AND n.nspname = ?\n"
            + "ORDER BY t.typname, e.enumsortorder";

    public EnumTypeSnapshotGenerator() {
        // Enum types hang off schemas, so addTo is called with each Schema found.
        super(EnumType.class, new Class[]{Schema.class});
    }

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // The same Postgres databases as composite types.
        if ((database instanceof PostgresDatabase apg) && PostgresSnapshotSupport.supportsCompositeTypeSnapshot(apg)) {
            return super.getPriority(objectType, database);
        }
        return PRIORITY_NONE;
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        // Any found object other than a schema is ignored.
        if (!(foundObject instanceof Schema schema)) {
            return;
        }
        Database database = snapshot.getDatabase();
        // The schema name is adjusted to the database's naming rules before it is bound as the
        // query parameter.
        String schemaName = schema.toCatalogAndSchema().customize(database).getSchemaName();
        List<Map<String, ?>> rows = Scope.getCurrentScope().getSingleton(ExecutorService.class)
                .getExecutor("jdbc", database)
                .queryForList(new RawParameterizedSqlStatement(SQL, schemaName));

        // Rows of one type come together, in label order, so each type collects its labels as they come.
        Map<String, EnumType> types = new LinkedHashMap<>();
        for (Map<String, ?> row : rows) {
            String typeName = (String) row.get("TYPE_NAME");
            // The first row of a type creates it and adds it to the schema; later rows only add
            // labels. Example: rows (mood, sad) and (mood, happy) give one type, mood, with labels
            // [sad, happy].
            EnumType type = types.get(typeName);
            if (type == null) {
                type = new EnumType()
                        .setName(typeName)
                        .setSchema(new Schema((String) row.get("CATALOG_NAME"), (String) row.get("SCHEMA_NAME")));
                types.put(typeName, type);
                schema.addDatabaseObject(type);
            }
            // A type with no labels has no rows in the join with pg_enum, so it is never created
            // here.
            type.getEnumValues().add((String) row.get("ENUM_VALUE"));
        }
    }

    /**
     * Types are made in addTo, so an example of a type is returned unchanged.
     */
    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws InvalidExampleException {
        if (example instanceof EnumType) {
            return example;
        }
        // Any example that is not an EnumType is refused.
        throw new InvalidExampleException("Could not process found example of " + example.getObjectTypeName() + " type");
    }
}
