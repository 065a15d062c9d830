/*
 * Lets the inherited unexpected-function change generator handle Snowflake functions, outranking
 * the parent by 5, and uses the object's full name as the function name.
 */
package com.dradedex.liquibase.ext.storedlogic.function;

import liquibase.database.Database;
import liquibase.database.core.SnowflakeDatabase;
import liquibase.structure.DatabaseObject;

public class UnexpectedFunctionChangeGeneratorSnowflake extends UnexpectedFunctionChangeGenerator {
    @Override
    public int getPriority(final Class<? extends DatabaseObject> objectType, final Database database) {
        final boolean isSupportedDb = database instanceof SnowflakeDatabase;
        final boolean isSupportedObtype = Function.class.isAssignableFrom(objectType);
        // The extra 5 makes this subclass win over its parent for Snowflake Function objects; any
        // other pairing returns PRIORITY_NONE.
        if (isSupportedDb && isSupportedObtype) {
            int priority = super.getPriority(objectType, database);
            priority += 5;
            return priority;
        } else {
            return PRIORITY_NONE;
        }
    }

    @Override
    protected String getFunctionName(DatabaseObject databaseObject) {
        // For functions built by SnowflakeFunctionSnapshotGenerator, this is the "name(types)" id,
        // so the argument types stay part of the name.
        return databaseObject.getName();
    }
}
