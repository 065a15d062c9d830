/*
 * Holds one data-type attribute to drop, with Lombok accessors and Liquibase serialization hooks.
 */
package com.dradedex.liquibase.ext.appdba.type.dto;

import liquibase.serializer.AbstractLiquibaseSerializable;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class DropDataTypeAttribute extends AbstractLiquibaseSerializable {

  private String name;
  /**
   * Primitive, so it is false unless set, while the String fields start as null.
   */
  private boolean ifExists;
  private String onDelete;

  @Override
  public String getSerializedObjectName() {
    return "dropAttribute";
  }

  @Override
  public String getSerializedObjectNamespace() {
    return "http://www.liquibase.org/xml/ns/pro";
  }
}
