package com.dradedex.liquibase.ext.serializer;

import com.dradedex.liquibase.ext.config.LiquibaseChangelogConfiguration;
import com.dradedex.liquibase.ext.tools.SlashTerminator;
import com.dradedex.liquibase.ext.tools.SqlPlusContentAnalyzer;
import com.dradedex.liquibase.ext.util.SqlPrettyPrinter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.change.Change;
import liquibase.change.core.CreateProcedureChange;
import liquibase.changelog.ChangeLogChild;
import liquibase.changelog.ChangeLogInclude;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.RollbackContainer;
import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.database.TempObjectQuotingStrategy;
import liquibase.database.core.AbstractDb2Database;
import liquibase.license.LicenseServiceUtils;
import liquibase.serializer.LiquibaseSerializable;
import liquibase.serializer.core.formattedsql.FormattedSqlChangeLogSerializer;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import com.dradedex.liquibase.ext.util.ProLogUtil;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Formatted SQL serializer that adds changeset attributes and rollback output to the base format
 * and is offered only under a valid Pro license.
 */
public class ProFormattedSqlChangeLogSerializer extends FormattedSqlChangeLogSerializer {
    private static final int PRIORITY_NONE = -1;

    private static final String SPLIT_STATEMENTS_FALSE = " splitStatements:false";
    private static final String SPLIT_STATEMENTS_TRUE = " splitStatements:true";
    private static final String ROLLBACK_LINE_PREFIX = "-- rollback ";

    @Override
    public boolean getSplitStatementsValue(ChangeSet changeSet) {
        // The base value is the fallback when the changeset holds no CreateProcedureChange.
        Boolean replaceIfExists = super.getSplitStatementsValue(changeSet);

        for (Change change : changeSet.getChanges()) {
            // The last CreateProcedureChange wins, and its replaceIfExists flag is returned as the
            // splitStatements value; a null flag yields false.
            if (change instanceof CreateProcedureChange createProcedure) {
                replaceIfExists = createProcedure.getReplaceIfExists();
            }
        }

        // A null from either source counts as false.
        return BooleanUtils.isTrue(replaceIfExists);
    }

    @Override
    public int getPriority() {
        // Without a valid Pro license, -1 ranks this serializer below the base one, so the base
        // serializer is used.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return PRIORITY_NONE;
        }

        // 101 outranks the base serializer whenever the license is valid.
        return 101;
    }

    // The host's serializer has no such hook: a single statement keeps its splitStatements:false token.
    protected StringBuilder handleSplitStatementsSetting(StringBuilder builder, Database database) {
        if (database instanceof AbstractDb2Database) {
            // DB2 output carries no splitStatements:false token
            return new StringBuilder(builder.toString().replace(SPLIT_STATEMENTS_FALSE, ""));
        } else {
            return builder;
        }
    }

    /**
     * Serializes includes as a {@code -- include} line and changesets with
     * their quoting strategy, then replaces the internal {@code /$}
     * delimiter line with a plain {@code /}.
     */
    @Override
    public String serialize(LiquibaseSerializable object, boolean pretty) {
        // An include is written as a single line and never reaches the sentinel replacement below.
        if (object instanceof ChangeLogInclude changeLogInclude) {
            return "-- include file:" + changeLogInclude.getFile()
                + " relativeToChangelogFile:" + changeLogInclude.getRelativeToChangelogFile()
                + " errorIfMissing:" + changeLogInclude.getErrorIfMissing()
                + System.lineSeparator();
        }
        String serialized;
        if (object instanceof ChangeSet changeSet) {
            serialized = serializeWithQuotingStrategy(changeSet, pretty);
        } else {
            serialized = super.serialize(object, pretty);
        }
        // This runs on every non-include result, so changesets from the base serializer also lose
        // the /$ line.
        return stripPlsqlRunnerSentinel(serialized);
    }

    /**
     * Serializes a changeset honoring its {@code objectQuotingStrategy}.
     * A missing or {@code LEGACY} strategy, or no resolvable database,
     * serializes directly; otherwise the strategy is set temporarily on the
     * serialization database and reverted in {@code try-with-resources}.
     */
    private String serializeWithQuotingStrategy(ChangeSet changeSet, boolean pretty) {
        ObjectQuotingStrategy quoting = changeSet.getObjectQuotingStrategy();
        // LEGACY and null skip the database lookup and the temporary strategy entirely.
        if (quoting == null || quoting == ObjectQuotingStrategy.LEGACY) {
            return serializeForwardAndRollback(changeSet, pretty);
        }
        Database database = serializationDatabase(changeSet);
        if (database == null) {
            return serializeForwardAndRollback(changeSet, pretty);
        }
        // The try-with-resources restores the previous quoting strategy even when serialization
        // throws.
        try (TempObjectQuotingStrategy ignored = database.temporarilySetObjectQuotingStrategy(quoting)) {
            return serializeForwardAndRollback(changeSet, pretty);
        }
    }

    /**
     * Renders the forward SQL for {@code changeSet} and appends a
     * rollback block when one is declared.
     *
     * <p>The forward body is rendered via
     * {@link #serializeWithPrettyPrint(ChangeSet)} when pretty-printing is
     * enabled, otherwise delegated to
     * {@link FormattedSqlChangeLogSerializer#serialize(LiquibaseSerializable, boolean)}.
     * Rollback is appended by {@link #appendRollback(String, ChangeSet)}.</p>
     */
    private String serializeForwardAndRollback(ChangeSet changeSet, boolean pretty) {
        String forward = isPrettyPrintEnabled()
            ? serializeWithPrettyPrint(changeSet)
            : super.serialize(changeSet, pretty);
        return appendRollback(forward, changeSet);
    }

    private Database serializationDatabase(ChangeSet changeSet) {
        // A snapshot database in the scope takes precedence over the one derived from the
        // changeset.
        Database database = Scope.getCurrentScope().get("snapshotDatabase", Database.class);
        return (database != null) ? database : getTargetDatabase(changeSet);
    }

    private static boolean isPrettyPrintEnabled() {
        // An unset or null setting counts as disabled.
        return Boolean.TRUE.equals(LiquibaseChangelogConfiguration.PRETTY_PRINT_SQL.getCurrentValue());
    }

    private String serializeWithPrettyPrint(ChangeSet changeSet) {
        Database database = serializationDatabase(changeSet);
        StringBuilder builder = new StringBuilder();
        // The header is written first so the splitStatements token in it can be edited once the
        // statement count is known.
        createChangeSetInfo(changeSet, builder);
        for (Change change : changeSet.getChanges()) {
            SqlGeneratorFactory generatorFactory = SqlGeneratorFactory.getInstance();
            // The database may be null here; generation is left to the generator factory.
            Sql[] sqls = generatorFactory.generateSql(change.generateStatements(database), database);
            if (sqls != null) {
                // adjust the splitStatements token in the header before the SQL is written
                builder = applySplitStatements(builder, database, sqls.length);
                for (Sql sql : sqls) {
                    String sqlText = SqlPrettyPrinter.prettyPrint(sql.toSql());
                    // The delimiter is added only when the pretty-printed text does not already
                    // end with it, so it is never doubled.
                    builder.append(withDelimiter(sqlText, sql.getEndDelimiter()))
                        .append("\n");
                }
            }
        }
        return builder.toString();
    }

    /**
     * Adjusts the {@code splitStatements} header token for the number of
     * generated statements. A single statement is handled by
     * {@link #handleSplitStatementsSetting}; for several statements the last
     * {@code splitStatements:false} token is switched to
     * {@code splitStatements:true}, or removed on DB2.
     */
    private StringBuilder applySplitStatements(StringBuilder builder, Database database, int statementCount) {
        if (statementCount <= 1) {
            return handleSplitStatementsSetting(builder, database);
        }
        // Only the last occurrence is changed, which is the one in the header just written.
        int idx = builder.lastIndexOf(SPLIT_STATEMENTS_FALSE);
        if (idx != -1) {
            if (database instanceof AbstractDb2Database) {
                // DB2: strip the token entirely.
                builder.delete(idx, idx + SPLIT_STATEMENTS_FALSE.length());
            } else {
                builder.replace(idx, idx + SPLIT_STATEMENTS_FALSE.length(), SPLIT_STATEMENTS_TRUE);
            }
        }
        return builder;
    }

    /**
     * Replaces the internal {@code /$} delimiter line with the bare
     * {@code /} terminator. Text without {@code /$} is returned unchanged.
     */
    private static String stripPlsqlRunnerSentinel(String serialized) {
        // The contains check skips building a new string in the common case of text without the
        // sentinel.
        if (serialized == null || serialized.indexOf("/$") < 0) {
            return serialized;
        }
        // Only a /$ standing alone on its line is replaced; a /$ elsewhere, or at the very start
        // or end of the text, stays as it is.
        return serialized.replace("\n/$\n", "\n/\n");
    }

    /**
     * Appends the rollback of {@code changeSet} to {@code forwardBody}.
     *
     * <p>When the changeset carries the {@code atomicRollbackFilePath}
     * attribute a single {@code -- rollbackSqlFile path:<p>} line is emitted
     * (with {@code relativeToChangelog:true} when the
     * {@code atomicRollbackRelativeToChangelog} attribute is {@code true});
     * the file is not read. Otherwise the rollback SQL is generated for the
     * serialization database and emitted as {@code -- rollback} lines.</p>
     *
     * <p>No rollback (no container, or an empty one) or no resolvable
     * database leaves the forward body untouched.</p>
     *
     * @param forwardBody the rendered forward SQL
     * @param changeSet   the changeset being serialized
     * @return the forward body with the rollback block appended, or
     *         {@code forwardBody} unchanged
     */
    private String appendRollback(String forwardBody, ChangeSet changeSet) {
        RollbackContainer rollback = changeSet.getRollback();
        // A container with a null or empty change list is treated the same as no rollback.
        if (rollback == null || rollback.getChanges() == null || rollback.getChanges().isEmpty()) {
            return forwardBody;
        }

        // Rollback by file reference: a path containing whitespace is quoted.
        Object rollbackFile = changeSet.getAttribute("atomicRollbackFilePath");
        // A non-String attribute value is ignored and the rollback falls back to inline SQL.
        String filePath = (rollbackFile instanceof String fp) ? fp : null;
        if (filePath != null) {
            // A path containing a space, for example "my dir/rb.sql", is emitted in quotes.
            String emittedPath = filePath.chars().anyMatch(Character::isWhitespace)
                ? "\"" + filePath + "\""
                : filePath;
            Object relto = changeSet.getAttribute("atomicRollbackRelativeToChangelog");
            // Only Boolean.TRUE adds the token; the string "true" does not.
            String reltoToken = Boolean.TRUE.equals(relto) ? " relativeToChangelog:true" : "";
            // The file reference replaces any inline rollback changes, which are never rendered in
            // this case.
            return forwardBody
                + "-- rollbackSqlFile path:" + emittedPath + reltoToken + "\n";
        }

        // Inline rollback body; without a database the block is skipped.
        Database database = serializationDatabase(changeSet);
        if (database == null) {
            Scope.getCurrentScope().getLog(ProFormattedSqlChangeLogSerializer.class).fine(
                "Skipping rollback emission for changeset " + changeSet.toString(false)
                    + ": no target database resolvable from changeset file path '"
                    + changeSet.getFilePath()
                    + "' and no DIFF_SNAPSHOT_DATABASE in scope."
            );
            return forwardBody;
        }

        // The slash terminator is chosen once for the whole changeset.
        List<Sql> rollbackSqls = collectRollbackSqls(rollback, database);
        // If any statement ends with a slash, every statement in the block is slash-terminated, so
        // the terminator style stays the same throughout.
        boolean slashTerminated = rollbackSqls.stream()
            .anyMatch(sql -> SlashTerminator.isSlash(sql.getEndDelimiter()));

        StringBuilder builder = new StringBuilder(forwardBody);
        for (Sql sql : rollbackSqls) {
            // Each statement is written as its own group of prefixed lines, in generation order.
            appendRollbackLines(builder, terminated(sql, slashTerminated));
        }
        return builder.toString();
    }

    /**
     * Generates and flattens the rollback-side SQL for the given rollback
     * container against {@code database}.
     */
    private static List<Sql> collectRollbackSqls(RollbackContainer rollback, Database database) {
        List<Sql> rollbackSqls = new ArrayList<>();
        for (Change rollbackChange : rollback.getChanges()) {
            Sql[] sqls = SqlGeneratorFactory.getInstance().generateSql(
                rollbackChange.generateStatements(database), database);
            // Changes that generate no SQL add nothing to the list, which can therefore be empty.
            if (sqls != null) {
                rollbackSqls.addAll(Arrays.asList(sqls));
            }
        }
        return rollbackSqls;
    }

    /**
     * Returns the rollback statement as it will be emitted, terminated by the
     * changeset-wide switch.
     *
     * <p>When {@code slashTerminated} is {@code false} the end delimiter is
     * appended if the text does not already end with it. When {@code true}
     * the trailing whitespace is trimmed, a trailing {@code ;} is dropped
     * and the block ends in {@code \n} + {@code /}.
     *
     * <p>The {@code ;} is kept for a statement that
     * {@link SqlPlusContentAnalyzer#isPlsqlConstruct} recognizes as a PL/SQL
     * construct, since there it belongs to the body.
     *
     * @param sql             the statement to emit
     * @param slashTerminated the changeset-wide switch from
     *                        {@link #appendRollback}
     */
    private static String terminated(Sql sql, boolean slashTerminated) {
        String sqlText = sql.toSql();
        String endDelimiter = sql.getEndDelimiter();

        if (slashTerminated) {
            // A statement that already ends with a slash keeps its text, while any other statement
            // first gets its own delimiter.
            String statement = SlashTerminator.isSlash(endDelimiter)
                ? sqlText
                : withDelimiter(sqlText, endDelimiter);
            // Trailing whitespace is removed so that the semicolon check sees the real last
            // character.
            statement = statement.stripTrailing();
            boolean dropSemicolon = statement.endsWith(";")
                && !SqlPlusContentAnalyzer.isPlsqlConstruct(statement);
            // For example, "DROP TABLE t;" becomes "DROP TABLE t" followed by "\n/", while a
            // PL/SQL block keeps its semicolon before the slash.
            return (dropSemicolon ? statement.substring(0, statement.length() - 1) : statement) + "\n/";
        }
        return withDelimiter(sqlText, endDelimiter);
    }

    /**
     * Returns {@code sqlText} with {@code endDelimiter} appended, unless the
     * text already ends with it or the delimiter is {@code null}.
     */
    private static String withDelimiter(String sqlText, String endDelimiter) {
        if (endDelimiter != null && !sqlText.endsWith(endDelimiter)) {
            return sqlText + endDelimiter;
        }
        return sqlText;
    }

    /**
     * Appends {@code fullSql} to {@code builder} as {@code -- rollback}
     * lines.
     *
     * <p>Line breaks ({@code \r\n}, {@code \r}, {@code \n}) are normalized
     * and every line gets its own prefix, so no line of a multi-line
     * statement stays unprefixed. Trailing line breaks produce no extra
     * blank lines.</p>
     */
    private static void appendRollbackLines(StringBuilder builder, String fullSql) {
        String normalized = fullSql.replace("\r\n", "\n").replace("\r", "\n");
        // Trailing newlines are removed first, so that the split below produces no empty rollback
        // lines at the end.
        while (normalized.endsWith("\n")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        // A limit of -1 keeps blank lines inside the statement, and each of them gets its own
        // prefix.
        for (String line : normalized.split("\n", -1)) {
            builder.append(ROLLBACK_LINE_PREFIX).append(line).append("\n");
        }
    }

    /**
     * Appends the Pro-only changeset attributes — {@code runWith},
     * {@code runWithSpoolFile}, and the {@code runOnChange}/{@code runAlways}
     * switches — to the changeset header written by the base serializer.
     */
    @Override
    public void createChangeSetInfo(ChangeSet changeSet, StringBuilder builder) {
        // Remember where the header starts so its trailing newline can be reopened.
        int startLen = builder.length();

        super.createChangeSetInfo(changeSet, builder);

        // Without any extra attributes, the base header is left byte for byte as written.
        if (!hasProTokens(changeSet)) return;

        // The tokens must go on the same line as the header, so its trailing newline is removed
        // first.
        reopenHeaderLine(builder, startLen);
        appendProTokens(builder, changeSet);
        builder.append("\n");
    }

    private static boolean hasProTokens(ChangeSet changeSet) {
        return StringUtils.isNotBlank(changeSet.getRunWith())
                || StringUtils.isNotBlank(changeSet.getRunWithSpoolFile())
                || changeSet.shouldRunOnChange()
                || changeSet.isAlwaysRun();
    }

    private static void reopenHeaderLine(StringBuilder builder, int startLen) {
        // Only a newline written by the base serializer is removed; text already in the builder
        // before startLen is never touched.
        if (builder.length() > startLen && builder.charAt(builder.length() - 1) == '\n') {
            builder.setLength(builder.length() - 1);
        }
    }

    private static void appendProTokens(StringBuilder builder, ChangeSet changeSet) {
        // Token order is fixed: runWith, runOnChange, runAlways, runWithSpoolFile.
        appendToken(builder, "runWith", changeSet.getRunWith());
        if (changeSet.shouldRunOnChange()) {
            appendToken(builder, "runOnChange", "true");
        }
        if (changeSet.isAlwaysRun()) {
            appendToken(builder, "runAlways", "true");
        }
        appendToken(builder, "runWithSpoolFile", changeSet.getRunWithSpoolFile());
    }

    private static void appendToken(StringBuilder builder, String name, String value) {
        // Blank or null values add no token.
        if (StringUtils.isNotBlank(value)) {
            builder.append(" ").append(name).append(":").append(value);
        }
    }

    @Override
    public <T extends ChangeLogChild> void write(List<T> children, OutputStream out) throws IOException {
        String encoding = GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue();

        // A 64 KiB buffer groups the many small writes; flush pushes them out, but the stream is
        // never closed here.
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(out, 64 * 1024);

        // Each serialized child is followed by a blank line in the output encoding.
        byte[] newlineBytes = "\n".getBytes(encoding);

        final int total = children.size();
        // Progress is logged every interval entries and always after the last one. A single child
        // produces no messages.
        final int interval = ProLogUtil.getProgressInterval(total);
        if (total > 1) {
            String msg = String.format("Writing %,d formatted SQL changeset(s)", total);
            Scope.getCurrentScope().getUI().sendMessage(msg);
        }

        // The header is written unless the scope sets addFormattedSqlHeader to false.
        if (Scope.getCurrentScope().get("addFormattedSqlHeader", true)) {
            bufferedOutputStream.write("-- liquibase formatted sql\n\n".getBytes(encoding));
        }

        int written = 0;
        for (T child : children) {
            bufferedOutputStream.write(
                    serialize(child, true).getBytes(encoding)
            );

            bufferedOutputStream.write(newlineBytes);
            written++;
            if (total > 1 && (written % interval == 0 || written == total)) {
                Scope.getCurrentScope().getLog(getClass()).info(
                    String.format("Written %,d of %,d changeset(s)", written, total));
            }
        }
        bufferedOutputStream.flush();
        if (total > 1) {
            String msg = String.format("%,d formatted SQL changeset(s) written", total);
            Scope.getCurrentScope().getUI().sendMessage(msg);
        }
    }
}
