package com.dradedex.liquibase.ext.changelog.visitor;

import com.dradedex.liquibase.ext.config.RoleSwitchingConfiguration;
import com.dradedex.liquibase.ext.util.RoleSwitchingUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.visitor.ChangeExecListener;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.exception.PreconditionErrorException;
import liquibase.exception.PreconditionFailedException;
import liquibase.precondition.core.PreconditionContainer;

import lombok.Generated;

public class RoleManagementChangeExecListener implements ChangeExecListener {

    // Thread-safe map to store the role in use for each changeset before changing it
    private final Map<String, String> originalRoles = new ConcurrentHashMap<>();

    @Override
    public void willRun(
            ChangeSet changeSet,
            DatabaseChangeLog databaseChangeLog,
            Database database,
            ChangeSet.RunStatus runStatus) {

        // Check if role switching is enabled
        if (!RoleSwitchingConfiguration.isRoleSwitchingEnabled()) {
            return;
        }

        String targetRole = getTargetRole(changeSet);
        if (targetRole == null) {
            // No role to set, nothing to do
            return;
        }

        if (!RoleSwitchingUtil.supportsRoleSwitching(database)) {
            Scope.getCurrentScope()
                    .getLog(this.getClass())
                    .warning(
                            "Database "
                                    + database.getShortName()
                                    + " does not support role switching. "
                                    + "Ignoring runAsRole='"
                                    + targetRole
                                    + "' for changeset "
                                    + changeSet);
            return;
        }

        String changeSetKey = getChangeSetKey(changeSet);

        // Save original role if not already saved
        if (!originalRoles.containsKey(changeSetKey)) {
            try {
                String currentRole = RoleSwitchingUtil.getCurrentRole(database);
                originalRoles.put(changeSetKey, currentRole != null ? currentRole : "");
                RoleSwitchingUtil.setRole(database, targetRole);
                Scope.getCurrentScope()
                        .getLog(this.getClass())
                        .info(
                                "Switched to role '"
                                        + targetRole
                                        + "' for changeset "
                                        + changeSet
                                        + " (original role: "
                                        + currentRole
                                        + ")");
            } catch (DatabaseException e) {
                handleRoleSwitchFailure(changeSet, targetRole, e);
            }
        } else {
            // Original role already cached for this changeset, just switch to the target role again
            try {
                RoleSwitchingUtil.setRole(database, targetRole);
                Scope.getCurrentScope()
                        .getLog(this.getClass())
                        .info(
                                "Switched to role '"
                                        + targetRole
                                        + "' for changeset "
                                        + changeSet
                                        + " (using cached original role: "
                                        + originalRoles.get(changeSetKey)
                                        + ")");
            } catch (DatabaseException e) {
                handleRoleSwitchFailure(changeSet, targetRole, e);
            }
        }
    }

    @Override
    public void changesExecuted(
            ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, ChangeSet.ExecType execType) {
        restoreOriginalRole(changeSet, database, "successful execution (before DBCL update)", false);
    }

    @Override
    public void ran(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, ChangeSet.ExecType execType) {
        originalRoles.remove(getChangeSetKey(changeSet));
    }

    @Override
    public void runFailed(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, Exception exception) {
        // Restore role even on failure
        restoreOriginalRole(changeSet, database, "failed execution", false);
    }

    @Override
    public void willRollback(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database) {
        // For rollback, reuse the same role-setting logic as willRun
        willRun(changeSet, databaseChangeLog, database, ChangeSet.RunStatus.NOT_RAN);
    }

    @Override
    public void rollbackExecuted(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database) {
        restoreOriginalRole(changeSet, database, "rollback (before DBCL delete)", false);
    }

    @Override
    public void rolledBack(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database) {
        originalRoles.remove(getChangeSetKey(changeSet));
    }

    @Override
    public void rollbackFailed(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, Exception exception) {
        restoreOriginalRole(changeSet, database, "failed rollback", true);
    }

    @Override
    public void preconditionFailed(PreconditionFailedException error, PreconditionContainer.FailOption onFail) {}

    @Override
    public void preconditionErrored(PreconditionErrorException error, PreconditionContainer.ErrorOption onError) {}

    @Override
    public void willRun(Change change, ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database) {}

    @Override
    public void ran(Change change, ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database) {}

    /** Restore the original role for a changeset after execution. */
    private void restoreOriginalRole(ChangeSet changeSet, Database database, String context, boolean removeFromCache) {
        if (!RoleSwitchingConfiguration.isRoleSwitchingEnabled()) {
            return;
        }

        String targetRole = getTargetRole(changeSet);
        if (targetRole == null) {
            return;
        }

        String changeSetKey = getChangeSetKey(changeSet);
        String originalRole = removeFromCache ? originalRoles.remove(changeSetKey) : originalRoles.get(changeSetKey);

        if (originalRole == null) {
            return;
        }

        try {
            if (originalRole.isEmpty()) {
                RoleSwitchingUtil.resetRole(database);
            } else {
                RoleSwitchingUtil.setRole(database, originalRole);
            }
            Scope.getCurrentScope()
                    .getLog(this.getClass())
                    .info("Restored role to '" + originalRole + "' after " + context + " of changeset " + changeSet);
        } catch (DatabaseException e) {
            Scope.getCurrentScope()
                    .getLog(this.getClass())
                    .warning(
                            "Failed to restore original role '"
                                    + originalRole
                                    + "' after "
                                    + context
                                    + " of changeset "
                                    + changeSet
                                    + ": "
                                    + e.getMessage(),
                            e);
        }
    }

    private String getTargetRole(ChangeSet changeSet) {
        return changeSet.getRunAsRole();
    }

    private String getChangeSetKey(ChangeSet changeSet) {
        return changeSet.getFilePath() + "::" + changeSet.getId() + "::" + changeSet.getAuthor();
    }

    private void handleRoleSwitchFailure(ChangeSet changeSet, String targetRole, DatabaseException e) {
        String message = "Failed to switch to role '" + targetRole + "' for changeset " + changeSet + ": " + e.getMessage();

        if (RoleSwitchingConfiguration.shouldHaltOnFailure()) {
            throw new RuntimeException(message, e);
        } else if ("WARN".equals(RoleSwitchingConfiguration.getOnFailureMode())) {
            Scope.getCurrentScope().getLog(this.getClass()).warning(message, e);
        }
        // Any other mode ignores the failure
    }

    @Override
    @Generated
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof RoleManagementChangeExecListener other)) {
            return false;
        }
        return other.canEqual(this);
    }

    @Generated
    protected boolean canEqual(Object other) {
        return other instanceof RoleManagementChangeExecListener;
    }

    @Override
    @Generated
    public int hashCode() {
        return 1;
    }
}
