/*
 * Supplies ProChangeSet and ProModifyChangeSets objects to the changelog machinery, at priority
 * 101 with a valid Pro license and -1 without one. The heart of it is modifyChangeSets: it runs
 * the standard handling, sets the end delimiter and strip-comments on each SQL change and rollback
 * SQL change, and then copies failOnError, preconditions, teams, releases, keywords, conditions,
 * labels and context into the changeset only where the changeset leaves them unset. When their
 * prioritized flags are true, global configuration values for end delimiter and strip comments
 * override the local values. A missing global value is then logged once per service instance,
 * tracked by two boolean fields.
 */
package com.dradedex.liquibase.ext.changeset;

import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;

import liquibase.ChecksumVersion;
import liquibase.ContextExpression;
import liquibase.Labels;
import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.change.DbmsTargetedChange;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.ModifyChangeSets;
import liquibase.changeset.StandardChangeSetService;
import liquibase.database.Database;
import liquibase.database.DatabaseList;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.license.LicenseServiceUtils;
import liquibase.parser.core.ParsedNode;
import liquibase.parser.core.ParsedNodeException;

import org.apache.commons.lang3.StringUtils;

public class ProChangeSetService extends StandardChangeSetService {

	/**
	 * Set after the first warning, so a prioritization flag with no global end delimiter is logged
	 * once per service instance rather than once per change.
	 */
	private boolean endDelimiterWarningIssued;
	private boolean stripCommentsWarningIssued;

	@Override
	public int getPriority() {
		if (LicenseServiceUtils.isProLicenseValid()) {
			return 101;
		}
		return -1;
	}

	@Override
	public ChangeSet createChangeSet(DatabaseChangeLog changeLog) {
		return new ProChangeSet(changeLog);
	}

    @Override
	public ChangeSet createChangeSet(String id, String author, boolean alwaysRun, boolean runOnChange,
									 String filePath,
									 String contextFilter, String dbmsList,
                                     DatabaseChangeLog databaseChangeLog) {
		// The shorter overload passes null runWith and spool file, runInTransaction true and
		// LEGACY quoting to the full overload.
		return createChangeSet(id, author, alwaysRun, runOnChange, filePath,
				contextFilter, dbmsList, null, null,
                true, ObjectQuotingStrategy.LEGACY, databaseChangeLog);
	}

    @Override
	public ChangeSet createChangeSet(String id, String author, boolean alwaysRun, boolean runOnChange,
			String filePath,
									 String contextFilter, String dbmsList, String runWith,
									 String runWithSpoolFile, boolean runInTransaction,
									 ObjectQuotingStrategy quotingStrategy,
									 DatabaseChangeLog databaseChangeLog) {
		// The file path is normalized before it is stored on the changeset.
		return new ProChangeSet(id, author, alwaysRun, runOnChange, DatabaseChangeLog.normalizePath(filePath), contextFilter, dbmsList,
				runWith, runWithSpoolFile,
                runInTransaction, quotingStrategy, databaseChangeLog
        );
	}

	@Override
	public ModifyChangeSets createModifyChangeSets(ParsedNode node) throws ParsedNodeException {
        return new ProModifyChangeSets(node);
    }

    @Override
    public ModifyChangeSets createModifyChangeSets(String runWith, String runWithSpool, boolean stripComments) {
        return new ProModifyChangeSets(runWith, runWithSpool, stripComments);
    }

    @Override
    public void modifyChangeSets(ChangeSet changeSet, ModifyChangeSets modifyChangeSets) {
        // A null changeset returns before the base class runs, so nothing at all is modified.
        if (changeSet == null) {
            return;
        }
        super.modifyChangeSets(changeSet, modifyChangeSets);

        // Only AbstractSQLChange instances receive delimiter and strip-comments values; every cast
        // here expects the ProModifyChangeSets that this service's createModifyChangeSets methods
        // return.
        changeSet.getChanges().stream()
                .filter(AbstractSQLChange.class::isInstance)
                .forEach(change -> setAttributeForChange((ProModifyChangeSets) modifyChangeSets, (AbstractSQLChange) change));

        changeSet.getRollback().getChanges().stream()
                .filter(AbstractSQLChange.class::isInstance)
                .forEach(change -> {
                    // Each rollback SQL change is refreshed before the attributes are applied, so
                    // the delimiter and strip-comments choices are made on the refreshed change.
                    RollbackReferenceChangeCopier.refreshFromOriginal(change);
                    setAttributeForChange((ProModifyChangeSets) modifyChangeSets, (AbstractSQLChange) change);
                });

        // These defaults fill only null values, so a changeset's own setting, even an explicit
        // false, is kept.
        if (changeSet.getFailOnError() == null) {
            changeSet.setFailOnError(((ProModifyChangeSets) modifyChangeSets).getFailOnError());
        }

        if (changeSet.getPreconditions() == null) {
            changeSet.setPreconditions(((ProModifyChangeSets) modifyChangeSets).getPreconditions());
        }
        ProModifyChangeSets proModify = (ProModifyChangeSets) modifyChangeSets;
        if (changeSet instanceof ProChangeSet) {
            ProChangeSet proChangeSet = (ProChangeSet) changeSet;
            if (proChangeSet.getTeams() == null) {
                proChangeSet.setTeams(proModify.getTeams());
            }
            if (proChangeSet.getReleases() == null) {
                proChangeSet.setReleases(proModify.getReleases());
            }
            if (proChangeSet.getKeywords() == null) {
                proChangeSet.setKeywords(proModify.getKeywords());
            }
            if (proChangeSet.getConditions() == null) {
                proChangeSet.setConditions(proModify.getConditions());
            }
        }
        String labelsVal = StringUtils.trimToNull(proModify.getLabels());
        // Labels are applied only when the changeset has none and the modify value is non-blank
        // after trimming; a value of "  " trims to null and is ignored.
        if ((changeSet.getLabels() == null || changeSet.getLabels().isEmpty()) && labelsVal != null) {
            changeSet.setLabels(new Labels(labelsVal));
        }
        String contextVal = StringUtils.trimToNull(proModify.getContext());
        if ((changeSet.getContextFilter() == null || changeSet.getContextFilter().isEmpty()) && contextVal != null) {
            changeSet.setContextFilter(new ContextExpression(contextVal));
        }
    }

    private void setAttributeForChange(ProModifyChangeSets modifyChangeSets, AbstractSQLChange change) {
        setEndDelimiterForChange(modifyChangeSets, change);
        setStripCommentsForChange(modifyChangeSets, change);
    }

    private void setEndDelimiterForChange(ProModifyChangeSets modifyChangeSets, AbstractSQLChange change) {
        // Precedence is the prioritized global delimiter, then the change's own, then the
        // modifyChangeSets value. Example: change ";" with prioritization on and global "GO"
        // yields "GO"; with prioritization off, a null change delimiter and a modify value "/", it
        // yields "/".
        String endDelimiter = handleGlobalEndDelimiter(change.getEndDelimiter());
        if (endDelimiter == null) {
            endDelimiter = determineEndDelimiter(modifyChangeSets, change);
        }
        change.setEndDelimiter(endDelimiter);
    }

    private void setStripCommentsForChange(ProModifyChangeSets modifyChangeSets, AbstractSQLChange change) {
        // A change still on its default strip-comments passes null, so only a prioritized global
        // value can claim it here. The default flag is handed back to setStripComments so the
        // change still records that it used the default.
        boolean usedDefaultValue = change.isStripCommentsUsedDefaultValue();
        Boolean stripComments = handleGlobalStripComments(usedDefaultValue ? null : change.isStripComments());
        if (stripComments == null) {
            stripComments = determineStripComments(modifyChangeSets, change);
        }
        change.setStripComments(stripComments, usedDefaultValue);
    }

    @Override
    public String getEndDelimiter(ChangeSet changeSet) {
        // A ProChangeSet answers with its own delimiter, and any other changeset falls back to the
        // current global configuration value, which may be null.
        if (changeSet instanceof ProChangeSet) {
            ProChangeSet proChangeSet = (ProChangeSet) changeSet;

            return proChangeSet.getEndDelimiter();
        }

        return LiquibaseProConfiguration.GLOBAL_END_DELIMITER.getCurrentValue();
    }

    @Override
    public String getOverrideDelimiter(String endDelimiter) {
        return handleGlobalEndDelimiter(endDelimiter);
    }

    @Override
    public Boolean getOverrideStripComments(boolean stripComments) {
        return handleGlobalStripComments(stripComments);
    }

    @Override
    public Boolean getStripComments(ChangeSet changeSet) {
        // There are three sources: the global configuration value when there is no changeset, the
        // ProChangeSet's own value, and otherwise ProChangeSet's static resolution.
        if (changeSet == null) {
            return LiquibaseProConfiguration.GLOBAL_STRIP_COMMENTS.getCurrentValue();
        } else if (changeSet instanceof ProChangeSet) {
            ProChangeSet proChangeSet = (ProChangeSet) changeSet;
            return proChangeSet.isStripComments();
        } else {
            return ProChangeSet.resolveStripComments();
        }
    }

    // 4.33's ChangeSetService has no checksum or rollback-reference hooks: nothing there calls
    // this method or createRollbackReferenceChange below.
    public boolean shouldIncludeChangeInCheckSum(Change change, ChecksumVersion version, Database scopeDatabase) {
        // With no database in scope every change counts toward the checksum, since the
        // database-specific filtering below has nothing to filter on.
        if (scopeDatabase == null) {
            return true;
        }
        // A change that is not DbmsTargetedChange always counts. A targeted change counts only
        // when its dbms definition matches the database in scope, and passing true makes an empty
        // definition count as a match.
        return !(change instanceof DbmsTargetedChange) || DatabaseList.definitionMatches(((DbmsTargetedChange) change).getDbms(), scopeDatabase, true);
    }

    public Change createRollbackReferenceChange(Change referencedChange) {
        // Builds the copy through the same copier that refreshes rollback changes in
        // modifyChangeSets.
        return RollbackReferenceChangeCopier.copy(referencedChange);
    }

    private String handleGlobalEndDelimiter(String endDelimiter) {
        // Boolean.TRUE.equals treats an unset flag the same as false, leaving the local delimiter
        // untouched.
        if (Boolean.TRUE.equals(LiquibaseProConfiguration.GLOBAL_END_DELIMITER_PRIORITIZED.getCurrentValue())) {
            String globalEndDelimiter = LiquibaseProConfiguration.GLOBAL_END_DELIMITER.getCurrentValue();
            if (globalEndDelimiter == null && !endDelimiterWarningIssued) {
                Scope.getCurrentScope().getLog(getClass()).warning
                        ("The '--pro-global-end-delimiter-prioritization' property is set to use the global end delimiter to override local end delimiter setting, but no global end delimiter is set. No prioritization action occurred.");
                endDelimiterWarningIssued = true;
            }
            // With no global value, the local delimiter is returned unchanged, including null,
            // which then lets determineEndDelimiter fall through to the modifyChangeSets value.
            if (globalEndDelimiter != null) {
                endDelimiter = globalEndDelimiter;
            }
        }
        return endDelimiter;
    }

    private Boolean handleGlobalStripComments(Boolean stripComments) {
        // This mirrors handleGlobalEndDelimiter. A null result means no override applied, and
        // setStripCommentsForChange then falls back to determineStripComments.
        if (Boolean.TRUE.equals(LiquibaseProConfiguration.GLOBAL_STRIP_COMMENTS_PRIORITIZED.getCurrentValue())) {
            Boolean globalStripComments = LiquibaseProConfiguration.GLOBAL_STRIP_COMMENTS.getCurrentValue();
            if (globalStripComments == null && !stripCommentsWarningIssued) {
                Scope.getCurrentScope().getLog(getClass()).warning
                        ("The '--strip-comments-prioritized' property is set to use the global strip-comments value to override the changeset-level setting, but no global strip-comments value is set. No prioritization action occurred.");
                stripCommentsWarningIssued = true;
            }
            if (globalStripComments != null) {
                stripComments = globalStripComments;
            }
        }
        return stripComments;
    }

    /**
     * Without an explicit delimiter on the change, the modifyChangeSets value applies, which may
     * also be null.
     */
    private static String determineEndDelimiter(ProModifyChangeSets modifyChangeSets, AbstractSQLChange change) {
        String endDelimiter = change.getEndDelimiter();
        if (endDelimiter == null) {
            endDelimiter = modifyChangeSets.getEndDelimiter();
        }

        return endDelimiter;
    }
    
	private static Boolean determineStripComments(ProModifyChangeSets modifyChangeSets, AbstractSQLChange abstractSQLChange) {
	    // The modifyChangeSets value replaces only a default strip-comments value. Example: a
	    // change on its default with a modify value of true yields true, while a change explicitly
	    // set to false stays false.
	    if (abstractSQLChange.isStripCommentsUsedDefaultValue() && modifyChangeSets.isStripComments() != null) {
	        return modifyChangeSets.isStripComments();
	    }
	    return abstractSQLChange.isStripComments();
	}
}
