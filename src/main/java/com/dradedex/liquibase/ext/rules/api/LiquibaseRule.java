package com.dradedex.liquibase.ext.rules.api;

import java.util.List;

/**
 * A rule that also reports a stage, a severity, supported changeset formats, tags and a Liquibase
 * version range.
 */
public interface LiquibaseRule extends Rule {

	/**
	 * Returns the stage of the rule.
	 *
	 * @return A {@link StageEnum} for the stage of the rule
	 */
	public StageEnum getStage();

	/**
	 * Returns the severity of the rule.
	 *
	 * @return A {@link SeverityEnum} for the severity of the rule
	 */
	public SeverityEnum getSeverity();
	
	/**
	 * Sets the severity of the given rule
	 *
	 * @param severity the new severity
	 */
	public void setSeverity(SeverityEnum severity);

	/**
	 * Returns the changesetFormats supported by the rule.
	 *
	 * @return A List<String> of format names that the rule applies to
	 */
	public List<String> getSupportedChangesetFormats();

	/**
	 * Returns the tags of this rule.
	 *
	 * @return A List<String> of tags associated to this rule
	 */
	public List<String> getTags();

	/**
	 * Lowest Liquibase version this rule applies to, as a version string.
	 */
	public String getMinLiquibaseVersion();

	public String getMaxLiquibaseVersion();
}
