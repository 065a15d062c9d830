package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.rawsql.SynthesizedRawSqlChange;

import java.util.ArrayList;
import java.util.List;

import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.util.StringUtil;

/**
 * The rollback twin of the formatted-SQL round-trip check: finds the changesets whose rollback statements the
 * formatted SQL changelog parser would split differently from the source dialect's rules.
 */
final class FormattedSqlRollbackCheck {

    private FormattedSqlRollbackCheck() {
    }

    /** The start lines of the changesets whose rollback would not read back as written. */
    static List<Integer> misreadRollbackLines(DatabaseChangeLog changeLog, String dbType) {
        List<Integer> lines = new ArrayList<>();
        for (ChangeSet changeSet : changeLog.getChangeSets()) {
            List<String> parts = rollbackStatements(changeSet, dbType);
            // Changesets with no SQL rollback statements are never reported.
            if (!parts.isEmpty() && !readsBackAsWritten(parts)) {
                lines.add(startLineOf(changeSet));
            }
        }
        return lines;
    }

    private static List<String> rollbackStatements(ChangeSet changeSet, String dbType) {
        List<String> parts = new ArrayList<>();
        for (Change change : changeSet.getRollback().getChanges()) {
            // Only SQL changes are checked: the other rollback changes have no text for the parser
            // to split.
            if (change instanceof AbstractSQLChange sqlChange && sqlChange.getSql() != null) {
                for (String statement : DecorateSqlCommandStep.splitStatements(sqlChange.getSql(), dbType)) {
                    // Parts that are blank or only ";" are dropped, since the parser yields no
                    // statement for them.
                    if (!asGenerated(statement).isEmpty()) {
                        parts.add(statement);
                    }
                }
            }
        }
        return parts;
    }

    /**
     * The parser joins the rollback lines and splits the text on ';' and GO lines: each part must come back as one
     * statement, unchanged.
     */
    private static boolean readsBackAsWritten(List<String> parts) {
        StringBuilder body = new StringBuilder();
        for (String part : parts) {
            // Parts "a;" and " b " join into "a;\nb;\n", which must split back into "a" and "b".
            body.append(asGenerated(part)).append(";\n");
        }
        // Comments are kept and the text is split into statements, with no custom end delimiter.
        String[] reread = StringUtil.processMultiLineSQL(body.toString(), false, true, null, null);
        // A different count means a statement was split in two or merged with its neighbour.
        if (reread.length != parts.size()) {
            return false;
        }
        for (int i = 0; i < parts.size(); i++) {
            if (!reread[i].equals(asGenerated(parts.get(i)))) {
                return false;
            }
        }
        return true;
    }

    private static String asGenerated(String part) {
        String trimmed = part.trim();
        // One trailing ";" is removed and the rest trimmed again: "x ;" gives "x".
        return trimmed.endsWith(";") ? trimmed.substring(0, trimmed.length() - 1).trim() : trimmed;
    }

    private static int startLineOf(ChangeSet changeSet) {
        for (Change change : changeSet.getChanges()) {
            if (change instanceof SynthesizedRawSqlChange synthesized && synthesized.getSourceTagLineNumber() != null) {
                return synthesized.getSourceTagLineNumber();
            }
        }
        return 1;
    }
}
