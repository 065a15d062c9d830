package com.dradedex.liquibase.ext.statement.enumtype;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An enum type to drop, with optional IF EXISTS and a trailing drop behaviour. Lombok generates the accessors
 * and both constructors.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class DropEnumTypeStatement extends AbstractSqlStatement {
    private String catalogName;
    private String schemaName;
    private String name;
    /**
     * This is a boxed flag, so it can be left unset as null, apart from true and false.
     */
    private Boolean ifExists;
    private String onDelete;
}
