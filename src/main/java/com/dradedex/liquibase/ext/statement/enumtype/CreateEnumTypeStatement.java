package com.dradedex.liquibase.ext.statement.enumtype;

import java.util.List;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An enum type to create, with its labels in sort order. Lombok generates the accessors and both constructors.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class CreateEnumTypeStatement extends AbstractSqlStatement {
    private String catalogName;
    private String schemaName;
    private String name;
    /**
     * The list order is the label order of the created type.
     */
    private List<String> enumValues;
}
