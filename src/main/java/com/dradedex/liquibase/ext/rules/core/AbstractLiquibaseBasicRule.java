/*
 * Runs a rule over the changesets and the database snapshot taken from the facts, handing each
 * item to subclass hooks. The final evaluate sends every changeset that passes shouldBeEvaluated
 * to internalEvaluate(ChangeSet). It then diffs the snapshot and sends each qualifying missing
 * object to internalEvaluate(DatabaseObject). The returned flag becomes true once any step yields
 * true.
 */
package com.dradedex.liquibase.ext.rules.core;

import com.dradedex.liquibase.ext.command.checks.LazyDatabaseSnapshot;
import com.dradedex.liquibase.ext.rules.api.Facts;

import java.util.List;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.diff.DiffResult;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.DatabaseException;
import liquibase.snapshot.InvalidExampleException;
import liquibase.structure.DatabaseObject;

public abstract class AbstractLiquibaseBasicRule extends AbstractLiquibaseRule {

	/**
	 * Optional hook for rollback changes; the default returns false, and evaluate discards its
	 * return anyway.
	 */
	public boolean internalRollbackEvaluate(ChangeSet changeSet, List<Change> rollbackChanges) {
		return false;
	}

	@Override
	public final boolean evaluate(Facts facts) {
		LazyDatabaseSnapshot snapshot;
		List<ChangeSet> changeSetList = getChangeSetFromFacts(facts);
		snapshot = getSnapshotFromFacts(facts);
		boolean result = false;
		boolean tempResult;
		// With neither input there is nothing to check, so this returns false and records no
		// result.
		if (changeSetList == null && snapshot == null) {
			return result;
		} else if (changeSetList != null) {
			for (ChangeSet changeSet : changeSetList) {
				if (changeSet != null && shouldBeEvaluated(changeSet)) {

					tempResult = internalEvaluate(changeSet);
					Boolean shouldCheckRollback = getShouldCheckRollbackFromFacts(facts);
					if (Boolean.TRUE.equals(shouldCheckRollback)) {
						internalRollbackEvaluate(changeSet, changeSet.getRollback().getChanges());

					}
				} else {
					// Null or skipped changesets are recorded as successful, and the recording
					// call's return becomes this step's outcome.
					tempResult = putResultSuccessful(changeSet, false, null);
				}

				// Acts as a logical OR, so outcomes false, true, false leave result true.
				if (!result) {
					result = tempResult;
				}

			}
		}

		if (snapshot != null) {
			DiffResult diffResult;
			try {
				diffResult = snapshot.createDiffResult();
				Database database = snapshot.getDatabase();
				for (DatabaseObject databaseObject : diffResult.getMissingObjects()) {
					// Objects that the database reports as Liquibase's own are never passed to the
					// rule.
					if (!database.isLiquibaseObject(databaseObject)) {
						if (shouldBeEvaluated(databaseObject)) {
							tempResult = internalEvaluate(databaseObject);
							if (!result) {
								result = tempResult;
							}
						}
					}
				}
			} catch (DatabaseException | InvalidExampleException | CommandExecutionException e) {
				// A failed diff is logged and recorded once against a null object, and any result
				// already gathered from changesets is kept.
				Scope.getCurrentScope().getLog(getClass()).severe(
						"Failed to generate diff from database lazyDatabaseSnapshot, and thus failed to run the database checks.",
						e);
				putResultUnsuccessful((DatabaseObject) null,
						"Failed to generate diff from database lazyDatabaseSnapshot");
			}

		}

		return result;
	}

	// Users write this code

	public abstract boolean internalEvaluate(ChangeSet changeSet);

	public abstract boolean internalEvaluate(DatabaseObject dbObject);

}
