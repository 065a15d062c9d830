package com.dradedex.liquibase.ext.appdba.synonym.change;

import liquibase.change.AbstractChange;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.core.AbstractDb2Database;
import liquibase.database.core.EnterpriseDBDatabase;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.statement.SqlStatement;

import lombok.Getter;
import lombok.Setter;

/**
 * Creates a synonym (an alias on DB2) for a table, view or other object; supported on Oracle, DB2, SQL Server
 * and EnterpriseDB. Rolled back by dropping the synonym.
 */
@Getter
@Setter
@DatabaseChange(name = "createSynonym", description = "Create a synonym for a database object", priority = 5)
public class CreateSynonymChange extends AbstractChange {

    private String synonymCatalogName;
    private String synonymSchemaName;
    private String synonymName;
    private String objectCatalogName;
    private String objectSchemaName;
    private String objectName;
    private String objectType;
    /**
     * Lombok accessors are off here so the property is reached as getPrivate/setPrivate, written
     * below, rather than the getIsPrivate Lombok would give a Boolean field.
     */
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private Boolean isPrivate;
    private Boolean replaceIfExists;

    public Boolean getPrivate() {
        return isPrivate;
    }

    public void setPrivate(Boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    @Override
    public boolean supports(Database database) {
        // Only these four; on any other database the change is not supported.
        return database instanceof OracleDatabase || database instanceof AbstractDb2Database
                || database instanceof MSSQLDatabase || database instanceof EnterpriseDBDatabase;
    }

    @Override
    public String getConfirmationMessage() {
        return "Synonym '" + synonymName + "' created for '" + objectName + "'.";
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // isPrivate and replaceIfExists are passed on as given, null included.
        return new SqlStatement[]{new CreateSynonymStatement(synonymCatalogName, synonymSchemaName, synonymName,
                objectCatalogName, objectSchemaName, objectName, objectType, isPrivate, replaceIfExists)};
    }

    @Override
    public boolean supportsRollback(Database database) {
        return true;
    }

    @Override
    public SqlStatement[] generateRollbackStatements(Database database) {
        // The drop takes only the synonym's own name, its privacy and the object type; the
        // target's catalog, schema and name are not passed.
        return new SqlStatement[]{new DropSynonymStatement(synonymCatalogName, synonymSchemaName, synonymName, isPrivate, objectType)};
    }

    @Override
    public String getSerializedObjectNamespace() {
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
