package com.dradedex.liquibase.ext.rules.api;

import com.dradedex.liquibase.ext.rules.core.LiquibaseRuleResult;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import liquibase.changelog.ChangeSet;
import liquibase.license.pro.LicenseTier;
import liquibase.structure.DatabaseObject;

/**
 * A Rule represents a generic rule that assesses whether or not some condition
 * is satisfied.
 */
public interface Rule extends Comparable<Rule> {
	String DEFAULT_NAME = "rule";
	String DEFAULT_DESCRIPTION = "description";
	/**
	 * Integer.MAX_VALUE - 1 (2147483646), so a rule that keeps the default priority sorts next to
	 * last among rules.
	 */
	int DEFAULT_PRIORITY = 2147483646;

    /**
     * Results keyed by database object, kept apart from the changeset results in getResults.
     */
    Map<DatabaseObject, LiquibaseRuleResult> getDatabaseResults();

    /**
	 * Returns the name of this rule.
	 * 
	 * @return A String representing the name
	 */
	public default String getName() {
		return DEFAULT_NAME;
	}

	/**
	 * Returns a brief description to explain what this rule does.
	 * 
	 * @return A String representing the description. If not overridden
	 *         DEFAULT_DESCRIPTION is returned.
	 */
	public default String getDescription() {
		return DEFAULT_DESCRIPTION;
	}

	/**
	 * Returns an integer representing the priority of a given rule.
	 * 
	 * @return An int representing the priority. If not overridden the rule
	 *         priority is defaulted to 2147483646 (integer max -1).
	 */
	public default int getPriority() {
		return DEFAULT_PRIORITY;
	}

	/**
	 * Returns the id of this rule.
	 * 
	 * @return The UUID of this rule.
	 */
	public UUID getId();

	/**
	 * Set of results from rule being run.
	 * 
	 * @return The map of Changesets to the RuleResult of the the Changeset
	 *         after the execute method is run. This does not include the
	 *         results from evaluating the rollback.
	 */
	public Map<ChangeSet, LiquibaseRuleResult> getResults();

	/**
	 * Identifies which types of checks the rule applies to.
	 * 
	 * @return A List of the scope that the rule is applying to.
	 */
	public List<ScopeEnum> getScope();

	/**
	 * Evaluates the rule against the given facts.
	 * 
	 * @param facts
	 *            the data the rule is evaluated against.
	 * 
	 * @return boolean whether the rule was successful or not.
	 */
	public boolean evaluate(Facts facts);

	/**
	 * Executes the rule with the given facts.
	 */
	public void execute(Facts facts);

	/**
	 * Returns the license tier required by the rule for the given scope.
	 *
	 * @param scope the scope to check
	 */
	public LicenseTier getRequiredLicense(ScopeEnum scope);

}
