package liquibase.metadata;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.JdbcDatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.Schema;

/**
 * Fallback for every database: reads the rows through the snapshot's own caching JDBC metadata,
 * the way the host's snapshot generators do. Without a JDBC snapshot the snapshot-bound reads
 * return null, leaving the caller on its standard path.
 */
public class StandardDatabaseMetadataService implements DatabaseMetadataService {

    @Override
    public int getPriority(Database database) {
        return 1;
    }

    @Override
    public boolean supports(Database database) {
        return true;
    }

    @Override
    public List<CachedRow> getIndexInfo(Database database, Schema schema, String tableName, String indexName,
                                        DatabaseSnapshot snapshot) throws DatabaseException {
        JdbcDatabaseSnapshot.CachingDatabaseMetaData metaData = metaData(snapshot);
        try {
            return metaData == null ? null
                    : metaData.getIndexInfo(catalog(database, schema), schema(database, schema), tableName, indexName);
        } catch (SQLException e) {
            throw new DatabaseException(e);
        }
    }

    @Override
    public List<CachedRow> getPrimaryKeys(Database database, Schema schema, String tableName,
                                          DatabaseSnapshot snapshot) throws DatabaseException {
        JdbcDatabaseSnapshot.CachingDatabaseMetaData metaData = metaData(snapshot);
        return metaData == null ? null
                : metaData.getPrimaryKeys(catalog(database, schema), schema(database, schema), tableName);
    }

    @Override
    public List<CachedRow> getForeignKeys(Database database, Schema schema, String tableName, String fkName,
                                          DatabaseSnapshot snapshot) throws DatabaseException {
        JdbcDatabaseSnapshot.CachingDatabaseMetaData metaData = metaData(snapshot);
        return metaData == null ? null
                : metaData.getForeignKeys(catalog(database, schema), schema(database, schema), tableName, fkName);
    }

    @Override
    public List<CachedRow> getUniqueConstraints(Database database, Schema schema, String tableName,
                                                DatabaseSnapshot snapshot) throws DatabaseException {
        JdbcDatabaseSnapshot.CachingDatabaseMetaData metaData = metaData(snapshot);
        return metaData == null ? null
                : metaData.getUniqueConstraints(catalog(database, schema), schema(database, schema), tableName);
    }

    @Override
    public List<CachedRow> getColumns(Database database, Schema schema, String tableName, String columnName,
                                      DatabaseSnapshot snapshot) throws DatabaseException {
        JdbcDatabaseSnapshot.CachingDatabaseMetaData metaData = metaData(snapshot);
        try {
            return metaData == null ? null
                    : metaData.getColumns(catalog(database, schema), schema(database, schema), tableName, columnName);
        } catch (SQLException e) {
            throw new DatabaseException(e);
        }
    }

    @Override
    public List<CachedRow> getColumns(String sql, Database database) throws DatabaseException {
        List<CachedRow> rows = new ArrayList<>();
        for (Map<String, ?> row : executeQuery(sql, new ArrayList<>(), database)) {
            rows.add(new CachedRow(new HashMap<>(row)));
        }
        return rows;
    }

    @Override
    public List<CachedRow> getNotNullConstraints(Database database, String catalogName, String schemaName,
                                                 String tableName, boolean bulk) throws DatabaseException {
        return null;
    }

    @Override
    public List<CachedRow> getTables(Database database, String catalogName, String schemaName, String tableName)
            throws DatabaseException {
        return null;
    }

    @Override
    public List<CachedRow> getViews(Database database, String catalogName, String schemaName, String viewName,
                                    DatabaseSnapshot snapshot) throws DatabaseException {
        JdbcDatabaseSnapshot.CachingDatabaseMetaData metaData = metaData(snapshot);
        return metaData == null ? null : metaData.getViews(catalogName, schemaName, viewName);
    }

    @Override
    public List<Map<String, ?>> executeQuery(String rawSql, List<String> parameters, Database database)
            throws DatabaseException {
        return Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
                .queryForList(new RawParameterizedSqlStatement(rawSql, parameters.toArray()));
    }

    private static JdbcDatabaseSnapshot.CachingDatabaseMetaData metaData(DatabaseSnapshot snapshot)
            throws DatabaseException {
        if (!(snapshot instanceof JdbcDatabaseSnapshot)) {
            return null;
        }
        try {
            return ((JdbcDatabaseSnapshot) snapshot).getMetaDataFromCache();
        } catch (SQLException e) {
            throw new DatabaseException(e);
        }
    }

    private static String catalog(Database database, Schema schema) {
        return ((AbstractJdbcDatabase) database).getJdbcCatalogName(schema);
    }

    private static String schema(Database database, Schema schema) {
        return ((AbstractJdbcDatabase) database).getJdbcSchemaName(schema);
    }
}
