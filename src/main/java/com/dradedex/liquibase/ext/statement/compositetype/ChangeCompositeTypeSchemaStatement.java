package com.dradedex.liquibase.ext.statement.compositetype;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A composite type that moves from oldSchemaName to newSchemaName. Lombok generates the accessors and both constructors, in field order.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ChangeCompositeTypeSchemaStatement extends AbstractSqlStatement {
    /**
     * typeName comes before the schema names here, so the all-args constructor takes catalog,
     * type, old schema, new schema.
     */
    private String catalogName;
    private String typeName;
    private String oldSchemaName;
    private String newSchemaName;
}
