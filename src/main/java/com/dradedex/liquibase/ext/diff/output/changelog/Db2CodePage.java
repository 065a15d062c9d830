package com.dradedex.liquibase.ext.diff.output.changelog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;

/**
 * Reads (and remembers) the code page of a DB2 database via the catalog view
 * {@code SYSCAT.COLUMNS}. Code page 1208 is UTF-8; CODEUNITS32 column types are only
 * proposed for databases using it.
 */
final class Db2CodePage {

    /**
     * Reads the code page of the IBMREQD column of SYSIBM.SYSDUMMY1.
     */
    private static final String CODE_PAGE_QUERY =
            "SELECT CODEPAGE FROM SYSCAT.COLUMNS"
                    + " WHERE TABSCHEMA = 'SYSIBM' AND TABNAME = 'SYSDUMMY1'"
                    + " AND COLNAME = 'IBMREQD'";

    static final int UNICODE = 1208;

    /**
     * Each database's verdict is remembered once it is read (one catalog view query). Kept
     * weakly so a remembered verdict never keeps a finished database alive.
     */
    private static final Map<Database, Boolean> UNICODE_BY_DATABASE =
            Collections.synchronizedMap(new WeakHashMap<>());

    private Db2CodePage() {
        // static helper
    }

    /**
     * Whether the database uses code page 1208 (UTF-8). A connection that is not a JDBC
     * connection, an empty result or a code page that cannot be read counts as UTF-8.
     */
    static boolean acceptsCodeUnits32(Database database) {
        // Without JDBC the code page cannot be queried, so CODEUNITS32 is allowed.
        if (!(database.getConnection() instanceof JdbcConnection)) {
            return true;
        }
        JdbcConnection connection = (JdbcConnection) database.getConnection();
        // The connection is captured outside the lambda; a database that is already present is
        // never queried again, even after a reconnect.
        return UNICODE_BY_DATABASE.computeIfAbsent(database,
                db -> readIsUnicode(connection));
    }

    private static boolean readIsUnicode(JdbcConnection connection) {
        try (PreparedStatement statement = connection.getUnderlyingConnection()
                .prepareStatement(CODE_PAGE_QUERY);
                ResultSet rows = statement.executeQuery()) {
            // A query that returns no row counts as UTF-8, the same as a row with code page 1208.
            return !rows.next() || rows.getInt(1) == UNICODE;
        } catch (SQLException e) {
            Scope.getCurrentScope().getLog(Db2CodePage.class)
                    .fine("Could not read the DB2 code page: " + e.getMessage());
            // A failed read is logged at fine level and, because of computeIfAbsent, cached as
            // UTF-8.
            return true;
        }
    }
}
