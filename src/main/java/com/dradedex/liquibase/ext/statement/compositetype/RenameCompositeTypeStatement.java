package com.dradedex.liquibase.ext.statement.compositetype;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A composite type renamed from oldTypeName to newTypeName. Lombok generates the accessors and both constructors, in field order.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class RenameCompositeTypeStatement extends AbstractSqlStatement {
    private String catalogName;
    private String schemaName;
    /**
     * The generator requires both names. The new name is written without a schema.
     */
    private String oldTypeName;
    private String newTypeName;
}
