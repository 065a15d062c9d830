/*
 * Carries, as plain mutable data, which composite type to change and which attributes to add,
 * alter and drop on it; it builds no SQL itself, and Lombok supplies the accessors and both
 * constructors.
 */
package com.dradedex.liquibase.ext.statement.compositetype;

import com.dradedex.liquibase.ext.appdba.type.dto.AddDataTypeAttribute;
import com.dradedex.liquibase.ext.appdba.type.dto.AlterDataTypeAttribute;
import com.dradedex.liquibase.ext.appdba.type.dto.DropDataTypeAttribute;

import java.util.List;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The all-arguments constructor takes the six fields in declaration order: catalog, schema and
 * name, then the add, alter and drop lists.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@SuppressWarnings("checkstyle:visibilitymodifier")
public class AlterCompositeTypeAttributesStatement extends AbstractSqlStatement {
    private String catalogName;
    private String schemaName;
    private String name;
    private List<AddDataTypeAttribute> addAttributes;

    private List<AlterDataTypeAttribute> alterAttributes;

    private List<DropDataTypeAttribute> dropAttributes;

}
