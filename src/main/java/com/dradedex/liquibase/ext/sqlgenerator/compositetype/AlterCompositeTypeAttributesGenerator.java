package com.dradedex.liquibase.ext.sqlgenerator.compositetype;

import com.dradedex.liquibase.ext.appdba.type.CompositeType;
import com.dradedex.liquibase.ext.statement.compositetype.AlterCompositeTypeAttributesStatement;
import com.dradedex.liquibase.ext.appdba.type.DataTypeAttribute;
import com.dradedex.liquibase.ext.appdba.type.dto.AddDataTypeAttribute;
import com.dradedex.liquibase.ext.appdba.type.dto.AlterDataTypeAttribute;
import com.dradedex.liquibase.ext.appdba.type.dto.DropDataTypeAttribute;

import java.util.StringJoiner;

import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGenerator;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;

/**
 * Emits one PostgreSQL ALTER TYPE statement that adds, alters and drops attributes of a composite type.
 */
public class AlterCompositeTypeAttributesGenerator extends AbstractSqlGenerator<AlterCompositeTypeAttributesStatement> {

    @Override
    public boolean supports(AlterCompositeTypeAttributesStatement statement, Database database) {
        // PostgreSQL only. Other databases get no SQL from this generator.
        return database instanceof PostgresDatabase;
    }

    @Override
    public int getPriority() {
        // Database priority ranks this generator above default ones for the same statement.
        return SqlGenerator.PRIORITY_DATABASE;
    }

    @Override
    public ValidationErrors validate(AlterCompositeTypeAttributesStatement statement, Database database, SqlGeneratorChain<AlterCompositeTypeAttributesStatement> sqlGeneratorChain) {
        ValidationErrors validationErrors = new ValidationErrors();
        // Only the type name is required. Each attribute list may be null and then adds no action.
        validationErrors.checkRequiredField("typeName", statement.getName());
        return validationErrors;
    }

    @Override
    public Sql[] generateSql(AlterCompositeTypeAttributesStatement statement, Database database, SqlGeneratorChain<AlterCompositeTypeAttributesStatement> sqlGeneratorChain) {
        // All actions go into one ALTER TYPE, comma separated: adds first, then alters, then drops. Each
        // action ends with its own CASCADE or RESTRICT when one is given.
        StringJoiner actions = new StringJoiner(", ");
        if (statement.getAddAttributes() != null) {
            for (AddDataTypeAttribute attribute : statement.getAddAttributes()) {
                // The type text is appended as given, without escaping. For example, type text,
                // collation C and CASCADE give ADD ATTRIBUTE <name> text COLLATE "C" CASCADE.
                actions.add("ADD ATTRIBUTE " + database.escapeObjectName(attribute.getName(), DataTypeAttribute.class) + " " + attribute.getType()
                        + CompositeTypeSql.collate(attribute.getCollation()) + CompositeTypeSql.behaviour(attribute.getOnCreate()));
            }
        }
        if (statement.getAlterAttributes() != null) {
            for (AlterDataTypeAttribute attribute : statement.getAlterAttributes()) {
                // Alters take their trailing behaviour from onUpdate, and the new type is written
                // as given after SET DATA TYPE.
                actions.add("ALTER ATTRIBUTE " + database.escapeObjectName(attribute.getName(), DataTypeAttribute.class) + " SET DATA TYPE " + attribute.getNewType()
                        + CompositeTypeSql.collate(attribute.getCollation()) + CompositeTypeSql.behaviour(attribute.getOnUpdate()));
            }
        }
        if (statement.getDropAttributes() != null) {
            for (DropDataTypeAttribute attribute : statement.getDropAttributes()) {
                // IF EXISTS goes before the attribute name, and the trailing behaviour comes from
                // onDelete.
                actions.add("DROP ATTRIBUTE " + (attribute.isIfExists() ? "IF EXISTS " : "")
                        + database.escapeObjectName(attribute.getName(), DataTypeAttribute.class) + CompositeTypeSql.behaviour(attribute.getOnDelete()));
            }
        }
        // The actions follow the type name after one space. For example, one add and one drop give
        // ALTER TYPE <type> ADD ATTRIBUTE ..., DROP ATTRIBUTE ...
        String sql = "ALTER TYPE "
                + database.escapeObjectName(statement.getCatalogName(), statement.getSchemaName(), statement.getName(), CompositeType.class)
                + " " + actions;
        return new Sql[]{new UnparsedSql(sql)};
    }
}
