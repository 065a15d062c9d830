package com.dradedex.liquibase.ext;

/**
 * Connection settings of the databases the tests use. .ci/start-databases starts them on this machine;
 * the system properties lbtest.pg.url / lbtest.mariadb.url point the tests elsewhere.
 */
public final class TestDatabases {

    /**
     * Each value is read once, when the class loads, so the properties must be set before any test
     * touches this class.
     */
    public static final String PG_URL = System.getProperty("lbtest.pg.url", "jdbc:postgresql://localhost:5432/lbtest");
    public static final String MARIADB_URL = System.getProperty("lbtest.mariadb.url", "jdbc:mariadb://localhost:3306/lbtest");
    /**
     * The same user and password serve both databases.
     */
    public static final String USER = System.getProperty("lbtest.user", "liquibase");
    public static final String PASSWORD = System.getProperty("lbtest.password", "liquibase");

    private TestDatabases() {
    }
}
