package com.dradedex.liquibase.ext.database.core;

import liquibase.database.Database;
import liquibase.database.core.DB2Database;

/**
 * Tells Db2 for Linux, Unix and Windows apart from Db2 for z/OS, which shares its base class.
 */
public final class Db2Luw {

    private Db2Luw() {
    }

    /**
     * True for DB2Database and its subclasses only; a null database gives false.
     */
    public static boolean isDb2Luw(Database database) {
        return database instanceof DB2Database;
    }
}
