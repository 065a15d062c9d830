package com.dradedex.liquibase.ext.storedlogic.databasepackage;

import liquibase.structure.core.StoredDatabaseLogic;

/**
 * A package specification (Oracle, DB2, EnterpriseDB in Redwood mode) held as stored logic: name, schema and body.
 */
public class DatabasePackage extends StoredDatabaseLogic<DatabasePackage> {
}
