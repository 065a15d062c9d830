/*
 * Holds the check settings of one checks file: version, created and modified dates, the configured
 * rules and the resource they belong to. fromFileAccessorDTO parses the file's YAML into maps and
 * builds a DynamicRule for each entry that has both parentRuleId and parameters keys and a
 * BasicRule for every other entry. toYaml dumps the object back out, and both directions strip
 * class identifiers from the text. The lookup methods find rules by id or short name; short names
 * go through AbstractChecksCommandStep first and fall back to DynamicRule short names.
 * unrecognizedRules and warningMessage feed only the two warning methods, and equality depends
 * only on the rule list.
 */
package com.dradedex.liquibase.ext.checks.config.model;

import com.dradedex.liquibase.ext.checks.config.CheckSettingsConfigYaml;
import com.dradedex.liquibase.ext.checks.config.DynamicRuleParameterEnum;
import com.dradedex.liquibase.ext.checks.config.FileAccessorDTO;
import com.dradedex.liquibase.ext.command.checks.AbstractChecksCommandStep;
import com.dradedex.liquibase.ext.logging.structured.StructuredLogFormatter;
import com.dradedex.liquibase.ext.rules.api.SeverityEnum;
import com.dradedex.liquibase.ext.rules.core.AbstractLiquibaseRule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.exception.CommandExecutionException;
import liquibase.resource.Resource;
import liquibase.util.StringUtil;

public class CheckSettingsConfig {
    private String version;
    private Date fileModified;
    private Date fileCreated;
    private List<AbstractConfigurableRule> rules;
    /**
     * Starts empty, but setUnrecognizedRules can store null, which is why
     * getUnrecognizedRulesWarningMessage checks for null as well as empty.
     */
    private List<AbstractConfigurableRule> unrecognizedRules = new ArrayList<>();
    private String warningMessage;
    private Resource resource;

  public CheckSettingsConfig(List<AbstractConfigurableRule> rules, Resource resource) {
    this.rules = rules;
    this.resource = resource;
  }

  /**
   * Linear scan that returns the first rule with the id, or null when none matches.
   */
  public AbstractConfigurableRule getRuleById(UUID id) {
    for (AbstractConfigurableRule rule : rules) {
      if (rule.getId().equals(id)) {
        return rule;
      }
    }
    return null;
  }

  /**
   *
   * @param id The ID of the original rule
   * @return All rules in the config that map to the given ID
   */
  public List<AbstractConfigurableRule> getExecutableRulesByRuleId(UUID id) {
    // Collects the rule whose own id matches, which is the original or a non-copy entry, plus
    // every copy whose parentRuleId matches, ordered by case-sensitive short name. For id X, a
    // config holding X with short name "x" and a copy "aCopy" with parent X returns [aCopy, x].
    return rules.stream()
            .filter(rule -> {
              if (rule.getId().equals(id)) {
                return true;
              }

              if (rule instanceof DynamicRule && id.equals(((DynamicRule) rule).getParentRuleId())) {
                return true;
              }

              return false;
            })
            .sorted(Comparator.comparing(rule -> ((DynamicRule) rule).getShortName()))
            .collect(Collectors.toList());
  }

  /**
   *
   * @param shortName Shortname of the rule to grab
   * @return The DynamicRule instance from the config that has the given short name
   */
  public DynamicRule getDynamicRuleByShortName(String shortName) {
    // The match ignores case and skips BasicRule entries; the first hit in list order wins, and
    // null is returned when nothing matches.
    final AbstractConfigurableRule match = rules.stream().filter((rule) -> {
      if (rule instanceof DynamicRule) {
        return ((DynamicRule) rule).getShortName().equalsIgnoreCase(shortName);
      }
      return false;
    }).findFirst().orElse(null);
    return (DynamicRule) match;
  }

  /**
   * An implementation short name is resolved to its id, and the config entry with that id is
   * returned, or null if the config lacks it. When findRuleByShortName throws
   * CommandExecutionException, the name is tried against DynamicRule short names instead, which
   * lets copies with their own short names be found.
   */
  public AbstractConfigurableRule getRuleByShortName(String shortName) {
    try {
      final AbstractLiquibaseRule ruleImpl = AbstractChecksCommandStep.findRuleByShortName(shortName);
      return rules.stream()
              .filter(rule -> {
                return rule.getId().equals(ruleImpl.getId());
              }).findFirst().orElse(null);
    } catch (CommandExecutionException e) {
      return getDynamicRuleByShortName(shortName);
    }
  }

  /**
   * Every failure ends in an exception rather than null. If the implementation is not
   * configurable, the caller's text is inserted: "cannot be customized" yields "Check 'X' cannot
   * be customized." followed by the hint line. If it is configurable but missing from the file, a
   * fixed message is used, and a CommandExecutionException from findRuleByShortName itself
   * propagates unchanged.
   */
  public DynamicRule getDynamicConfigurableRuleByShortName(String shortName, String nonConfigurableMessage) throws CommandExecutionException {
    DynamicRule rule = getDynamicRuleByShortName(shortName);
    if (rule == null) {
      final AbstractLiquibaseRule ruleImplementation = AbstractChecksCommandStep.findRuleByShortName(shortName);
      if (!ruleImplementation.isConfigurable()) {
        throw new CommandExecutionException(System.lineSeparator() +
                System.lineSeparator() +
                "Check '" + shortName + "' " + nonConfigurableMessage + "." +
                System.lineSeparator() +
                "Run 'liquibase checks show' to see a list of all available checks and customization options for checks.");
      } else {
        throw new CommandExecutionException("Check appears to be configurable, but cannot be located in the check settings configuration file.");
      }
    }
    return rule;
  }

  public String getUnrecognizedRulesWarningMessage() {
    // Stays empty when there is nothing to report, so callers can print the result without a null
    // check.
    String warningMessage = "";

    if (unrecognizedRules != null && !unrecognizedRules.isEmpty()) {
      StringBuilder sb = new StringBuilder("Unknown Checks Skipped (Upgrade Liquibase to use more official checks):");
      sb.append(System.lineSeparator());
      for (AbstractConfigurableRule unrecognizedRule : unrecognizedRules) {
        sb.append("  ");
        // With one DynamicRule "MyCheck" and one BasicRule, the output is the header line, then "
        // MyCheck", then "  " plus the BasicRule's UUID, each on its own line, followed by a blank
        // line; a BasicRule's short name is otherwise only resolved through an implementation.
        if (unrecognizedRule.isConfigurable()) {
          sb.append(((DynamicRule) unrecognizedRule).getShortName());
        } else {
          sb.append(unrecognizedRule.getId());
        }
        sb.append(System.lineSeparator());
      }
      sb.append(System.lineSeparator());
      warningMessage = sb.toString();
    }

    return warningMessage;
  }

  /**
   * Converts each implementation in list order and marks the result as version "1.1"; the dates
   * and warning message are left null.
   */
  public static CheckSettingsConfig generateDefaultConfigFromRules(List<AbstractLiquibaseRule> liquibaseRules, Resource resource) {
    final List<AbstractConfigurableRule> configurableRules = new ArrayList<>(liquibaseRules.size());
    for (AbstractLiquibaseRule ruleImpl : liquibaseRules) {
      configurableRules.add(AbstractConfigurableRule.fromRuleImplementation(ruleImpl));
    }
    final CheckSettingsConfig checkSettingsConfig = new CheckSettingsConfig(configurableRules, resource);
    checkSettingsConfig.setVersion("1.1");
    return checkSettingsConfig;
  }

  /**
   * The argument id is the one dereferenced, so it must be non-null while item ids may be null; an
   * empty Optional means no match.
   */
  public static Optional<AbstractConfigurableRule> findRuleById(List<AbstractConfigurableRule> rules, UUID id) {
    return rules.stream()
            .filter(item -> id.equals(item.getId()))
            .findFirst();
  }

  /**
   * Version, dates, resource and warnings are ignored; the rule lists are compared element by
   * element in order, using each rule's equals.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CheckSettingsConfig that = (CheckSettingsConfig) o;
    return Objects.equals(rules, that.rules);
  }

  @Override
  public int hashCode() {
    return Objects.hash(rules);
  }

  /**
   * The same text goes to the log and to the UI, with the "WARNING: " prefix added only on the UI;
   * nothing is sent when the message is null or empty.
   */
  public void outputWarningMessage() {
    if (StringUtil.isNotEmpty(warningMessage)) {
      Scope.getCurrentScope().getLog(getClass()).warning(warningMessage);
      Scope.getCurrentScope().getUI().sendMessage("WARNING: " + warningMessage);
    }
  }

  public void setWarningMessage(String warningMessage) {
    this.warningMessage = warningMessage;
  }

  /**
   * Top-level and per-rule keys are looked up case-insensitively through findKeyInMapIgnoreCase,
   * and values are cast without checks, so a value of the wrong YAML type throws
   * ClassCastException and aborts the load.
   */
  public static CheckSettingsConfig fromFileAccessorDTO(FileAccessorDTO fileAccessorDTO) {
    final CheckSettingsConfigYaml checkSettingsConfigYaml = new CheckSettingsConfigYaml();
    final Map<String, Object> configValues = (Map<String, Object>) checkSettingsConfigYaml.load(FileAccessorDTO.stripClassIdentifiers(fileAccessorDTO.contents));

    CheckSettingsConfig checkSettingsConfig = new CheckSettingsConfig();
    checkSettingsConfig.setWarningMessage(fileAccessorDTO.warningMessage);

    checkSettingsConfig.resource = fileAccessorDTO.resource;

    String rulesKey = StructuredLogFormatter.findKeyInMapIgnoreCase("rules", configValues);
    Object rulesAsObject = configValues.get(rulesKey);
    // When the file has no rules key, rules stays null on the returned config.
    if (rulesAsObject != null) {
      final List<Map<String, Object>> rulesAsMaps = (List<Map<String, Object>>) rulesAsObject;
      final List<AbstractConfigurableRule> rulesConfigs = new ArrayList<>(rulesAsMaps.size());

      for (Map<String, Object> ruleConfig : rulesAsMaps) {
        // enabled must be present, because it is unboxed into the boolean constructor parameter.
        final Boolean enabled = (Boolean) ruleConfig.get(StructuredLogFormatter.findKeyInMapIgnoreCase("enabled", ruleConfig));
        final String description = (String) ruleConfig.get(StructuredLogFormatter.findKeyInMapIgnoreCase("description", ruleConfig));
        final String id = (String) ruleConfig.get(StructuredLogFormatter.findKeyInMapIgnoreCase("id", ruleConfig));
        final String name = (String) ruleConfig.get(StructuredLogFormatter.findKeyInMapIgnoreCase("name", ruleConfig));
        final String parentRuleIdKey = StructuredLogFormatter.findKeyInMapIgnoreCase("parentRuleId", ruleConfig);
        final String parentRuleId = (String) ruleConfig.get(parentRuleIdKey);
        final Object severity = ruleConfig.get(StructuredLogFormatter.findKeyInMapIgnoreCase("severity", ruleConfig));
        String shortName = (String) ruleConfig.get(StructuredLogFormatter.findKeyInMapIgnoreCase("shortName", ruleConfig));

        final String parametersKey = StructuredLogFormatter.findKeyInMapIgnoreCase("parameters", ruleConfig);
        // A DynamicRule needs both keys. A parentRuleId key with a null value still gives a
        // DynamicRule, but one whose parentRuleId is null, so isCopy() is false and it stands for
        // the original rule.
        if (parentRuleIdKey != null && parametersKey != null) {
          final List<Map<String, Object>> ruleParameters = (List<Map<String, Object>>) ruleConfig.get(parametersKey);
          final List<DynamicRuleParameter> dynamicRuleParams = new ArrayList<>(ruleParameters.size());
          for (Map<String, Object> paramMap : ruleParameters) {
            String paramName = (String) paramMap.get(StructuredLogFormatter.findKeyInMapIgnoreCase("parameter", paramMap));
            Object value = paramMap.get(StructuredLogFormatter.findKeyInMapIgnoreCase("value", paramMap));
            try {
              // valueOf is case-sensitive and throws for unknown names. That exception is caught
              // below, so only that parameter is dropped with a warning and the rule keeps the
              // rest.
              dynamicRuleParams.add(new DynamicRuleParameter(DynamicRuleParameterEnum.valueOf(paramName), value));
            } catch (Exception e) {
              Scope.getCurrentScope().getLog(CheckSettingsConfig.class).warning("Rule parameter '" + paramName + "' not found. Skipping.");
            }
          }
          // UUID.fromString throws IllegalArgumentException for a malformed id; it is not caught
          // here, so one bad id fails the whole load.
          rulesConfigs.add(new DynamicRule(enabled, SeverityEnum.fromYamlFile(severity), UUID.fromString(id), shortName, name, description, (parentRuleId == null) ? null : UUID.fromString(parentRuleId), dynamicRuleParams));
        } else {
          rulesConfigs.add(new BasicRule(enabled, SeverityEnum.fromYamlFile(severity), UUID.fromString(id), shortName, name, description));
        }
      }

      checkSettingsConfig.setRules(rulesConfigs);
    }

    checkSettingsConfig.setVersion((String) configValues.get(StructuredLogFormatter.findKeyInMapIgnoreCase("version", configValues)));

    // A date value that cannot be cast is only logged, leaving the field null so the rest of the
    // file still loads.
    try {
      checkSettingsConfig.setFileCreated((Date) configValues.get(StructuredLogFormatter.findKeyInMapIgnoreCase("fileCreated", configValues)));
    } catch (Exception e) {
      Scope.getCurrentScope().getLog(CheckSettingsConfig.class).warning("Failed to read fileCreated key from checks file.", e);
    }

    try {
      checkSettingsConfig.setFileModified((Date) configValues.get(StructuredLogFormatter.findKeyInMapIgnoreCase("fileModified", configValues)));
    } catch (Exception e) {
      Scope.getCurrentScope().getLog(CheckSettingsConfig.class).warning("Failed to read fileModified key from checks file.", e);
    }

    return  checkSettingsConfig;
  }

  /**
   * The dumped text has class identifiers stripped, matching the stripping fromFileAccessorDTO
   * performs before it loads text.
   */
  public String toYaml() {
    final CheckSettingsConfigYaml checkSettingsConfigYaml = new CheckSettingsConfigYaml();
    String checkSettingsDataClassAsYaml = checkSettingsConfigYaml.dumpAsMap(this);
    return FileAccessorDTO.stripClassIdentifiers(checkSettingsDataClassAsYaml);
  }

  public CheckSettingsConfig() {
  }

  public String getVersion() {
    return version;
  }

  public Date getFileModified() {
    return fileModified;
  }

  public Date getFileCreated() {
    return fileCreated;
  }

  public List<AbstractConfigurableRule> getRules() {
    return rules;
  }

  public List<AbstractConfigurableRule> getUnrecognizedRules() {
    return unrecognizedRules;
  }

  public String getWarningMessage() {
    return warningMessage;
  }

  public Resource getResource() {
    return resource;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public void setFileModified(Date fileModified) {
    this.fileModified = fileModified;
  }

  public void setFileCreated(Date fileCreated) {
    this.fileCreated = fileCreated;
  }

  public void setRules(List<AbstractConfigurableRule> rules) {
    this.rules = rules;
  }

  public void setUnrecognizedRules(List<AbstractConfigurableRule> unrecognizedRules) {
    this.unrecognizedRules = unrecognizedRules;
  }

  public void setResource(Resource resource) {
    this.resource = resource;
  }
}
