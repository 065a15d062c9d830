package com.dradedex.liquibase.ext.statement.compositetype;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One attribute of a composite type renamed; onUpdate is the trailing behaviour (CASCADE or RESTRICT). Lombok generates the accessors and both constructors, in field order.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class RenameCompositeTypeAttributeStatement extends AbstractSqlStatement {
    private String catalogName;
    private String schemaName;
    private String typeName;
    private String oldAttributeName;
    private String newAttributeName;
    /**
     * A null onUpdate adds nothing, and any other text is appended as given.
     */
    private String onUpdate;
}
