package com.dradedex.liquibase.ext.statement.compositetype;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A composite type to drop, with optional IF EXISTS and a trailing drop behaviour (CASCADE or RESTRICT), as on
 * the enum type drop. Lombok generates the accessors and both constructors, in field order.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class DropCompositeTypeStatement extends AbstractSqlStatement {
    private String catalogName;
    private String schemaName;
    private String name;
    /**
     * This is a boxed flag, and the generator treats null as false.
     */
    private Boolean ifExists;
    /**
     * Written as given after the type name, and a null adds nothing.
     */
    private String onDelete;
}
