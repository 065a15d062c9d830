package liquibase.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.ResultSetCache;

/**
 * Static access to the snapshot's own result-set reading, for metadata services that run their own
 * queries but must hand back the same {@link CachedRow}s the core snapshot builds.
 */
public final class JdbcResultSetUtil {

    /**
     * Static helpers only; there is never an instance.
     */
    private JdbcResultSetUtil() {
    }

    /**
     * Runs the query on the database's connection and reads every row.
     */
    public static List<CachedRow> executeAndExtract(String sql, Database database) throws DatabaseException, SQLException {
        // Each call makes a new reader, so no state is shared between queries.
        return new Reader(database).executeAndExtract(sql);
    }

    /**
     * Reads every remaining row of the result set.
     */
    public static List<CachedRow> extract(ResultSet resultSet, Database database) throws SQLException {
        // Reads from the result set's current position; rows already consumed are not returned.
        return new Reader(database).extract(resultSet);
    }

    /**
     * Opens the protected reading methods of the core extractor; the caching members are never
     * used.
     */
    private static final class Reader extends ResultSetCache.ResultSetExtractor {

        /**
         * Kept for the one-argument executeAndExtract, which passes it back to the inherited
         * two-argument form.
         */
        private final Database database;

        private Reader(Database database) {
            super(database);
            this.database = database;
        }

        private List<CachedRow> executeAndExtract(String sql) throws DatabaseException, SQLException {
            return executeAndExtract(sql, database);
        }

        @Override
        protected List<CachedRow> extract(ResultSet resultSet) throws SQLException {
            // Overriding the protected method in a class declared in liquibase.util makes it
            // callable from the outer class.
            return super.extract(resultSet);
        }

        /**
         * These overrides complete the caching contract; this reader only runs a query and reads
         * rows, so every call throws.
         */
        @Override
        public boolean bulkContainsSchema(String schemaKey) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ResultSetCache.RowData rowKeyParameters(CachedRow row) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ResultSetCache.RowData wantedKeyParameters() {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<CachedRow> fastFetch() {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<CachedRow> bulkFetch() {
            throw new UnsupportedOperationException();
        }
    }
}
