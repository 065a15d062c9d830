package com.dradedex.liquibase.ext.statement.compositetype;

import com.dradedex.liquibase.ext.appdba.type.dto.AddTypeAttribute;
import com.dradedex.liquibase.ext.appdba.type.dto.AlterTypeAttribute;
import com.dradedex.liquibase.ext.appdba.type.dto.DropTypeAttribute;

import java.util.List;

import liquibase.statement.AbstractSqlStatement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Holds one composite type's name and the attribute changes to apply to it: attributes to add, to
 * alter and to drop. Lombok generates the accessors and both constructors, in field order.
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
    private List<AddTypeAttribute> addAttributes;

    private List<AlterTypeAttribute> alterAttributes;

    private List<DropTypeAttribute> dropAttributes;

}
