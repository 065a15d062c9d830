package com.dradedex.liquibase.ext.statement.compositetype;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A composite type whose owner changes to newOwner. Lombok generates the accessors and both constructors, in field order.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ChangeCompositeTypeOwnerStatement extends AbstractSqlStatement {
    /**
     * The all-args constructor takes catalogName, schemaName, typeName and newOwner, in this
     * order.
     */
    private String catalogName;
    private String schemaName;
    private String typeName;
    private String newOwner;
}
