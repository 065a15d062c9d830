package com.dradedex.liquibase.ext.appdba.type.dto;

import liquibase.serializer.AbstractLiquibaseSerializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One label of an enum type; serialized as the "enumValue" element with a "value" attribute.
 */
@Setter
@Getter
@NoArgsConstructor
public class EnumValue extends AbstractLiquibaseSerializable {

  private String value;

  public EnumValue(String value) {
    this.value = value;
  }

  @Override
  public String getSerializedObjectName() {
    // Nested enum labels are matched by this element name in the pro namespace, so renaming it
    // changes the changelog format.
    return "enumValue";
  }

  @Override
  public String getSerializedObjectNamespace() {
    return "http://www.liquibase.org/xml/ns/pro";
  }
}
