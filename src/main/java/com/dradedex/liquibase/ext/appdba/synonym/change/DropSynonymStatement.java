package com.dradedex.liquibase.ext.appdba.synonym.change;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A synonym to drop: its name and schema, whether it is private, and the type of the object it stands for.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class DropSynonymStatement extends AbstractSqlStatement {
    private String synonymCatalogName;
    private String synonymSchemaName;
    private String synonymName;
    private Boolean isPrivate;
    private String objectType;

    /**
     * As on the create statement, the flag is read through isPrivate() and may be null when the
     * change left it unset.
     */
    public Boolean isPrivate() {
        return isPrivate;
    }
}
