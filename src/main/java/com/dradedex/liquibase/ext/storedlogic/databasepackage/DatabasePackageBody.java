package com.dradedex.liquibase.ext.storedlogic.databasepackage;

import liquibase.structure.core.StoredDatabaseLogic;

/**
 * A package body (Oracle, DB2, EnterpriseDB in Redwood mode) held as stored logic: name, schema and body.
 */
public class DatabasePackageBody extends StoredDatabaseLogic<DatabasePackageBody> {
}
