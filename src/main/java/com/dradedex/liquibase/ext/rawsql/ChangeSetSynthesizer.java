/*
 * Turns a stream of parsed SQL statements into Liquibase changesets and adds them to a
 * DatabaseChangeLog. Callers pass statements to accept and rollback markers to acceptMarker, then
 * call flush, which emits any open batch and any pending DML. Consecutive DML statements collect
 * in a pending list and become one changeset when a boundary arrives: DDL, a PL/SQL block, an
 * unrecognized statement, transaction control, or flush. Every other statement becomes a changeset
 * of its own. A transaction-control clause at the front of a statement is peeled off and handled
 * in one of four ways: kept as an always-run changeset, logged as redundant, refused with an
 * error, or dropped with a warning. Two optional modes are available: one groups a batch that
 * declares a T-SQL variable into a single changeset, and one splits DML so that formatted SQL
 * reads it back the same way.
 */
package com.dradedex.liquibase.ext.rawsql;

import com.dradedex.liquibase.ext.tools.SqlPlusContentAnalyzer;
import com.dradedex.liquibase.ext.util.SqlLeadingComments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.exception.ChangeLogParseException;
import liquibase.exception.LiquibaseErrors;

public class ChangeSetSynthesizer {

    private final DatabaseChangeLog changeLog;
    private final String filePath;
    private final String sourceFilePath;
    private final String commentSourcePath;
    private final DdlDmlClassifier classifier;
    private final String runWith;
    private final String author;

    /**
     * DML statements waiting to be emitted together. pendingDmlMarkers holds one list of rollback
     * SQL for each entry, at the same index, so both lists are always added to and cleared
     * together.
     */
    private final List<SourceStatement> pendingDml = new ArrayList<>();
    private final List<List<String>> pendingDmlMarkers = new ArrayList<>();
    /**
     * Next numeric changeset id. Only changesets without a repeatable object id use it, so numeric
     * ids count those changesets in the order they are emitted.
     */
    private int positionIndex = 1;
    /**
     * Number of changesets emitted so far for each repeatable object id. The count decides the
     * "~n" suffix that later repeats receive.
     */
    private final Map<String, Integer> repeatableOccurrences = new HashMap<>();
    /**
     * Receives rollback markers that arrive when no DML is pending. Null until the first changeset
     * is emitted.
     */
    private ChangeSet mostRecentChangeSet;

    private boolean checkInBlockTxnControl;
    private boolean allowInBlockTxnControl;
    private boolean allowTxnControlLoss;
    /**
     * These two lists are never cleared, so they collect every accepted loss and every redundant
     * removal over the synthesizer's whole life.
     */
    private final List<String> lastAcceptedTxnControlLosses = new ArrayList<>();
    private final List<String> lastRedundantTxnControlRemovals = new ArrayList<>();

    private boolean batchScopeGrouping;
    private boolean formattedSqlRoundTripCheck;
    /**
     * Start lines of single-statement changesets that the round-trip check still finds misread,
     * even when emitted alone.
     */
    private final List<Integer> formattedSqlMisreadLines = new ArrayList<>();
    /**
     * Upper limit on the passes in emitRoundTripSafeBatches that find a misread statement and
     * split it out. Once the limit is reached, the rest of the batch is screened one statement at
     * a time instead.
     */
    private static final int MAX_ROUND_TRIP_PASSES = 8;
    private Function<String, List<String>> rollbackMarkerSplitter;
    /**
     * Statements of the current batch index, with a parallel list holding the rollback markers of
     * each statement at the same index.
     */
    private final List<SourceStatement> batchBuffer = new ArrayList<>();
    private final List<List<RollbackMarker>> batchBufferMarkers = new ArrayList<>();
    /**
     * Batch index of the buffered statements. It starts at 0, so a first statement with a
     * different index only triggers closeBatch on an empty buffer, which does nothing.
     */
    private int currentBatchIndex;

    /**
     * Longest clause text shown in log and error messages. Longer text is cut and "..." is
     * appended.
     */
    private static final int MAX_RENDERED_CLAUSE_LENGTH = 120;

    private static final String DEFAULT_AUTHOR = "raw-sql";

    /**
     * Uses sourceFilePath as the comment source path. The shorter constructors further default
     * sourceFilePath to filePath and author to DEFAULT_AUTHOR.
     */
    public ChangeSetSynthesizer(DatabaseChangeLog changeLog, String filePath,
            DdlDmlClassifier classifier, String runWith, String author,
            String sourceFilePath) {
        this(changeLog, filePath, classifier, runWith, author, sourceFilePath, sourceFilePath);
    }

    /**
     * filePath is stored on each changeset. sourceFilePath names the file in logs and errors.
     * commentSourcePath is the file named in each changeset's line-range comment.
     */
    public ChangeSetSynthesizer(DatabaseChangeLog changeLog, String filePath,
            DdlDmlClassifier classifier, String runWith, String author, String sourceFilePath,
            String commentSourcePath) {
        this.changeLog = changeLog;
        this.filePath = filePath;
        this.classifier = classifier;
        this.runWith = runWith;
        this.author = author;
        this.sourceFilePath = sourceFilePath;
        this.commentSourcePath = commentSourcePath;
    }

    public ChangeSetSynthesizer(DatabaseChangeLog changeLog, String filePath,
            DdlDmlClassifier classifier, String runWith, String author) {
        this(changeLog, filePath, classifier, runWith, author, filePath);
    }

    public ChangeSetSynthesizer(DatabaseChangeLog changeLog, String filePath,
            DdlDmlClassifier classifier, String runWith) {
        this(changeLog, filePath, classifier, runWith, DEFAULT_AUTHOR);
    }

    /**
     * Each of these builder toggles only turns a feature on and returns this, so they can be
     * chained before the first call to accept.
     */
    public ChangeSetSynthesizer enableInBlockTxnControlCheck() {
        this.checkInBlockTxnControl = true;
        return this;
    }

    /**
     * Overrides enableInBlockTxnControlCheck: once this is set, the check returns early even if it
     * is enabled.
     */
    public ChangeSetSynthesizer allowInBlockTxnControl() {
        this.allowInBlockTxnControl = true;
        return this;
    }

    public ChangeSetSynthesizer enableBatchScopeGrouping() {
        this.batchScopeGrouping = true;
        return this;
    }

    public ChangeSetSynthesizer enableFormattedSqlRoundTripCheck() {
        this.formattedSqlRoundTripCheck = true;
        return this;
    }

    /**
     * The splitter cuts each rollback marker into separate statements. Without one, each marker is
     * kept as a single rollback change.
     */
    public ChangeSetSynthesizer splitRollbackMarkersWith(Function<String, List<String>> splitter) {
        this.rollbackMarkerSplitter = splitter;
        return this;
    }

    public ChangeSetSynthesizer allowTxnControlLoss() {
        this.allowTxnControlLoss = true;
        return this;
    }

    /**
     * Read-only views over the live lists, so they also show entries added after the view was
     * obtained.
     */
    public List<String> acceptedTxnControlLosses() {
        return Collections.unmodifiableList(lastAcceptedTxnControlLosses);
    }

    public List<Integer> formattedSqlMisreadLines() {
        return Collections.unmodifiableList(formattedSqlMisreadLines);
    }

    public List<String> redundantTxnControlRemovals() {
        return Collections.unmodifiableList(lastRedundantTxnControlRemovals);
    }

    public void accept(SourceStatement statement) throws ChangeLogParseException {
        // Removes a leading "/" execute line and a leading GO separator. Null means nothing
        // deployable remained.
        SourceStatement stripped = stripLeadingMarkers(statement);
        if (stripped == null) {
            return;
        }
        SqlLeadingComments.LeadingContent leading = SqlLeadingComments.classify(
                stripped.sql(), false, classifier.nestsBlockComments());
        if (leading == SqlLeadingComments.LeadingContent.COMMENT_ONLY) {
            logSkippedCommentOnly(stripped);
            return;
        }
        // The fragment is warned about but still emitted. Any SQL after the opener stays inside
        // the comment.
        if (leading == SqlLeadingComments.LeadingContent.UNTERMINATED_BLOCK_COMMENT) {
            warnUnterminatedBlockComment(stripped);
        }
        // Without batch grouping, each statement is dispatched at once. With it, the statement
        // waits until its batch is closed.
        if (!batchScopeGrouping) {
            runDispatchLoop(stripped);
            return;
        }
        bufferForBatch(stripped);
    }

    /**
     * A change of batch index first closes and emits the previous batch, then records the new
     * index. Each buffered statement gets an empty marker list so that acceptMarker can add to the
     * last one.
     */
    private void bufferForBatch(SourceStatement statement) throws ChangeLogParseException {
        if (statement.batchIndex() != currentBatchIndex) {
            closeBatch();
            currentBatchIndex = statement.batchIndex();
        }
        batchBuffer.add(statement);
        batchBufferMarkers.add(new ArrayList<>());
    }

    /**
     * dispatch returns the text left after a peeled transaction-control clause, and the loop
     * dispatches that text again. For example, "COMMIT; INSERT ..." handles the COMMIT, then
     * dispatches the INSERT as DML.
     */
    private void runDispatchLoop(SourceStatement statement) throws ChangeLogParseException {
        SourceStatement current = statement;
        while (current != null) {
            current = dispatch(current);
        }
    }

    /**
     * Classifies the statement and routes it. It returns a non-null remainder only for transaction
     * control; every other type returns null and ends the loop.
     */
    private SourceStatement dispatch(SourceStatement statement) throws ChangeLogParseException {
        StatementType type = classifier.classify(statement.sql());
        switch (type) {
            case DML -> {
                pendingDml.add(statement);
                pendingDmlMarkers.add(new ArrayList<>());
            }
            case DDL, UNRECOGNIZED -> emitBoundaryStatement(statement, type);
            case PLSQL_BLOCK -> {
                enforceInBlockTxnControlContract(statement);
                emitBoundaryStatement(statement, type);
            }
            case TRANSACTION_CONTROL -> {
                return handleTransactionControl(statement);
            }
            // Rollback-marker statements produce no changeset here.
            case ROLLBACK_MARKER -> {
            }
            default -> throw new IllegalStateException("Unhandled StatementType: " + type);
        }
        return null;
    }

    /**
     * Pending DML is flushed first, so statements before the clause stay in changesets emitted
     * ahead of anything this clause produces, and source order is kept.
     */
    private SourceStatement handleTransactionControl(SourceStatement statement)
            throws ChangeLogParseException {
        flushPendingDml();
        int clauseEnd = peelClause(statement.sql());

        // A non-positive end means the peeler could not find where the clause stops. The whole
        // statement is then emitted unchanged as an unrecognized changeset, so no SQL is dropped.
        if (clauseEnd <= 0) {
            warnUnboundedTransactionControl(statement);
            emitSingleStatementChangeSet(statement, StatementType.UNRECOGNIZED);
            return null;
        }

        String clause = statement.sql().substring(0, clauseEnd);
        accountForTransactionControl(statement, clause, clauseEnd, true);

        return remainderAfterClause(statement, clauseEnd);
    }

    private int peelClause(String sql) {
        return TransactionControlPeeler.peel(
                sql, classifier.statementStartKeywords(),
                classifier.nestsBlockComments());
    }

    /**
     * A clause is kept only when it sets a transaction mode, the caller allows it, and the mode
     * carries over to later changesets. Every other clause goes through the removal path, which
     * may log, warn or throw.
     */
    private void accountForTransactionControl(
            SourceStatement statement, String clause, int clauseEnd, boolean preservable)
            throws ChangeLogParseException {
        if (preservable && TransactionControlGroup.isTransactionMode(
                clause, classifier.nestsBlockComments())
                && transactionModeGovernsFollowingChangeSets()) {
            emitPreservedTransactionMode(statement, clause, clauseEnd);
            return;
        }
        reportRemovedTransactionControl(statement, clause, clauseEnd);
    }

    /**
     * True only when the dialect keeps the transaction mode across changesets and no runWith
     * executor is set.
     */
    private boolean transactionModeGovernsFollowingChangeSets() {
        return classifier.transactionModeSurvivesChangeSet() && !nativeExecutorBound();
    }

    /**
     * A null or blank runWith counts as no executor.
     */
    private boolean nativeExecutorBound() {
        return runWith != null && !runWith.isBlank();
    }

    /**
     * Picks out clauses that would have been kept if no runWith executor were set, so that
     * reportRemovedTransactionControl can raise the more specific LB-CHG-0047 error.
     */
    private boolean refusedOnlyBecauseOfExecutor(String clause) {
        return TransactionControlGroup.isTransactionMode(clause, classifier.nestsBlockComments())
                && classifier.transactionModeSurvivesChangeSet() && nativeExecutorBound();
    }

    private void emitPreservedTransactionMode(
            SourceStatement statement, String clause, int clauseEnd) {
        int clauseStart = clauseStart(clause, classifier.nestsBlockComments());
        String range = renderClauseRange(statement, clauseStart, clauseEnd);
        int start = normalizedStartLine(statement);
        SourceStatement preserved = new SourceStatement(
                clause.strip(), start, start + countNewlines(statement.sql(), clauseEnd));
        emitSingleStatementChangeSet(preserved, StatementType.UNRECOGNIZED, true);
        Scope.getCurrentScope().getLog(getClass()).info(String.format(Locale.ROOT,
                "Kept transaction-control statement %s at line(s) %s of %s as its own changeset; "
                        + "this dialect scopes the transaction mode to the connection, so it still "
                        + "applies to the changesets that follow.",
                describeClause(clause.substring(clauseStart)), range, sourceFilePath));
    }

    /**
     * Returns the offset past leading comments and whitespace. When the clause is all comment, the
     * offset reaches the end, and 0 is returned so the whole text is still shown.
     */
    private static int clauseStart(String clause, boolean nestedComments) {
        int start = SqlLeadingComments.leadingSqlOffset(clause, nestedComments);
        return start < clause.length() ? start : 0;
    }

    private static String renderClauseRange(SourceStatement statement, int clauseEnd) {
        return renderClauseRange(statement, 0, clauseEnd);
    }

    /**
     * Lines are counted from the normalized start. For example, base 20, one newline before
     * clauseStart and three before clauseEnd renders "21-23". Equal lines render as one number.
     */
    private static String renderClauseRange(
            SourceStatement statement, int clauseStart, int clauseEnd) {
        int base = normalizedStartLine(statement);
        int start = base + countNewlines(statement.sql(), clauseStart);
        int end = base + countNewlines(statement.sql(), clauseEnd);
        return start == end ? String.valueOf(start) : start + "-" + end;
    }

    /**
     * A REDUNDANT clause is only logged. Any other clause throws LB-CHG-0047 when only the
     * executor prevented keeping it, and LB-CHG-0046 otherwise, unless allowTxnControlLoss is set;
     * in that case it is recorded and warned about.
     */
    private void reportRemovedTransactionControl(
            SourceStatement statement, String clause, int clauseEnd)
            throws ChangeLogParseException {
        int clauseStart = clauseStart(clause, classifier.nestsBlockComments());
        String rendered = describeClause(clause.substring(clauseStart));
        String range = renderClauseRange(statement, clauseStart, clauseEnd);
        if (TransactionControlGroup.of(clause, classifier.nestsBlockComments())
                == TransactionControlGroup.REDUNDANT) {
            logRedundantRemoval(rendered, range);
            return;
        }
        if (!allowTxnControlLoss) {
            if (refusedOnlyBecauseOfExecutor(clause)) {
                throw new ChangeLogParseException(LiquibaseErrors.message(
                        "LB-CHG-0047", sourceFilePath, rendered, range, runWith));
            }
            throw new ChangeLogParseException(LiquibaseErrors.message(
                    "LB-CHG-0046", sourceFilePath, rendered, range));
        }
        warnAcceptedTxnControlLoss(rendered, range);
    }

    private void logRedundantRemoval(String rendered, String range) {
        lastRedundantTxnControlRemovals.add(describeRemoval(rendered, range));
        Scope.getCurrentScope().getLog(getClass()).info(String.format(Locale.ROOT,
                "Removed transaction-control statement %s at line(s) %s of %s; "
                        + "Liquibase runs each changeset in its own transaction, so the "
                        + "deployed result is unchanged.",
                rendered, range, sourceFilePath));
    }

    private void warnAcceptedTxnControlLoss(String rendered, String range) {
        lastAcceptedTxnControlLosses.add(describeRemoval(rendered, range));
        Scope.getCurrentScope().getLog(getClass()).warning(String.format(Locale.ROOT,
                "Removed transaction-control statement %s at line(s) %s of %s because "
                        + "--allow-txn-control-loss is set. The decorated changelog will NOT "
                        + "reproduce the transaction behavior this statement defines, so the "
                        + "data it produces may differ from running the original script.",
                rendered, range, sourceFilePath));
    }

    private static String describeRemoval(String rendered, String range) {
        return String.format(Locale.ROOT, "%s at line(s) %s", rendered, range);
    }

    /**
     * Collapses each run of whitespace to a single space and cuts the text at 120 characters,
     * adding "...". A 130-character clause therefore shows its first 120 characters followed by
     * "...", all in single quotes.
     */
    private static String describeClause(String clause) {
        String flattened = clause.trim().replaceAll("\\s+", " ");
        if (flattened.length() > MAX_RENDERED_CLAUSE_LENGTH) {
            flattened = flattened.substring(0, MAX_RENDERED_CLAUSE_LENGTH) + "...";
        }
        return "'" + flattened + "'";
    }

    /**
     * Flushing first keeps pending DML in a changeset emitted before this statement's own
     * changeset.
     */
    private void emitBoundaryStatement(SourceStatement statement, StatementType type)
            throws ChangeLogParseException {
        flushPendingDml();
        emitSingleStatementChangeSet(statement, type);
    }

    private void warnUnboundedTransactionControl(SourceStatement statement) {
        Scope.getCurrentScope().getLog(getClass()).warning(String.format(Locale.ROOT,
                "Could not determine where the transaction-control statement ends at %s; "
                        + "emitting it unchanged so no SQL is lost. Terminate the statement "
                        + "with a semicolon to have it removed from the changelog.",
                renderRange(statement)));
    }

    /**
     * Skips whitespace after the clause. Returns null when nothing is left, or when the token
     * scanner finds no token in what is left.
     */
    private SourceStatement remainderAfterClause(SourceStatement statement, int clauseEnd) {
        String sql = statement.sql();
        int start = clauseEnd;
        while (start < sql.length() && Character.isWhitespace(sql.charAt(start))) {
            start++;
        }
        if (start >= sql.length()) {
            return null;
        }
        String remainder = sql.substring(start);
        if (new SqlTokenScanner(remainder, classifier.nestsBlockComments()).next() == null) {
            return null;
        }
        // The remainder starts on the line reached by counting the newlines before it and keeps
        // the original end line. Its raw text is null, and markers are stripped again, which can
        // also yield null.
        return stripLeadingMarkers(new SourceStatement(
                remainder,
                statement.startLine() + countNewlines(sql, start),
                statement.endLine(), statement.batchIndex(), null));
    }

    /**
     * Counts '\n' in the range [0, end). A "\r\n" pair counts once and a lone '\r' does not count.
     */
    private static int countNewlines(String sql, int end) {
        int count = 0;
        for (int i = 0; i < end; i++) {
            if (sql.charAt(i) == '\n') {
                count++;
            }
        }
        return count;
    }

    /**
     * Strips the execute marker first, then the GO separator. Returns null when either step leaves
     * nothing, and returns the same instance when neither step changed the text.
     */
    private static SourceStatement stripLeadingMarkers(SourceStatement statement) {
        String stripped = stripLeadingExecuteMarker(statement.sql());
        if (stripped == null || stripped.isEmpty()) {
            return null;
        }
        stripped = stripLeadingGoMarker(stripped);
        if (stripped == null || stripped.isEmpty()) {
            return null;
        }
        return stripped.equals(statement.sql())
                ? statement
                : statement.withSql(stripped);
    }

    private void logSkippedCommentOnly(SourceStatement statement) {
        Scope.getCurrentScope().getLog(getClass()).info(String.format(Locale.ROOT,
                "Skipped comment-only fragment at line(s) %s of %s; "
                        + "comments are not deployable statements.",
                renderNormalizedRange(statement), sourceFilePath));
    }

    private void warnUnterminatedBlockComment(SourceStatement statement) {
        Scope.getCurrentScope().getLog(getClass()).warning(String.format(
                Locale.ROOT,
                "Fragment at line(s) %s of %s opens a block comment that is never closed. "
                        + "Emitting it as-is; check for a missing '*/' — any SQL after the opener "
                        + "is inside the comment and will not be deployed.",
                renderNormalizedRange(statement), sourceFilePath));
    }

    private static String renderNormalizedRange(SourceStatement statement) {
        return renderClauseRange(statement, statement.sql().length());
    }

    /**
     * Runs only when the check is enabled and not overridden. The first transaction keyword that
     * the detector finds in the block raises LB-CHG-0043, naming that keyword and the block's raw
     * line range.
     */
    private void enforceInBlockTxnControlContract(SourceStatement statement)
            throws ChangeLogParseException {
        if (!checkInBlockTxnControl || allowInBlockTxnControl) {
            return;
        }
        TransactionControlDetector.Keyword keyword =
                TransactionControlDetector.firstMatch(statement.sql(),
                        classifier.supportsAlternativeQuoting());
        if (keyword == null) {
            return;
        }
        throw new ChangeLogParseException(LiquibaseErrors.message(
                "LB-CHG-0043", sourceFilePath,
                keyword.name(), renderRange(statement)));
    }

    /**
     * In batch mode with statements buffered, the marker belongs to the last buffered statement
     * and is handled when the batch closes. Otherwise it is attached at once.
     */
    public void acceptMarker(RollbackMarker marker) throws ChangeLogParseException {
        if (batchScopeGrouping && !batchBuffer.isEmpty()) {
            batchBufferMarkers.get(batchBufferMarkers.size() - 1).add(marker);
            return;
        }
        attachMarker(marker);
    }

    /**
     * A marker goes to the last pending DML statement if there is one. If not, it is added as
     * rollback to the most recent changeset. If no changeset exists yet, there is nothing to roll
     * back and LB-CHG-0040 reports the marker's line.
     */
    private void attachMarker(RollbackMarker marker) throws ChangeLogParseException {
        if (!pendingDml.isEmpty()) {
            pendingDmlMarkers.get(pendingDmlMarkers.size() - 1).add(marker.sql());
        } else if (mostRecentChangeSet != null) {
            addRollbackChange(mostRecentChangeSet, marker.sql());
        } else {
            throw new ChangeLogParseException(LiquibaseErrors.message(
                    "LB-CHG-0040", String.valueOf(marker.line())));
        }
    }

    /**
     * The batch is closed first because replaying it can add pending DML, which the second step
     * then emits.
     */
    public void flush() throws ChangeLogParseException {
        closeBatch();
        flushPendingDml();
    }

    /**
     * Both buffers are copied and cleared before any processing, so the snapshot is worked on
     * while the buffers stand empty for the next batch. A grouped batch whose statements were all
     * transaction control emits nothing.
     */
    private void closeBatch() throws ChangeLogParseException {
        if (batchBuffer.isEmpty()) {
            return;
        }
        List<SourceStatement> batch = new ArrayList<>(batchBuffer);
        List<List<RollbackMarker>> markers = new ArrayList<>(batchBufferMarkers);
        batchBuffer.clear();
        batchBufferMarkers.clear();
        if (!requiresGrouping(batch)) {
            replayUngrouped(batch, markers);
            return;
        }
        flushPendingDml();
        List<SourceStatement> grouped = withoutTransactionControl(batch);
        if (grouped.isEmpty()) {
            return;
        }
        enforceGroupableBatch(grouped);
        emitGroupedBatch(grouped, markers);
    }

    /**
     * Dispatches each statement and then attaches its markers, giving the same order as if batch
     * grouping were off.
     */
    private void replayUngrouped(List<SourceStatement> batch, List<List<RollbackMarker>> markers)
            throws ChangeLogParseException {
        for (int i = 0; i < batch.size(); i++) {
            runDispatchLoop(batch.get(i));
            for (RollbackMarker marker : markers.get(i)) {
                attachMarker(marker);
            }
        }
    }

    /**
     * A batch of zero or one statement is never grouped. A larger batch is grouped only when some
     * statement, after its leading transaction control is peeled off, is a T-SQL variable DECLARE.
     */
    private boolean requiresGrouping(List<SourceStatement> batch) {
        if (batch.size() < 2) {
            return false;
        }
        boolean nestedComments = classifier.nestsBlockComments();
        return batch.stream().anyMatch(s -> isTsqlVariableDeclare(
                declarationBody(s.sql()), nestedComments));
    }

    /**
     * Peels leading transaction-control clauses one after another while the classifier still
     * reports the text as transaction control. It stops early and keeps the current text when a
     * clause end cannot be found.
     */
    private String declarationBody(String sql) {
        String body = sql;
        while (classifier.classify(body) == StatementType.TRANSACTION_CONTROL) {
            int clauseEnd = peelClause(body);
            if (clauseEnd <= 0) {
                return body;
            }
            body = body.substring(clauseEnd);
        }
        return body;
    }

    // True for a T-SQL "DECLARE @name ..." variable declaration.
    private static boolean isTsqlVariableDeclare(String sql, boolean nestedComments) {
        if (sql == null) {
            return false;
        }
        int i = SqlLeadingComments.leadingSqlOffset(sql, nestedComments);
        if (!sql.regionMatches(true, i, "DECLARE", 0, "DECLARE".length())) {
            return false;
        }
        int afterKeyword = i + "DECLARE".length();
        i = SqlLeadingComments.leadingSqlOffset(sql, afterKeyword, nestedComments);
        // The offset must have moved past the keyword, so something was skipped between DECLARE
        // and '@'. When the offset stays at afterKeyword, the text is not a match.
        return i > afterKeyword && i < sql.length() && sql.charAt(i) == '@';
    }

    /**
     * The lists are copied and cleared before emitting. Only batches of two or more DML statements
     * go through the round-trip split, because single statements are checked in
     * recordIfMisreadAlone.
     */
    private void flushPendingDml() {
        if (pendingDml.isEmpty()) {
            return;
        }
        List<SourceStatement> batch = new ArrayList<>(pendingDml);
        List<List<String>> markers = new ArrayList<>(pendingDmlMarkers);
        pendingDml.clear();
        pendingDmlMarkers.clear();
        if (formattedSqlRoundTripCheck && batch.size() > 1) {
            emitRoundTripSafeBatches(batch, markers);
        } else {
            emitBatch(batch, markers, StatementType.DML);
        }
    }

    /**
     * Each pass asks for the index of the first misread statement in the remaining tail. The
     * prefix before it is emitted together, the misread statement is emitted alone, and scanning
     * resumes after it. For example, 5 statements misread at index 2 emit 0-1, then 2 alone, and
     * set from to 3.
     */
    private void emitRoundTripSafeBatches(List<SourceStatement> batch, List<List<String>> markers) {
        int from = 0;
        int passes = 0;
        while (from < batch.size()) {
            if (passes == MAX_ROUND_TRIP_PASSES) {
                emitAfterPassLimit(batch.subList(from, batch.size()), markers.subList(from, batch.size()));
                return;
            }
            List<SourceStatement> rest = batch.subList(from, batch.size());
            int misread = FormattedSqlRoundTrip.firstMisreadStatement(
                    rest.stream().map(s -> sqlFor(s, StatementType.DML)).collect(Collectors.toList()));
            from = emitPrefixAndMisread(batch, markers, from, misread);
            passes++;
        }
    }

    private int emitPrefixAndMisread(
            List<SourceStatement> batch, List<List<String>> markers, int from, int misread) {
        // misread is relative to from, so it is shifted to an absolute index. A negative value
        // means the whole tail reads back correctly and is emitted as one batch.
        int end = misread < 0 ? batch.size() : from + misread;
        if (end > from) {
            emitBatch(batch.subList(from, end), markers.subList(from, end), StatementType.DML);
        }
        if (misread < 0) {
            return end;
        }
        emitIsolated(batch, markers, end);
        return end + 1;
    }

    /**
     * Compares the misread count before and after emitting. The statement is logged as separated
     * only when it reads back correctly on its own; otherwise emitBatch has already recorded its
     * line.
     */
    private void emitIsolated(List<SourceStatement> batch, List<List<String>> markers, int index) {
        int misreadsBefore = formattedSqlMisreadLines.size();
        emitBatch(batch.subList(index, index + 1), markers.subList(index, index + 1), StatementType.DML);
        if (formattedSqlMisreadLines.size() == misreadsBefore) {
            logSeparatedStatement(batch, index);
        }
    }

    /**
     * Once the pass limit is reached, each remaining statement is screened on its own. Runs of
     * statements that are not flagged stay grouped, and each flagged statement gets its own
     * changeset.
     */
    private void emitAfterPassLimit(List<SourceStatement> statements, List<List<String>> markers) {
        int runStart = 0;
        for (int i = 0; i < statements.size(); i++) {
            if (FormattedSqlRoundTrip.mayBeMisread(sqlFor(statements.get(i), StatementType.DML))) {
                if (i > runStart) {
                    emitBatch(statements.subList(runStart, i), markers.subList(runStart, i), StatementType.DML);
                }
                emitIsolated(statements, markers, i);
                runStart = i + 1;
            }
        }
        if (runStart < statements.size()) {
            emitBatch(statements.subList(runStart, statements.size()),
                    markers.subList(runStart, statements.size()), StatementType.DML);
        }
    }

    private void logSeparatedStatement(List<SourceStatement> batch, int index) {
        Scope.getCurrentScope().getLog(ChangeSetSynthesizer.class).info(
                "The DML statement at line " + normalizedStartLine(batch.get(index))
                        + " of " + sourceFilePath
                        + " is written as a changeset of its own: in one formatted SQL changeset with the"
                        + " statements around it, update would split it differently from the source.");
    }

    /**
     * The first statement that the dialect says needs its own batch raises LB-CHG-0045, which
     * names the lines of the whole batch and the lines of the offending statement.
     */
    private void enforceGroupableBatch(List<SourceStatement> batch) throws ChangeLogParseException {
        for (int i = 0; i < batch.size(); i++) {
            SourceStatement statement = batch.get(i);
            if (classifier.requiresOwnBatch(statement.sql())) {
                throw new ChangeLogParseException(LiquibaseErrors.message(
                        "LB-CHG-0045", sourceFilePath,
                        renderLineLabel(normalizedStartLine(batch.get(0)),
                                batch.get(batch.size() - 1).endLine()),
                        renderLineLabel(normalizedStartLine(statement), statement.endLine())));
            }
        }
    }

    /**
     * preservable is true only while no statement has been kept yet. A transaction mode set after
     * the batch's first real statement cannot become its own changeset and goes through removal
     * instead.
     */
    private List<SourceStatement> withoutTransactionControl(List<SourceStatement> batch)
            throws ChangeLogParseException {
        List<SourceStatement> kept = new ArrayList<>(batch.size());
        for (SourceStatement statement : batch) {
            SourceStatement survivor = accountedRemainder(statement, kept.isEmpty());
            if (survivor != null) {
                kept.add(survivor);
            }
        }
        return kept;
    }

    /**
     * Returns the text left after all leading transaction-control clauses, or null when only such
     * clauses existed. A clause whose end cannot be found is warned about and kept as part of the
     * grouped SQL.
     */
    private SourceStatement accountedRemainder(SourceStatement statement, boolean preservable)
            throws ChangeLogParseException {
        SourceStatement current = statement;
        while (current != null
                && classifier.classify(current.sql()) == StatementType.TRANSACTION_CONTROL) {
            int clauseEnd = peelClause(current.sql());

            if (clauseEnd <= 0) {
                warnUnboundedTransactionControl(current);
                return current;
            }
            accountForTransactionControl(current, current.sql().substring(0, clauseEnd),
                    clauseEnd, preservable);
            current = remainderAfterClause(current, clauseEnd);
        }
        return current;
    }

    /**
     * Emits one DDL-typed changeset covering the first to the last statement. Empty markers are
     * passed so that no partial-coverage warning is raised, and the flattened rollback SQL is then
     * added to that changeset through mostRecentChangeSet.
     */
    private void emitGroupedBatch(List<SourceStatement> batch, List<List<RollbackMarker>> markers) {
        SourceStatement first = batch.get(0);
        SourceStatement last = batch.get(batch.size() - 1);
        SourceStatement grouped = new SourceStatement(groupedSql(batch), first.startLine(),
                last.endLine(), first.batchIndex(), null);
        List<String> flattened = flattenMarkersInReverse(markers);
        emitBatch(List.of(grouped), List.<List<String>>of(new ArrayList<>()),
                StatementType.DDL, normalizedStartLine(first), false);
        for (String rollbackSql : flattened) {
            addRollbackChange(mostRecentChangeSet, rollbackSql);
        }
    }

    /**
     * Statements are visited last to first, while markers within one statement keep their order.
     * For example, [[a],[b,c]] gives b, c, a.
     */
    private static List<String> flattenMarkersInReverse(List<List<RollbackMarker>> markers) {
        List<String> flattened = new ArrayList<>();
        for (int i = markers.size() - 1; i >= 0; i--) {
            for (RollbackMarker marker : markers.get(i)) {
                flattened.add(marker.sql());
            }
        }
        return flattened;
    }

    /**
     * Uses a statement's raw text when it is present, otherwise its SQL with ";" appended. A
     * newline is inserted only where neither neighbour already has whitespace at the join, and the
     * result is trimmed.
     */
    private static String groupedSql(List<SourceStatement> batch) {
        StringBuilder sb = new StringBuilder();
        for (SourceStatement s : batch) {
            String region = s.rawText() != null ? s.rawText() : s.sql() + ";";
            if (sb.length() > 0 && !endsWithWhitespace(sb) && !startsWithWhitespace(region)) {
                sb.append('\n');
            }
            sb.append(region);
        }
        return sb.toString().trim();
    }

    private static boolean endsWithWhitespace(CharSequence text) {
        return text.length() > 0 && Character.isWhitespace(text.charAt(text.length() - 1));
    }

    private static boolean startsWithWhitespace(String text) {
        return !text.isEmpty() && Character.isWhitespace(text.charAt(0));
    }

    private void emitSingleStatementChangeSet(SourceStatement statement, StatementType type) {
        emitSingleStatementChangeSet(statement, type, false);
    }

    /**
     * alwaysRun is true only for a preserved transaction-mode clause, so that clause runs again on
     * each update.
     */
    private void emitSingleStatementChangeSet(
            SourceStatement statement, StatementType type, boolean alwaysRun) {
        emitBatch(List.of(statement), List.<List<String>>of(new ArrayList<>()),
                type, normalizedStartLine(statement), alwaysRun);
    }

    private void emitBatch(List<SourceStatement> statements,
            List<List<String>> perStatementMarkers, StatementType type) {
        emitBatch(statements, perStatementMarkers, type,
                normalizedStartLine(statements.get(0)), false);
    }

    /**
     * A single statement may receive a repeatable object id and run on change. Every other
     * changeset takes the next positionIndex, so a repeatable changeset does not use up a number.
     * The first change records firstLine, and later changes record their own normalized start
     * lines.
     */
    private void emitBatch(List<SourceStatement> statements,
            List<List<String>> perStatementMarkers, StatementType type, int firstLine,
            boolean alwaysRun) {
        String repeatableId = statements.size() == 1
                ? repeatableChangeSetId(statements.get(0), firstLine) : null;
        boolean runOnChange = repeatableId != null;
        ChangeSet cs = new SynthesizedRawSqlChangeSet(
                runOnChange ? repeatableId : String.valueOf(positionIndex++), author, filePath,
                runWith, alwaysRun, runOnChange, changeLog);
        cs.setFailOnError(true);
        cs.setAttribute("RAW_SQL_SYNTHESIZED", true);
        for (int i = 0; i < statements.size(); i++) {
            SourceStatement s = statements.get(i);
            cs.addChange(buildRawSqlChange(s, type, i == 0 ? firstLine : normalizedStartLine(s)));
        }
        attachLineRangeComment(cs, statements, firstLine);
        attachRollbackContent(cs, statements, perStatementMarkers);
        changeLog.addChangeSet(cs);
        // Set after the changeset is added, so later markers and grouped rollbacks target this
        // changeset.
        mostRecentChangeSet = cs;
        recordIfMisreadAlone(statements, type, firstLine);
    }

    /**
     * Applies only with the check on, to single statements that are not PL/SQL blocks. Their lines
     * are reported through formattedSqlMisreadLines.
     */
    private void recordIfMisreadAlone(List<SourceStatement> statements, StatementType type, int firstLine) {
        if (formattedSqlRoundTripCheck && statements.size() == 1 && type != StatementType.PLSQL_BLOCK
                && FormattedSqlRoundTrip.firstMisreadStatement(
                        java.util.List.of(sqlFor(statements.get(0), type))) >= 0) {
            formattedSqlMisreadLines.add(firstLine);
        }
    }

    /**
     * When no object id can be read, a warning is logged if the classifier still calls the
     * statement repeatable. The first use of an id is bare; later uses get "~2", "~3" and so on,
     * passed through capChangeSetId.
     */
    private String repeatableChangeSetId(SourceStatement statement, int firstLine) {
        String objectId = classifier.repeatableObjectId(statement.sql());
        if (objectId == null) {
            if (classifier.isRepeatable(statement.sql())) {
                Scope.getCurrentScope().getLog(getClass()).warning(String.format(Locale.ROOT,
                        "Could not read the object name of the repeatable statement at line %d of %s; emitting it as an ordinary changeset that does not re-run when edited.",
                        firstLine, sourceFilePath));
            }
            return null;
        }
        int occurrence = repeatableOccurrences.merge(objectId, 1, Integer::sum);
        return occurrence == 1
                ? objectId
                : AbstractDdlDmlClassifier.capChangeSetId(objectId + "~" + occurrence);
    }

    private void attachLineRangeComment(ChangeSet cs, List<SourceStatement> statements, int firstLine) {
        int lastLine = statements.get(statements.size() - 1).endLine();
        cs.setComments(renderLineLabel(firstLine, lastLine) + " of " + commentSourcePath);
    }

    // Shifts the start line down when the reported range covers more lines than the SQL text has.
    private static int normalizedStartLine(SourceStatement statement) {
        int actualLines = countNewlines(statement.sql()) + 1;
        int reportedRange = statement.endLine() - statement.startLine() + 1;
        int shift = reportedRange - actualLines;
        return shift > 0 ? statement.startLine() + shift : statement.startLine();
    }

    private static int countNewlines(String s) {
        return countNewlines(s, s.length());
    }

    /**
     * Rollback SQL is added from the last statement back to the first, so undo runs in reverse
     * order. Nothing happens when no statement has markers.
     */
    private void attachRollbackContent(ChangeSet cs, List<SourceStatement> statements,
                                       List<List<String>> markers) {
        boolean anyMarkers = markers.stream().anyMatch(m -> !m.isEmpty());
        if (!anyMarkers) {
            return;
        }
        for (int i = markers.size() - 1; i >= 0; i--) {
            for (String markerSql : markers.get(i)) {
                addRollbackChange(cs, markerSql);
            }
        }
        warnIfPartialCoverage(cs, statements, markers);
    }

    /**
     * Each statement without markers is listed by its raw line range in a single warning for the
     * changeset.
     */
    private void warnIfPartialCoverage(ChangeSet cs, List<SourceStatement> statements,
                                       List<List<String>> markers) {
        List<String> unmarkedRanges = new ArrayList<>();
        for (int i = 0; i < statements.size(); i++) {
            if (markers.get(i).isEmpty()) {
                unmarkedRanges.add(renderRange(statements.get(i)));
            }
        }
        if (unmarkedRanges.isEmpty()) {
            return;
        }
        Scope.getCurrentScope().getLog(getClass()).warning(String.format(Locale.ROOT,
                "Changeset %s::%s::%s has partial rollback coverage. "
                        + "Lines without rollback markers: %s. "
                        + "`liquibase rollback` against this changeset may leave the schema in "
                        + "an inconsistent state.",
                cs.getFilePath(), cs.getId(), cs.getAuthor(),
                unmarkedRanges.stream().collect(Collectors.joining(", "))));
    }

    private static String renderLineLabel(int startLine, int endLine) {
        return startLine == endLine
                ? "line " + startLine
                : "lines " + startLine + "-" + endLine;
    }

    /**
     * Unlike renderLineLabel, this uses the raw start line, not the normalized one, and returns a
     * bare number or range.
     */
    private static String renderRange(SourceStatement s) {
        return s.startLine() == s.endLine()
                ? String.valueOf(s.startLine())
                : s.startLine() + "-" + s.endLine();
    }

    private void addRollbackChange(ChangeSet cs, String rollbackSql) {
        for (String statement : rollbackStatements(rollbackSql)) {
            addRollbackStatement(cs, statement);
        }
    }

    /**
     * The splitter's blank pieces are dropped, and when several pieces remain, pieces with no
     * significant token are dropped too. The marker stays whole when nothing remains, when the
     * single piece equals the marker without its final semicolon, or when PL/SQL may have been
     * cut.
     */
    private List<String> rollbackStatements(String rollbackSql) {
        if (rollbackMarkerSplitter == null) {
            return List.of(rollbackSql);
        }
        List<String> pieces = rollbackMarkerSplitter.apply(rollbackSql).stream()
                .filter(piece -> !piece.isBlank())
                .collect(Collectors.toList());
        if (pieces.size() > 1) {
            pieces.removeIf(piece -> lastSignificantEnd(piece, classifier) == 0);
        }
        boolean unchanged = pieces.size() == 1 && pieces.get(0).trim().equals(withoutFinalSemicolon(rollbackSql));
        boolean keepWhole = pieces.isEmpty() || unchanged || mayHaveCutPlsql(rollbackSql, pieces);
        return keepWhole ? List.of(rollbackSql) : pieces;
    }

    /**
     * Matches "WITH FUNCTION" or "WITH PROCEDURE" in any letter case, as whole words.
     */
    private static final Pattern INLINE_PLSQL =
            Pattern.compile("\\bWITH\\s+(?:FUNCTION|PROCEDURE)\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Only matters when the marker was split. A split is suspect if the marker has inline PL/SQL
     * or any piece is a PL/SQL construct.
     */
    private static boolean mayHaveCutPlsql(String marker, List<String> pieces) {
        return pieces.size() > 1 && (INLINE_PLSQL.matcher(marker).find()
                || pieces.stream().anyMatch(SqlPlusContentAnalyzer::isPlsqlConstruct));
    }

    /**
     * For example, "  DROP TABLE t ; " becomes "DROP TABLE t".
     */
    private static String withoutFinalSemicolon(String sql) {
        String trimmed = sql.trim();
        return trimmed.endsWith(";") ? trimmed.substring(0, trimmed.length() - 1).trim() : trimmed;
    }

    /**
     * The statement is classified so that a PL/SQL block gets its closing semicolon and delimiter.
     * The SQL is neither split nor stripped of comments.
     */
    private void addRollbackStatement(ChangeSet cs, String rollbackSql) {
        StatementType type = classifier.classify(rollbackSql);
        SynthesizedRawSqlChange change = new SynthesizedRawSqlChange();
        change.setSql(sqlFor(rollbackSql, type));
        change.setSplitStatements(false);
        change.setStripComments(false);
        change.setEndDelimiter(endDelimiterFor(type));
        cs.getRollback().getChanges().add(change);
    }

    /**
     * The change is neither split nor stripped of comments. It records the given start line, which
     * for the first change may be the group's firstLine.
     */
    private SynthesizedRawSqlChange buildRawSqlChange(SourceStatement statement, StatementType type, int startLine) {
        SynthesizedRawSqlChange change = new SynthesizedRawSqlChange();
        change.setSql(sqlFor(statement, type));
        change.setSplitStatements(false);
        change.setStripComments(false);
        change.setEndDelimiter(endDelimiterFor(type));
        change.setSourceLine(startLine);
        return change;
    }

    private String sqlFor(SourceStatement statement, StatementType type) {
        return sqlFor(statement.sql(), type);
    }

    // PL/SQL blocks get a semicolon after their last significant token if it lacks one.
    private String sqlFor(String sql, StatementType type) {
        if (type == StatementType.PLSQL_BLOCK) {
            int end = lastSignificantEnd(sql, classifier);
            // An end of 0 means there is no significant token, and the text is left as it is. For
            // example, "BEGIN NULL; END -- done" becomes "BEGIN NULL; END; -- done".
            if (end != 0 && sql.charAt(end - 1) != ';') {
                return sql.substring(0, end) + ";" + sql.substring(end);
            }
        }
        return sql;
    }

    private static int lastSignificantEnd(String sql, DdlDmlClassifier dialect) {
        return lastSignificantEnd(sql, dialect.supportsAlternativeQuoting(),
                dialect.nestsBlockComments());
    }

    /**
     * Walks the text, skipping comments and whitespace and stepping over quoted tokens as single
     * units. Returns the offset just past the last significant character, or 0 when there is none.
     */
    static int lastSignificantEnd(String sql, boolean alternativeQuoting, boolean nestedComments) {
        int len = sql.length();
        int end = 0;
        int i = 0;
        while (i < len) {
            int afterComment = skipCommentAt(sql, i, len, nestedComments);
            if (afterComment > i) {
                i = afterComment;
                continue;
            }
            if (Character.isWhitespace(sql.charAt(i))) {
                i++;
                continue;
            }
            i = skipCodeToken(sql, i, len, alternativeQuoting);
            end = i;
        }
        return end;
    }

    private static int skipCommentAt(String sql, int i, int len, boolean nestedComments) {
        if (i + 1 >= len) {
            return i;
        }
        char c = sql.charAt(i);
        char next = sql.charAt(i + 1);
        if (c == '-' && next == '-') {
            return SqlScanSupport.skipLineComment(sql, i + 2, len);
        }
        if (c == '/' && next == '*') {
            return SqlScanSupport.skipBlockComment(sql, i + 2, len, nestedComments);
        }
        return i;
    }

    /**
     * Skips a q-quoted literal only when the dialect supports it. Single, double and bracket
     * quotes are skipped to their close; any other character advances by one.
     */
    private static int skipCodeToken(String sql, int i, int len, boolean alternativeQuoting) {
        if (alternativeQuoting && SqlScanSupport.isQQuoteStart(sql, i)) {
            return SqlScanSupport.skipQQuoted(sql, i + 2, len);
        }
        return switch (sql.charAt(i)) {
            case '\'' -> SqlScanSupport.skipSingleQuoted(sql, i + 1, len);
            case '"' -> SqlScanSupport.skipDoubleQuoted(sql, i + 1, len);
            case '[' -> SqlScanSupport.skipBracketed(sql, i + 1, len);
            default -> i + 1;
        };
    }

    private String endDelimiterFor(StatementType type) {
        // PL/SQL blocks use the dialect's block delimiter; every other type uses ";".
        return type == StatementType.PLSQL_BLOCK
                ? classifier.plsqlBlockEndDelimiter() : ";";
    }

    // Drops a leading batch separator "GO" and the whitespace after it.
    private static String stripLeadingGoMarker(String sql) {
        if (sql == null || sql.length() < 2) {
            return sql;
        }
        if (!sql.regionMatches(true, 0, "GO", 0, 2)) {
            return sql;
        }
        if (sql.length() > 2) {
            char next = sql.charAt(2);
            // A letter, digit or underscore after "GO" means a longer word such as GOTO, which is
            // kept.
            if (Character.isLetterOrDigit(next) || next == '_') {
                return sql;
            }
        }
        if (sql.length() == 2) {
            return "";
        }
        // For example, "GO\nSELECT 1" becomes "SELECT 1", and "go" alone becomes an empty string.
        int i = 2;
        while (i < sql.length() && Character.isWhitespace(sql.charAt(i))) {
            i++;
        }
        return i >= sql.length() ? "" : sql.substring(i);
    }

    // Drops a leading line holding only the "/" execute marker.
    private static String stripLeadingExecuteMarker(String sql) {
        if (sql == null) {
            return null;
        }
        int i = 0;
        int len = sql.length();
        while (i < len && Character.isWhitespace(sql.charAt(i))) {
            i++;
        }
        if (i >= len || sql.charAt(i) != '/') {
            return sql;
        }
        // Only spaces and tabs may follow the slash before the line break. "/" with nothing after
        // it returns an empty string.
        int j = i + 1;
        while (j < len && (sql.charAt(j) == ' ' || sql.charAt(j) == '\t')) {
            j++;
        }
        if (j >= len) {
            return "";
        }
        char c = sql.charAt(j);
        if (c != '\n' && c != '\r') {
            return sql;
        }
        // A "\r\n" pair is consumed as one break. The next line keeps its own leading whitespace.
        if (c == '\r' && j + 1 < len && sql.charAt(j + 1) == '\n') {
            j += 2;
        } else {
            j += 1;
        }
        return sql.substring(j);
    }

}
