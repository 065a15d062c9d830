/*
 * A configured rule that adds a parent rule id and a list of parameter values to the base
 * settings. A non-null parentRuleId marks it as a copy of another rule; a null one means it stands
 * for that rule itself. The parameter getters scan the list by enum and return null when the
 * parameter is absent, and equality adds parentRuleId and parameters to the base comparison.
 */
package com.dradedex.liquibase.ext.checks.config.model;

import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.rules.api.SeverityEnum;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import liquibase.util.StringUtil;

public class DynamicRule extends AbstractConfigurableRule {
  /**
   * Null for the original rule; findParentRule then uses this rule's own id instead.
   */
  private UUID parentRuleId;
  private List<DynamicRuleParameter> parameters;

  public DynamicRule() {}

  public DynamicRule(boolean enabled, SeverityEnum severity, UUID id, String shortName, String name, String description, UUID parentRuleId, List<DynamicRuleParameter> parameters) {
    super(enabled, severity, id, shortName, name, description);
    this.parentRuleId = parentRuleId;
    this.parameters = parameters;
  }

  public UUID getParentRuleId() {
    return parentRuleId;
  }

  public void setParentRuleId(UUID parentRuleId) {
    this.parentRuleId = parentRuleId;
  }

  public List<DynamicRuleParameter> getParameters() {
    return parameters;
  }

  public void setParameters(List<DynamicRuleParameter> parameters) {
    this.parameters = parameters;
  }

  /**
   * Linear scan that returns the first parameter with the enum value, or null; the parameters list
   * must be non-null.
   */
  public DynamicRuleParameter getParameter(DynamicRuleParameterEnum param) {
    List<DynamicRuleParameter> parameters = getParameters();
    for (DynamicRuleParameter parameter : parameters) {
      if (parameter.getParameterAsEnum().equals(param)) {
        return parameter;
      }
    }
    return null;
  }

  /**
   * The stored value's toString() is matched to a constant name, so a stored "FOO" becomes
   * returnType's FOO constant; a name with no matching constant throws IllegalArgumentException.
   */
  public <E extends Enum> E getEnumParameterValue(DynamicRuleParameterEnum dynamicRuleParam, Class<E> returnType) {
    DynamicRuleParameter parameter = getParameter(dynamicRuleParam);
    if (parameter != null) {
      return (E) Enum.valueOf(returnType, parameter.getValue().toString());
    }
    return null;
  }

  /**
   * The cast is unchecked, so a value of another type fails with ClassCastException only where the
   * caller assigns the result.
   */
  public <E> E getParameterValue(DynamicRuleParameterEnum dynamicRuleParam) {
    DynamicRuleParameter match = getParameter(dynamicRuleParam);
    if (match != null) {
      return (E) match.getValue();
    }
    return null;
  }

  /**
   * Prints one "NAME = value" line per parameter joined by the line separator, or "<None>" when
   * the list is null or empty.
   */
  public String prettyPrintParameters() {
    if (parameters != null && !parameters.isEmpty()) {
      return StringUtil.join (parameters.stream()
        .map(param -> param.getParameterAsEnum().toString() + " = " + param.getValue())
        .collect(Collectors.toList()), System.lineSeparator());
    } else {
      return "<None>";
    }
  }

  public boolean isCopy() {
    if (this.getParentRuleId() != null) {
      return true;
    }
    return false;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // The base comparison covers enabled, severity and id; only then are the parent id and the
    // ordered parameter list compared.
    if (!super.equals(o)) return false;
    DynamicRule that = (DynamicRule) o;
    return Objects.equals(parentRuleId, that.parentRuleId) &&
            Objects.equals(parameters, that.parameters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), parentRuleId, parameters);
  }
}
