package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import java.util.List;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

/**
 * Reads check constraints from a database: per table, per schema, or one by name. Implementations are found
 * through {@link CheckConstraintServiceFactory}, which picks the highest priority; -1 means unsupported.
 */
public interface CheckConstraintService {

    /**
     * Returns -1 when the database is not supported; the factory uses the service with the highest
     * value.
     */
    int getPriority(Database database);

    List<CheckConstraint> getCheckConstraintsForTable(Table table, Database database) throws DatabaseException;

    /**
     * Check fetchedAcrossSchemas on the result, since the returned list may hold constraints of
     * other schemas.
     */
    CheckConstraintSchemaResult getCheckConstraintsForSchema(Schema schema, Database database, DatabaseSnapshot snapshot)
            throws DatabaseException;

    /**
     * Reads the one constraint the example names, on the example's table.
     */
    CheckConstraint snapshotCheckConstraint(CheckConstraint example, Database database) throws DatabaseException;

    /**
     * The constraints of a schema, and whether the query that found them read other schemas as well.
     */
    record CheckConstraintSchemaResult(List<CheckConstraint> constraints, boolean fetchedAcrossSchemas) {
    }
}
