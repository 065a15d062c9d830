/*
 * Holds one change to an existing data-type attribute, with Lombok accessors and Liquibase
 * serialization hooks.
 */
package com.dradedex.liquibase.ext.appdba.type.dto;

import liquibase.serializer.AbstractLiquibaseSerializable;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class AlterDataTypeAttribute extends AbstractLiquibaseSerializable {

  private String name;
  private String newType;
  private String collation;
  private String onUpdate;

  @Override
  public String getSerializedObjectName() {
    // Element name used when serializing this object, kept distinct from addAttribute and
    // dropAttribute.
    return "alterAttribute";
  }

  @Override
  public String getSerializedObjectNamespace() {
    return "http://www.liquibase.org/xml/ns/pro";
  }
}
