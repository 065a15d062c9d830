package com.dradedex.liquibase.ext.database.jvm;

import java.sql.Driver;
import java.util.Properties;

import liquibase.database.jvm.JdbcConnection;
import liquibase.database.jvm.SnowflakeJdbcConnection;
import liquibase.exception.DatabaseException;

/**
 * A JDBC connection that keeps the user name and password it was opened with, so the native
 * executors can hand them to psql, sqlplus and sqlcmd.
 */
public class ProJdbcConnection extends JdbcConnection {

    /**
     * Null when the connection was opened without driver properties or without a "user" property.
     */
    private String username;
    private String password;

    @Override
    public int getPriority() {
        // Outranks the host's JdbcConnection, so connections opened from a URL are of this kind.
        return super.getPriority() + 1;
    }

    /**
     * Snowflake URLs stay with the host's Snowflake connection, which has the same priority.
     */
    @Override
    public boolean supports(String url) {
        // Every URL is accepted except the ones the Snowflake connection claims, so this
        // connection serves all other databases.
        return !new SnowflakeJdbcConnection().supports(url);
    }

    @Override
    public void open(String url, Driver driverObject, Properties driverProperties) throws DatabaseException {
        // The credentials are captured before opening, so they are held even when super.open
        // fails.
        if (driverProperties != null) {
            this.username = driverProperties.getProperty("user");
            this.password = driverProperties.getProperty("password");
        }
        super.open(url, driverObject, driverProperties);
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
