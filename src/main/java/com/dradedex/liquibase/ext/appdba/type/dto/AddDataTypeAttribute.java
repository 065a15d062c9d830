/*
 * Holds one data-type attribute to add; Lombok generates its accessors and Liquibase serializes it
 * through the two overrides below.
 */
package com.dradedex.liquibase.ext.appdba.type.dto;

import liquibase.serializer.AbstractLiquibaseSerializable;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class AddDataTypeAttribute extends AbstractLiquibaseSerializable {

  private String name;
  private String type;
  private String collation;
  private String onCreate;

  @Override
  public String getSerializedObjectName() {
    // Element name under which Liquibase writes and parses this object.
    return "addAttribute";
  }

  @Override
  public String getSerializedObjectNamespace() {
    return "http://www.liquibase.org/xml/ns/pro";
  }
}
