/*
 * Runs a parameterized rule over changesets and a snapshot diff, using a configured instance taken
 * from the facts. evaluate returns early when both inputs are missing. It refuses to run unless
 * the instance supplies enough parameter values. Only then does it pass each changeset and each
 * non-Liquibase missing object to the subclass hooks, together with that instance. Hooks can call
 * generateSqlFromChange to see the SQL a change produces, cached for the life of the rule object.
 */
package com.dradedex.liquibase.ext.rules.core;

import com.dradedex.liquibase.ext.checks.config.cli.RuleParameter;
import com.dradedex.liquibase.ext.checks.config.model.DynamicRule;
import com.dradedex.liquibase.ext.command.checks.LazyDatabaseSnapshot;
import com.dradedex.liquibase.ext.rules.api.Facts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.diff.DiffResult;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.InvalidExampleException;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;
import liquibase.structure.DatabaseObject;

public abstract class AbstractLiquibaseDynamicRule extends AbstractLiquibaseRule {

	/**
	 * Maps a change's checksum to its generated SQL; entries are never removed, and the key does
	 * not include the database.
	 */
	private Map<String, String> generatedSqlCache = new HashMap<String, String>();

	public boolean internalRollbackEvaluate(ChangeSet changeSet, List<Change> changes, Database database,
			DynamicRule configurableRule) {
		return false;
	}

	/**
	 * The default forwards to the two-argument hook and drops the database, so subclasses that
	 * need it override this overload instead.
	 */
	public boolean internalEvaluate(ChangeSet changeSet, Database database, DynamicRule configurableRule) {
		return internalEvaluate(changeSet, configurableRule);
	}

	/**
	 * Concatenates every SQL line generated for every statement of the change, each followed by a
	 * newline; two statements yielding A and B give A, newline, B, newline.
	 */
	public String generateSqlFromChange(Change change, Database database) {
		String key = generateKey(change);
		if (generatedSqlCache.containsKey(key)) {
			return generatedSqlCache.get(key);
		}
		StringBuilder sql = new StringBuilder();
		for (SqlStatement stmt : change.generateStatements(database)) {
			for (Sql statement : SqlGeneratorFactory.getInstance().generateSql(stmt, database)) {
				sql.append(statement.toSql());
				sql.append("\n");
			}
		}
		// Stored even when empty, so later calls with an equal checksum skip generation.
		generatedSqlCache.put(key, sql.toString());
		return sql.toString();
	}

	private String generateKey(Change change) {
		return change.generateCheckSum().toString();
	}

	/**
	 * Fails and warns when the instance supplies no values, or fewer values than the rule has
	 * parameters without a shouldPrompt setting; with two such parameters, one value fails and two
	 * pass.
	 */
	private boolean validateParameters(DynamicRule parameterizedRule) {
		List<RuleParameter> parameters = parameterizedRule.getParameters();
		if (parameters != null && !parameters.isEmpty()) {
			// number of this rule's parameters that are not prompted for
			long missingValueParameterCount = getParameters().stream().filter(parameter-> {
				if (parameter.getShouldPrompt() == null) {
					return true;
				}
				return false;
			}).count();
			if (parameters.size() < missingValueParameterCount) {
				String message=String.format("Rule instance %s has some missing value parameters.  No check performed.%nRun checks customize to supply values for the missing parameters.", parameterizedRule.getName());
				Scope.getCurrentScope().getLog(getClass()).warning(message);
				return false;
			} else {
				return true;
			}
		}
		// Reached when the configured parameter list is null or empty.
		String message=String.format("Rule instance %s has no value parameters.  No check performed",  parameterizedRule.getName());
		Scope.getCurrentScope().getLog(getClass()).warning(message);
		return false;
	}

	@Override
	public final boolean evaluate(Facts facts) {
		LazyDatabaseSnapshot snapshot;
		List<ChangeSet> changeSetList;
		boolean tempResult;
		boolean result;

		changeSetList = getChangeSetFromFacts(facts);
		snapshot = getSnapshotFromFacts(facts);
		Database database = getDatabaseFromFacts(facts);

		if (changeSetList == null && snapshot == null) {
			// With nothing to check, the outcome is whatever recording a success against a null
			// changeset returns.
			result = putResultSuccessful((ChangeSet) null, false, null);
			return result;
		}

		// Check that the rule instance has its parameter values. If they are
		// missing then the customize command wasn't fully executed.
		DynamicRule configurableRule = (DynamicRule) getAbstractConfigurableRuleFromFacts(facts);
		boolean parametersValidated = validateParameters(configurableRule);
		// A failed parameter check stops all changeset and snapshot checks, and the unsuccessful
		// result is tied to the instance.
		if (!parametersValidated) {
			result = putResultUnsuccessful((ChangeSet) null, "Validation failed on the parameters for this rule.",
					configurableRule);
			return result;
		}
		result = false;
		if (changeSetList != null) {
			for (ChangeSet changeSet : changeSetList) {
				if (shouldBeEvaluated(changeSet)) {
					tempResult = internalEvaluate(changeSet, database, configurableRule);

					// Logical OR of the hook outcomes, as in the snapshot loop below.
					if (!result) {
						result = tempResult;
					}
					Boolean shouldCheckRollback = getShouldCheckRollbackFromFacts(facts);
					// Rollback checks run only when the facts hold TRUE, and their return does not
					// affect the result.
					if (Boolean.TRUE.equals(shouldCheckRollback)) {
						internalRollbackEvaluate(changeSet, changeSet.getRollback().getChanges(), database,
								configurableRule);

					}
				}
			}
		}

		if (snapshot != null) {
			DiffResult diffResult;
			try {
				diffResult = snapshot.createDiffResult();
				// Liquibase-object filtering uses the snapshot's own database rather than the one
				// taken from the facts.
				Database databaseFromSnapshot = snapshot.getDatabase();
				for (DatabaseObject databaseObject : diffResult.getMissingObjects()) {
					if (!databaseFromSnapshot.isLiquibaseObject(databaseObject)) {
						if (shouldBeEvaluated(databaseObject)) {
							tempResult = internalEvaluate(databaseObject, configurableRule);
							if (!result) {
								result = tempResult;
							}
						}
					}
				}
			} catch (DatabaseException | InvalidExampleException | CommandExecutionException e) {
				// On a failed diff this logs, records one unsuccessful result against a null
				// object, and keeps earlier changeset outcomes.
				Scope.getCurrentScope().getLog(getClass()).severe(
						"Failed to generate diff from database snapshot, and thus failed to run the database checks.",
						e);
				putResultUnsuccessful((DatabaseObject) null, "Failed to generate diff from database snapshot",
						configurableRule);
			}

		}

		return result;
	}

	// Users write this code
	public abstract boolean internalEvaluate(ChangeSet changeSet, DynamicRule configurableRule);

	/**
	 * Object hooks receive the configured instance but no database.
	 */
	public abstract boolean internalEvaluate(DatabaseObject dbObject, DynamicRule configurableRule);
}
