/*
 * Extends the PostgreSQL index generator so that a ProCreateIndexStatement carrying a where
 * condition produces a partial index. The base generator builds the SQL first, and the condition
 * is then appended to the first statement only. Any further statements are kept in their places.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.index.ProCreateIndexStatement;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.license.LicenseServiceUtils;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGenerator;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.CreateIndexGeneratorPostgres;
import liquibase.statement.core.CreateIndexStatement;
import liquibase.structure.core.Index;

public class ProCreateIndexGeneratorPostgres extends CreateIndexGeneratorPostgres {

  @Override
  public int getPriority() {
    // Without a valid Pro license, -1 ranks this generator below the base generator, so the base
    // generator is used.
    if (!LicenseServiceUtils.isProLicenseValid()) {
      return -1; // don't use this class if pro is not valid
    }
    return super.getPriority() + 1;
  }

  @Override
  public boolean supports(CreateIndexStatement statement, Database database) {
    // The statement check here is what makes the cast in generateSql hold.
    return (database instanceof PostgresDatabase)
        && (statement instanceof ProCreateIndexStatement)
        && LicenseServiceUtils.isProLicenseValid();
  }

  @Override
  public Sql[] generateSql(
      CreateIndexStatement statement,
      Database database,
      SqlGeneratorChain sqlGeneratorChain) {
    Sql[] baseSql = super.generateSql(statement, database, sqlGeneratorChain);

    // With nothing generated there is no statement to add the condition to.
    if (baseSql.length == 0) {
      return baseSql;
    }

    ProCreateIndexStatement proStatement = (ProCreateIndexStatement) statement;
    String whereClause = proStatement.getWhere();

    if (whereClause != null && !whereClause.isEmpty()) {
      // Modify the SQL string to include the WHERE clause
      String originalSql = baseSql[0].toSql();
      // Worked case: "CREATE INDEX idx ON t(a)" with where "active = true" becomes "CREATE INDEX
      // idx ON t(a) WHERE active = true".
      String modifiedSql = originalSql + " WHERE " + whereClause;

      // Create Sql array with potentially multiple statements (index creation + comments if any)
      Sql[] result = new Sql[baseSql.length];
      // Only the index name is recorded as the affected object of the rewritten statement.
      result[0] = new UnparsedSql(modifiedSql, new Index().setName(proStatement.getIndexName()));

      // Copy other statements if present
      System.arraycopy(baseSql, 1, result, 1, baseSql.length - 1);

      return result;
    }

    return baseSql;
  }
}
