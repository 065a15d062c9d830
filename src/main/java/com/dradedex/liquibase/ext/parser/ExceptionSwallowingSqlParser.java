/*
 * Wraps the standard SQL parser so that a runtime exception from any of its three parse overloads
 * yields a result holding the unparsed SQL instead of failing. Each overload delegates to the
 * superclass and, on failure, hands the original text and any change set to handleException.
 * Warning state lives in two static fields shared by every instance. The user interface gets the
 * comment-removal message on the first failure. The log gets one warning per change set, or a
 * warning on every failure that has no change set.
 */
package com.dradedex.liquibase.ext.parser;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.util.StandardSqlParser;
import liquibase.util.StringClauses;

import lombok.Getter;
import lombok.Setter;

/**
 * A parser that wraps {@link StandardSqlParser} and handles its runtime exceptions.
 * <p>
 * When an exception is encountered, instead of interrupting further progress, it simply logs a warning and passes
 * the original SQL string through to the results.
 */
public class ExceptionSwallowingSqlParser extends StandardSqlParser {
    /**
     * Change sets already warned about in the log, matched by ChangeSet equality; it is static, so
     * entries persist across parser instances and are never removed.
     */
    private static final Set<ChangeSet> changeSetsWithLoggedWarning = new HashSet<>();
    /**
     * Flags whether the console message has been sent, shared by all instances.
     */
    private static final AtomicBoolean printedCommentRemovalWarning = new AtomicBoolean(false);
    @Getter
    @Setter
    private int priority = -1;

    @Override
    public StringClauses parse(final String sqlBlock) {
        try {
            return super.parse(sqlBlock);
        } catch (RuntimeException e) {
            return handleException(e, sqlBlock, null);
        }
    }

    @Override
    public StringClauses parse(final String sqlBlock, final boolean preserveWhitespace, final boolean preserveComments) {
        try {
            return super.parse(sqlBlock, preserveWhitespace, preserveComments);
        } catch (RuntimeException e) {
            return handleException(e, sqlBlock, null);
        }
    }

    @Override
    public StringClauses parse(final String sqlBlock, final boolean preserveWhitespace, final boolean preserveComments, final ChangeSet changeSet) {
        try {
            return super.parse(sqlBlock, preserveWhitespace, preserveComments, changeSet);
        } catch (RuntimeException e) {
            return handleException(e, sqlBlock, changeSet);
        }
    }

    private StringClauses handleException(Throwable e, String sql, ChangeSet changeSet) {
        final String logMessage;
        // Without a change set there is nothing to deduplicate by, so each such failure is logged.
        if (changeSet != null) {
            if (changeSetsWithLoggedWarning.contains(changeSet)) {
                logMessage = null;
            } else {
                logMessage = "WARNING: Liquibase was unable to remove comments from " + changeSet + "; policy checks will be run without removing comments.";
                changeSetsWithLoggedWarning.add(changeSet);
            }
        } else {
            logMessage = "WARNING: Liquibase was unable to remove comments from a changeset; policy checks will be run without removing comments.";
        }

        if (printedCommentRemovalWarning.get() == false) {
            Scope.getCurrentScope().getUI().sendMessage("WARNING: Liquibase was unable to remove comments from a changeset; policy checks will be run without removing comments.");
            printedCommentRemovalWarning.set(true);
        }

        if (logMessage != null) {
            Scope.getCurrentScope().getLog(getClass()).warning(logMessage, e);
        }

        // The whole input becomes one clause, so callers see the original text with comments
        // intact, e.g. "SELECT 1 -- x" comes back unchanged.
        final StringClauses stringClauses = new StringClauses();
        stringClauses.append(sql);
        return stringClauses;
    }
}
