package com.dradedex.liquibase.ext.storedlogic.checkconstraint.change;

import liquibase.change.AbstractChange;
import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.database.Database;
import liquibase.exception.RollbackImpossibleException;
import liquibase.exception.ValidationErrors;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawSqlStatement;

import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraint;

import lombok.Getter;
import lombok.Setter;

/**
 * Adds a check constraint to a table: ALTER TABLE ... ADD CONSTRAINT name CHECK (body). A named constraint is
 * rolled back by dropping it.
 */
@Getter
@Setter
@DatabaseChange(name = "addCheckConstraint", description = "Add a check constraint to a table", priority = 5, appliesTo = "table")
public class AddCheckConstraintChange extends AbstractChange {

    private String catalogName;
    private String schemaName;
    private String tableName;
    private String constraintName;
    private String constraintBody;

    @DatabaseChangeProperty(description = "Condition the rows must meet", serializationType = SerializationType.DIRECT_VALUE)
    public String getConstraintBody() {
        return constraintBody;
    }

    @Override
    public ValidationErrors validate(Database database) {
        ValidationErrors errors = super.validate(database);
        // Catalog, schema and constraint name may be left out. Table name and body are required.
        errors.checkRequiredField("tableName", tableName);
        errors.checkRequiredField("constraintBody", constraintBody);
        return errors;
    }

    @Override
    public String getConfirmationMessage() {
        // e.g. "Check constraint CK_AMOUNT added to ORDERS", or "Check constraint added to ORDERS"
        // with no name.
        return "Check constraint " + (constraintName == null ? "" : constraintName + " ") + "added to " + tableName;
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // Without a name the CONSTRAINT clause is left out and the database picks the name.
        // CK_AMOUNT with body amount > 0 gives ALTER TABLE orders ADD CONSTRAINT CK_AMOUNT CHECK
        // (amount > 0), with names escaped.
        String name = constraintName == null ? "" : "CONSTRAINT " + database.escapeObjectName(constraintName, CheckConstraint.class) + " ";
        // The body goes in as written, inside the parentheses.
        return new SqlStatement[]{new RawSqlStatement("ALTER TABLE " + database.escapeTableName(catalogName, schemaName, tableName)
                + " ADD " + name + "CHECK (" + constraintBody + ")")};
    }

    @Override
    public boolean supportsRollback(Database database) {
        // Only a named constraint can be dropped, since a database-chosen name is not known here.
        return constraintName != null;
    }

    @Override
    public SqlStatement[] generateRollbackStatements(Database database) throws RollbackImpossibleException {
        // 4.33 never asks supportsRollback: a constraint without a name refuses its rollback here.
        if (!supportsRollback(database)) {
            throw new RollbackImpossibleException("addCheckConstraint without a constraintName can't be rolled back");
        }
        return new SqlStatement[]{new RawSqlStatement("ALTER TABLE " + database.escapeTableName(catalogName, schemaName, tableName)
                + " DROP CONSTRAINT " + database.escapeObjectName(constraintName, CheckConstraint.class))};
    }

    @Override
    public String getSerializedObjectNamespace() {
        // The change is written under the pro XML namespace.
        return "http://www.liquibase.org/xml/ns/pro";
    }
}
