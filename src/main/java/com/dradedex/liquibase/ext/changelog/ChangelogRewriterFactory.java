/*
 * Gathers every ChangelogRewriter registered with the current scope's service locator once, at
 * construction, and hands out the first one whose supports check accepts a changelog path. Before
 * returning it, the factory loads it with the file, the parsed changelog, the included path and
 * the modification type.
 */
package com.dradedex.liquibase.ext.changelog;

import java.util.ArrayList;
import java.util.List;

import liquibase.Scope;
import liquibase.SingletonObject;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.exception.LiquibaseException;
import liquibase.servicelocator.ServiceLocator;

public class ChangelogRewriterFactory implements SingletonObject {
    private final List<ChangelogRewriter> rewriters = new ArrayList<>();

    private ChangelogRewriterFactory() {
        final ServiceLocator serviceLocator = Scope.getCurrentScope().getServiceLocator();
        rewriters.addAll(serviceLocator.findInstances(ChangelogRewriter.class));
    }

    public ChangelogRewriter createChangelogRewriter(String changelogFile, DatabaseChangeLog databaseChangelog, String includedPath, ChangelogRewriter.MOD_TYPE modType) throws LiquibaseException {
        for (ChangelogRewriter rewriter : rewriters) {
            if (rewriter.supports(changelogFile)) {
                // The returned instance is the one held in the list, so these setters overwrite
                // whatever an earlier caller configured on it.
                rewriter.setChangelogFile(changelogFile);
                rewriter.setDatabaseChangelog(databaseChangelog);
                rewriter.setIncludedPath(includedPath);
                rewriter.setModType(modType);
                return rewriter;
            }
        }
        // Null when no registered rewriter supports the path, so callers must check the result.
        return null;
    }
}
