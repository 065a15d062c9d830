/*
 * Reads identity-column start and step values for a whole DB2 LUW schema in one catalog query and
 * hands them to the snapshot as auto-increment details. obtainSequencesInformation caches the map
 * in the snapshot's scratch data, so each schema is queried at most once per snapshot;
 * readIdentities runs the query and turns a missing JDBC connection or a SQL error into an empty
 * map. Each row is kept only when both numbers fit in a long.
 */
package com.dradedex.liquibase.ext.snapshot;

import com.dradedex.liquibase.ext.database.core.Db2Luw;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.jvm.StandardColumnAutoIncrementService;
import liquibase.structure.core.Column;
import liquibase.structure.core.Schema;

public class ProDb2ColumnAutoIncrementService extends StandardColumnAutoIncrementService {
    private static final BigDecimal LONG_MIN = BigDecimal.valueOf(Long.MIN_VALUE);
    private static final BigDecimal LONG_MAX = BigDecimal.valueOf(Long.MAX_VALUE);
    private static final String IDENTITY_QUERY = "SELECT TRIM(TABNAME) AS TABLE_NAME, TRIM(COLNAME) AS COLUMN_NAME, COALESCE(NEXTCACHEFIRSTVALUE, START) AS NEXT_VALUE, INCREMENT FROM SYSCAT.COLIDENTATTRIBUTES WHERE TABSCHEMA = ?";

    @Override
    public int getPriority(Database database) {
        // Priority 10 applies only with a valid Pro license on a DB2 LUW database; -1 otherwise.
        if (LicenseServiceUtils.isProLicenseValid() && Db2Luw.isDb2Luw(database)) {
            return 10;
        }
        return -1;
    }

    @Override
    public Map<String, Column.AutoIncrementInformation> obtainSequencesInformation(Database database, Schema schema, DatabaseSnapshot snapshot) {
        // A schema without a name is queried by its catalog name instead.
        String querySchema = schema.getName() != null ? schema.getName() : schema.getCatalogName();
        String cacheKey = "ProDb2IdentityColumns_" + querySchema;
        Map<String, Column.AutoIncrementInformation> identities = (Map) snapshot.getScratchData(cacheKey);
        // Only a missing entry triggers a read; an empty map from a failed read is cached as well,
        // so the query is not retried in the same snapshot.
        if (identities == null) {
            identities = readIdentities(database, schema, querySchema);
            snapshot.setScratchData(cacheKey, identities);
        }
        return identities;
    }

    private Map<String, Column.AutoIncrementInformation> readIdentities(Database database, Schema schema, String querySchema) {
        if (!(database.getConnection() instanceof JdbcConnection)) {
            return Collections.emptyMap();
        }
        JdbcConnection connection = (JdbcConnection) database.getConnection();
        try (PreparedStatement statement = connection.getUnderlyingConnection().prepareStatement(IDENTITY_QUERY)) {
            statement.setString(1, querySchema);
            return identitiesByColumn(statement, schema);
        } catch (SQLException e) {
            // The failure is logged at fine level and an empty map is returned, so the snapshot
            // goes on without identity details.
            Scope.getCurrentScope().getLog(ProDb2ColumnAutoIncrementService.class).fine("Could not read DB2 identity attributes for schema " + querySchema + ": " + e.getMessage());
            return Collections.emptyMap();
        }
    }

    private static Map<String, Column.AutoIncrementInformation> identitiesByColumn(PreparedStatement statement, Schema schema) throws SQLException {
        Map<String, Column.AutoIncrementInformation> identities = new HashMap<>();
        try (ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                Column.AutoIncrementInformation identity = identity(rows);
                if (identity != null) {
                    // The key is schema, table and column joined by dots, for example
                    // "APP.ORDERS.ID"; the table and column names come already trimmed by the
                    // query, and Locale.ROOT keeps the formatting independent of the default
                    // locale.
                    identities.put(String.format(Locale.ROOT, "%s.%s.%s", schema.getName(), rows.getString("TABLE_NAME"), rows.getString("COLUMN_NAME")), identity);
                }
            }
        }
        return identities;
    }

    private static Column.AutoIncrementInformation identity(ResultSet row) throws SQLException {
        // The next value is the first cached value when DB2 has one, otherwise the declared start,
        // as chosen by COALESCE in the query.
        Long next = longValue(row.getBigDecimal("NEXT_VALUE"));
        Long increment = longValue(row.getBigDecimal("INCREMENT"));
        return (next == null || increment == null) ? null : new Column.AutoIncrementInformation(next, increment);
    }

    /**
     * Returns null for null or for anything outside the long range, for example
     * 9223372036854775808, so that row is dropped rather than wrapped; in-range values with a
     * fraction lose it in longValue().
     */
    static Long longValue(BigDecimal value) {
        if (value == null || value.compareTo(LONG_MIN) < 0 || value.compareTo(LONG_MAX) > 0) {
            return null;
        }
        return Long.valueOf(value.longValue());
    }
}
