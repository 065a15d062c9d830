package com.dradedex.liquibase.ext.statement.compositetype;

import com.dradedex.liquibase.ext.appdba.type.dto.AddDataTypeAttribute;

import java.util.List;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Describes a composite type to create, with one AddDataTypeAttribute per attribute. Lombok generates the
 * accessors and both constructors.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class CreateCompositeTypeStatement extends AbstractSqlStatement {
    private String catalogName;
    private String schemaName;
    private String name;
    /**
     * List of objects that represent a column of a type
     */
    private List<AddDataTypeAttribute> typeAttributes;

}
