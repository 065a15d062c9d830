package liquibase.metadata;

import java.util.List;
import java.util.Map;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.core.Schema;

/**
 * Supplies the catalog rows a snapshot reads (indexes, keys, columns, tables, views), in the row
 * format of {@link java.sql.DatabaseMetaData}. A null list means "not answered here": the caller
 * takes the standard JDBC metadata path. {@link DatabaseMetadataServiceFactory} picks the service
 * with the highest priority for a database.
 */
public interface DatabaseMetadataService {

    int getPriority(Database database);

    boolean supports(Database database);

    List<CachedRow> getIndexInfo(Database database, Schema schema, String tableName, String indexName,
                                 DatabaseSnapshot snapshot) throws DatabaseException;

    List<CachedRow> getPrimaryKeys(Database database, Schema schema, String tableName,
                                   DatabaseSnapshot snapshot) throws DatabaseException;

    default List<CachedRow> getForeignKeys(Database database, Schema schema, String tableName, String fkName,
                                           DatabaseSnapshot snapshot) throws DatabaseException {
        return null;
    }

    default List<CachedRow> getUniqueConstraints(Database database, Schema schema, String tableName,
                                                 DatabaseSnapshot snapshot) throws DatabaseException {
        return null;
    }

    List<CachedRow> getColumns(Database database, Schema schema, String tableName, String columnName,
                               DatabaseSnapshot snapshot) throws DatabaseException;

    /**
     * Runs a column query and returns its rows.
     */
    List<CachedRow> getColumns(String sql, Database database) throws DatabaseException;

    List<CachedRow> getNotNullConstraints(Database database, String catalogName, String schemaName, String tableName,
                                          boolean bulk) throws DatabaseException;

    List<CachedRow> getTables(Database database, String catalogName, String schemaName, String tableName)
            throws DatabaseException;

    default List<CachedRow> getTables(Database database, String catalogName, String schemaName, String tableName,
                                      String[] types, DatabaseSnapshot snapshot) throws DatabaseException {
        return null;
    }

    List<CachedRow> getViews(Database database, String catalogName, String schemaName, String viewName,
                             DatabaseSnapshot snapshot) throws DatabaseException;

    /**
     * Runs a query with positional parameters and returns its rows.
     */
    List<Map<String, ?>> executeQuery(String rawSql, List<String> parameters, Database database)
            throws DatabaseException;
}
