package com.dradedex.liquibase.ext.appdba.synonym.change;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A synonym to create: its own name and schema, the object it stands for, whether it is private and whether
 * an existing one is replaced.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class CreateSynonymStatement extends AbstractSqlStatement {
    private String synonymCatalogName;
    private String synonymSchemaName;
    private String synonymName;
    private String objectCatalogName;
    private String objectSchemaName;
    private String objectName;
    private String objectType;
    private Boolean isPrivate;
    private Boolean replaceIfExists;

    /**
     * Exposes the flag as isPrivate(), a name Lombok does not give a Boolean field; it returns
     * null when the change left the flag unset.
     */
    public Boolean isPrivate() {
        return isPrivate;
    }
}
