package com.dradedex.liquibase.ext.statement.view;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One column of a view renamed from oldColumnName to newColumnName.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class RenameViewColumnStatement extends AbstractSqlStatement {
    private String catalogName;
    private String schemaName;
    /**
     * The all-args constructor takes catalog, schema, view, old column and new column, in this
     * order.
     */
    private String viewName;
    private String oldColumnName;
    private String newColumnName;
}
