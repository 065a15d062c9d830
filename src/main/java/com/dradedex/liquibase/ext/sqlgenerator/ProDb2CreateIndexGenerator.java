/*
 * Generates DB2 LUW CREATE INDEX statements in which columns marked as included go into an INCLUDE
 * list instead of the key. Only for a unique index that has both key and included columns, the
 * base generator is given a copy holding just the key columns. An INCLUDE clause listing the
 * escaped included columns is then inserted into the first generated statement. Every other index
 * goes to the base generator unchanged.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.database.core.Db2Luw;

import java.util.Arrays;
import java.util.stream.Collectors;

import liquibase.change.AddColumnConfig;
import liquibase.database.Database;
import liquibase.license.LicenseServiceUtils;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.CreateIndexGenerator;
import liquibase.statement.core.CreateIndexStatement;
import liquibase.structure.DatabaseObject;

/** Adds support for db2-specific {@code INCLUDE} clause on {@code CREATE INDEX} statements. */
public class ProDb2CreateIndexGenerator extends CreateIndexGenerator {
  @Override
  public int getPriority() {
    return super.getPriority() + 1;
  }

  @Override
  public boolean supports(CreateIndexStatement statement, Database database) {
    // Besides the DB2 LUW check, a valid Pro license is required, although getPriority does not
    // check the license.
    return Db2Luw.isDb2Luw(database) && LicenseServiceUtils.isProLicenseValid();
  }

  @Override
  public Sql[] generateSql(
      CreateIndexStatement statement, Database db, SqlGeneratorChain chain) {
    // Only unique indexes with both included and key columns need the INCLUDE clause
    if (Boolean.TRUE.equals(statement.isUnique())
        && Arrays.stream(statement.getColumns()).anyMatch(ProDb2CreateIndexGenerator::isIncluded)
        && !Arrays.stream(statement.getColumns()).allMatch(ProDb2CreateIndexGenerator::isIncluded)) {
      // Worked case: unique index i on t with key a and included b first produces "CREATE UNIQUE
      // INDEX i ON t (a)", which becomes "CREATE UNIQUE INDEX i ON t (a) INCLUDE (b)".
      Sql[] index = super.generateSql(keyColumnsOnly(statement), db, chain);
      if (index.length == 0) return index;
      // The clone keeps any further generated statements while the first one is replaced.
      Sql[] sql = index.clone();
      sql[0] = withIncludeClause(index[0], statement, db);
      return sql;
    }
    return super.generateSql(statement, db, chain);
  }

  private static Sql withIncludeClause(Sql keySql, CreateIndexStatement statement, Database db) {
    String sql = keySql.toSql();
    // Insert the INCLUDE clause right after the key column list
    int after = sql.lastIndexOf(')') + 1;
    String include = Arrays.stream(statement.getColumns())
        .filter(ProDb2CreateIndexGenerator::isIncluded)
        .map(column -> db.escapeColumnName(
            statement.getTableCatalogName(), statement.getTableSchemaName(),
            statement.getTableName(), column.getName()))
        .collect(Collectors.joining(", ", " INCLUDE (", ")"));
    // The affected database objects of the key-only SQL are carried over to the rewritten
    // statement.
    return new UnparsedSql(
        sql.substring(0, after) + include + sql.substring(after),
        keySql.getAffectedDatabaseObjects().toArray(new DatabaseObject[0]));
  }

  private static CreateIndexStatement keyColumnsOnly(CreateIndexStatement statement) {
    AddColumnConfig[] nonIncluded = Arrays.stream(statement.getColumns())
        .filter(column -> !isIncluded(column))
        .toArray(AddColumnConfig[]::new);
    // Tablespace and clustering are copied through setters afterwards, since they are not
    // constructor arguments.
    CreateIndexStatement copy =
        new CreateIndexStatement(statement.getIndexName(), statement.getTableCatalogName(),
            statement.getTableSchemaName(), statement.getTableName(), statement.isUnique(),
            statement.getAssociatedWith(), statement.getUsing(), nonIncluded);
    copy.setTablespace(statement.getTablespace());
    copy.setClustered(statement.isClustered());
    return copy;
  }

  private static boolean isIncluded(AddColumnConfig column) {
    // A null included flag counts as a key column.
    return Boolean.TRUE.equals(column.getIncluded());
  }
}
