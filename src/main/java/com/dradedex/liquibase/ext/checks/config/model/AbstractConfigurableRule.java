/*
 * Holds the shared settings of one configured check (enabled flag, severity, id, short name, name,
 * description) and links it back to the check implementation it describes. Whether a rule is
 * configurable depends only on its runtime type being DynamicRule. findParentRule and
 * getShortName(List) use that test to choose which id or short name applies.
 * fromRuleImplementation goes the other way and builds a DynamicRule or a BasicRule from an
 * implementation. Equality and hashing use only enabled, severity and id.
 */
package com.dradedex.liquibase.ext.checks.config.model;

import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.rules.api.SeverityEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public abstract class AbstractConfigurableRule {
  private boolean enabled;
  private SeverityEnum severity;
  /**
   * Matched against implementation ids in findParentRule and compared in equals, which calls
   * id.equals directly, so it must be set before rules are compared.
   */
  private UUID id;
  private String shortName;
  private String name;
  private String description;

  /**
   * Decided by subtype, not by a stored flag, so a BasicRule is never configurable.
   */
  public boolean isConfigurable() {
    return this instanceof DynamicRule;
  }

  /**
   * A copy resolves to its parent's implementation and any other rule to its own id; for example,
   * a copy whose parentRuleId is P finds the implementation with id P even though its own id
   * matches none.
   */
  public Optional<AbstractLiquibaseRule> findParentRule(List<AbstractLiquibaseRule> liquibaseRules) {
    UUID parentRuleId;
    if (isConfigurable()) {
      final DynamicRule dynamicRule = (DynamicRule) this;
      if (dynamicRule.isCopy()) {
        parentRuleId = dynamicRule.getParentRuleId();
      } else {
        parentRuleId = dynamicRule.getId();
      }
    } else {
      parentRuleId = this.getId();
    }
    // Returns an empty Optional when no implementation has the id; if several share it, the first
    // in list order wins.
    return liquibaseRules.stream()
      .filter(ruleImpl -> ruleImpl.getId().equals(parentRuleId))
      .findFirst();
  }

  /**
   * A DynamicRule answers with its own short name; any other rule ignores its shortName field and
   * takes the parent implementation's, or null when no parent is found.
   */
  public String getShortName(List<AbstractLiquibaseRule> ruleImplementations) {
    String shortNameToReturn;
    if (isConfigurable()) {
      shortNameToReturn = ((DynamicRule) this).getShortName();
    } else {
      shortNameToReturn = findParentRule(ruleImplementations).map(AbstractLiquibaseRule::getShortName).orElse(null);
    }
    return shortNameToReturn;
  }

  /**
   * Configurable implementations yield a DynamicRule whose parameters carry each parameter's
   * default value and whose parentRuleId is null, so isCopy() is false; others yield a BasicRule
   * with the same six base fields.
   */
  public static AbstractConfigurableRule fromRuleImplementation(AbstractLiquibaseRule abstractLiquibaseRule) {
    if (abstractLiquibaseRule.isConfigurable()) {
      final List<RuleParameter> ruleParameters = abstractLiquibaseRule.getParameters();
      final List<DynamicRuleParameter> dynamicRuleParameters = new ArrayList<>(ruleParameters.size());
      for (RuleParameter parameter : ruleParameters) {
        dynamicRuleParameters.add(new DynamicRuleParameter(parameter.getParameter(), parameter.getDefaultValue()));
      }
      return new DynamicRule(abstractLiquibaseRule.isEnabledByDefault(), abstractLiquibaseRule.getSeverity(), abstractLiquibaseRule.getId(), abstractLiquibaseRule.getShortName(), abstractLiquibaseRule.getName(), abstractLiquibaseRule.getDescription(), null, dynamicRuleParameters);
    } else {
      return new BasicRule(abstractLiquibaseRule.isEnabledByDefault(), abstractLiquibaseRule.getSeverity(), abstractLiquibaseRule.getId(), abstractLiquibaseRule.getShortName(), abstractLiquibaseRule.getName(), abstractLiquibaseRule.getDescription());
    }
  }

  /**
   * shortName, name and description are ignored, and the getClass check keeps a BasicRule from
   * ever equalling a DynamicRule with the same values.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    AbstractConfigurableRule that = (AbstractConfigurableRule) o;
    return enabled == that.enabled &&
         Objects.equals(severity, that.severity) &&
         id.equals(that.id);
  }

  @Override
  public int hashCode() {
    return Objects.hash(enabled, severity, id);
  }

  public boolean isEnabled() {
    return enabled;
  }

  public SeverityEnum getSeverity() {
    return severity;
  }

  public UUID getId() {
    return id;
  }

  public String getShortName() {
    return shortName;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setSeverity(SeverityEnum severity) {
    this.severity = severity;
  }

  public void setId(UUID id) {
    this.id = id;
  }

  public void setShortName(String shortName) {
    this.shortName = shortName;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public AbstractConfigurableRule(boolean enabled, SeverityEnum severity, UUID id, String shortName, String name, String description) {
    this.enabled = enabled;
    this.severity = severity;
    this.id = id;
    this.shortName = shortName;
    this.name = name;
    this.description = description;
  }

  public AbstractConfigurableRule() {
  }
}
