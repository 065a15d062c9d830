/*
 * Swaps in a MySQL changelog-table definition whose ID, AUTHOR and FILENAME columns form a
 * composite primary key named DATABASECHANGELOG_PK. This happens only while a Pro license is valid
 * and the MySQL primary-key setting is on. The statement is built by the base generator, and then
 * the three key columns are removed and re-added as primary-key columns. Finally the original
 * column order is written back.
 */
package com.dradedex.liquibase.ext.sqlgenerator;

import com.dradedex.liquibase.ext.config.MySqlConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.core.MariaDBDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.datatype.DataTypeFactory;
import liquibase.license.LicenseServiceUtils;
import liquibase.sqlgenerator.core.CreateDatabaseChangeLogTableGenerator;
import liquibase.statement.NotNullConstraint;
import liquibase.statement.core.CreateDatabaseChangeLogTableStatement;
import liquibase.statement.core.CreateTableStatement;

public class ProCreateDatabaseChangeLogTableGenerator
    extends CreateDatabaseChangeLogTableGenerator {

  private static final String COMPOSITE_PK_CONSTRAINT_NAME = "DATABASECHANGELOG_PK";
  private static final List<String> PK_COLUMNS_LIST =
      Arrays.asList(
          "ID",
          "AUTHOR",
          "FILENAME");

  @Override
  public int getPriority() {
    // One above the base generator's priority lets this generator be chosen first; -1 ranks it
    // below the base generator, so the base generator is used instead.
    if (LicenseServiceUtils.isProLicenseValid()) {
      return super.getPriority() + 1;
    }
    // don't use this class if pro is not valid
    return -1;
  }

  @Override
  public boolean supports(CreateDatabaseChangeLogTableStatement statement, Database database) {
    // MariaDB is excluded even though MariaDBDatabase is a MySQLDatabase subclass.
    return database instanceof MySQLDatabase && !(database instanceof MariaDBDatabase);
  }

  @Override
  protected CreateTableStatement getCreateTableStatement(Database database) {
    // With the setting off, the base generator's table is returned unchanged.
    if (MySqlConfiguration.ENABLE_PRIMARY_KEY.getCurrentValue()) {
      CreateTableStatement createTableStatement = super.getCreateTableStatement(database);

      String charTypeName = getCharTypeName(database);

      // The snapshot keeps the original order, because addPrimaryKeyColumn appends names at the
      // end of the column list.
      List<String> initialColumns = new ArrayList<>(createTableStatement.getColumns());

      // remove PK columns to prevent duplication if already exist
      createTableStatement.getColumns().removeAll(PK_COLUMNS_LIST);

      // add PK columns
      createTableStatement
          .addPrimaryKeyColumn(
              "ID",
              DataTypeFactory.getInstance()
                  .fromDescription(charTypeName + "(" + getIdColumnSize() + ")", database),
              null,
              COMPOSITE_PK_CONSTRAINT_NAME,
              null,
              new NotNullConstraint())
          .addPrimaryKeyColumn(
              "AUTHOR",
              DataTypeFactory.getInstance()
                  .fromDescription(charTypeName + "(" + getAuthorColumnSize() + ")", database),
              null,
              COMPOSITE_PK_CONSTRAINT_NAME,
              null,
              new NotNullConstraint())
          .addPrimaryKeyColumn(
              "FILENAME",
              DataTypeFactory.getInstance()
                  .fromDescription(charTypeName + "(" + getFilenameColumnSize() + ")", database),
              null,
              COMPOSITE_PK_CONSTRAINT_NAME,
              null,
              new NotNullConstraint());

      // set columns in initial order
      for (int i = 0; i < initialColumns.size(); i++) {
        // Worked case: [ID, AUTHOR, FILENAME, DATEEXECUTED] becomes [DATEEXECUTED, ID, AUTHOR,
        // FILENAME] after the remove and re-add, and this loop writes the names back by position
        // as [ID, AUTHOR, FILENAME, DATEEXECUTED].
        createTableStatement.getColumns().set(i, initialColumns.get(i));
      }

      return createTableStatement;
    }

    return super.getCreateTableStatement(database);
  }
}
