package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.rawsql.SqlScanSupport;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.ObjIntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import liquibase.Scope;

/**
 * A streaming SQL statement splitter that processes input incrementally from a
 * {@link Reader} or {@link CharSequence} rather than loading the entire input
 * into memory.
 */
public class StreamingSqlStatementSplitter implements Iterator<String> {

    private final Reader reader;
    private final CharSequence source;
    private int sourcePos;
    private final String endDelimiter;
    private final Matcher delimiterMatcher;
    private final StringBuilder current = new StringBuilder();
    private String next;
    private boolean eof;
    private boolean inSingleQuote;
    private boolean inDoubleQuote;
    private boolean inLineComment;
    private boolean inBlockComment;
    private int beginEndDepth;
    private boolean escapedNext;
    private boolean standardStringLiterals;
    private boolean hostLanguageStatement;
    private boolean postgresEscapeStrings;
    private boolean escapeStringLiteral;
    private boolean escapeStringClosed;
    private boolean whitespaceAfterEscapeString;
    private boolean lineEndAfterEscapeString;
    private boolean doubleQuotedIdentifiers;
    private boolean dollarQuoting;
    private boolean dollarQuoteTags;
    private boolean inDollarQuote;
    private String dollarQuoteCloser;
    private int dollarCloserMatched;
    private int dollarOpenerCharsToSkip;

    private enum TokenType {
        NONE, WORD, WHITESPACE, PUNCTUATION
    }

    /** What the trailing-comment scan after a statement found. */
    private enum TrailingScanOutcome {
        REJECTED, LINE_COMMENT, BLOCK_COMMENT
    }

    private TokenType currentTokenType = TokenType.NONE;
    private final StringBuilder currentTokenBuf = new StringBuilder();
    private String previousToken;
    private String patternWindowToken;
    private int patternWindowEnd = -1;
    private final StringBuilder mergeAccumulator = new StringBuilder();
    private int matchedDelimiterLength;
    private boolean beginPending;
    private boolean endPending;
    private boolean endConversationPending;
    private boolean beginLabelPending;
    private boolean beginNamePending;
    private boolean declarePending;
    private boolean declareTokenTwoCheck;
    private boolean inDeclarePrologue;
    private int caseDepth;
    private boolean inLoopHeader;
    private int loopHeaderCaseDepth;
    // -1 when no CREATE scan is active; otherwise how many name-declaration
    // prefix words (OR, REPLACE, EDITIONABLE, NONEDITIONABLE) followed the CREATE.
    private int createPrefixScan = -1;
    // Inside a CREATE of a PL/SQL unit (function, procedure, package, trigger,
    // type body): the statement is not cut at the unit's inner ';'.
    private boolean inPlsqlDdlBlock;
    // Whether the open block closes only at an END met at block depth zero
    // (package, type body, compound trigger) rather than at the END that
    // brings the depth back to zero.
    private boolean plsqlDdlBlockNeedsOuterEnd;
    // The target object type of the open block, gating trigger-body refinement to a
    // TRIGGER.
    private String plsqlDdlTarget;
    private boolean typeBodyPending;
    // Set after COMPOUND inside a trigger: a following TRIGGER marks a compound
    // trigger, whose block waits for its outer END.
    private boolean compoundPending;
    // After a sealing END, a PL/SQL block awaits the ';' that really closes it.
    // A SQL CASE expression's END does not set this.
    private boolean plsqlClosingSemicolonPending;
    // Upper bound on the name-declaration prefix words counted after CREATE.
    private static final int MAX_CREATE_PREFIX_SCAN = 4;
    // Whether the Oracle PL/SQL block and '/' terminator heuristics apply.
    private boolean enableOraclePlSqlHeuristics;
    // Whether a "GO" line (T-SQL) ends the current statement.
    private boolean mssqlGoBoundary;
    // Whether a comment following GO on its line is kept for the next statement.
    private boolean goLineCommentPending;
    private ObjIntConsumer<String> goRepeatCountListener;
    private int goCountStart = -1;
    private int goCountEnd = -1;
    // Whether GO must begin its line, takes no repeat count, and may carry a
    // block comment after it on the same line.
    private boolean goAtLineStartOnly;
    // The character just before the buffered statement: the previous statement's
    // last character, or a newline after a skipped trailing comment; -1 at the
    // start of input.
    private int charBeforeCurrent = -1;
    // Whether a "[ ... ]" quoted identifier shields its contents (T-SQL).
    private boolean bracketedIdentifiers;
    private boolean inBracketedIdentifier;
    private boolean bracketClosePending;
    private static final String BRACKETED_IDENTIFIER_TOKEN = "[]";
    // Whether T-SQL END handling applies: END CONVERSATION, BEGIN labels, and
    // comments read as whitespace between an END and its follower.
    private boolean tsqlEndSemantics;
    // Whether block comments nest (T-SQL): "/* outer /* inner */ outer */" closes
    // once, where the flat rule's first "*/" ends it.
    private boolean nestedBlockComments;
    private int blockCommentDepth;
    // Set when the last two characters formed a block-comment opener or closer,
    // so their second character is not reused as the first of another pair
    // ("/*x*//* next */").
    private boolean blockCommentPairJustClosed;
    // Whether q-quoted strings "q'<delimiter> ... <delimiter>'" are honored (Oracle).
    private boolean alternativeQuoting;
    // After a q'<delim> opener: the next character names the string's delimiter.
    private boolean qQuoteOpenerPending;
    // Inside a q-quoted string, closed by ) > ] } for their opening brackets,
    // and by the delimiter itself otherwise, followed by a quote.
    private boolean inQQuote;
    private char qQuoteCloser;
    // Whether the previous character was the closing delimiter, so a following
    // quote ends the q-quoted string.
    private boolean qQuoteClosePending;
    // Whether a comment trailing a statement's delimiter on the same line is
    // skipped rather than starting the next statement.
    private boolean trailingCommentSkipEnabled;
    // Whether a byte-order mark is trimmed off a statement's ends.
    private boolean bomTrimEnabled;
    private static final char BYTE_ORDER_MARK = '\uFEFF';
    private boolean trailingCommentSkipPending;
    private final StringBuilder trailingCommentScratch = new StringBuilder();
    // Whether the splitter records each statement's GO batch and raw input text.
    private boolean trackBatches;
    private int batchIndex;
    // Set by a GO boundary; batchIndex advances once the statement it closes
    // has been extracted.
    private boolean batchBoundaryPending;
    private int emissionBatchIndex;
    private String pendingRawText;
    // The batch hasNext fetched for next(), held apart from the pair a later
    // extraction stages, or prefetching across a batch boundary loses a batch.
    private int nextBatchIndex;
    private String nextRawText;
    private int lastBatchIndex;
    private String lastRawText;
    // The character that broke the token being completed, or -1.
    private int lastTerminatorChar = -1;
    // Whether lastTerminatorChar was taken into a GO boundary, so it is not
    // appended to the statement again.
    private boolean terminatorConsumed;
    // Characters read ahead, served before the reader so no lookahead loses a
    // character.
    private final StringBuilder pushback = new StringBuilder();
    private int pushbackIdx;
    // Scratch for text read ahead past a GO or '/' while deciding whether it
    // ends the statement.
    private final StringBuilder peekTail = new StringBuilder();
    private int lastDelimiterLineEnds;

    public StreamingSqlStatementSplitter(Reader reader, String endDelimiter) {
        this.reader = reader;
        this.source = null;
        this.endDelimiter = endDelimiter != null && !endDelimiter.isEmpty() ? endDelimiter : ";";
        this.delimiterMatcher = compileDelimiterMatcher(this.endDelimiter);
    }

    /**
     * Turns on the Oracle PL/SQL heuristics: PL/SQL DDL blocks (a sealing END
     * then a closing ;), DECLARE blocks, the '/' terminator on a line of its own,
     * and Oracle identifier characters.
     *
     * @return this splitter, so the call chains
     */
    public StreamingSqlStatementSplitter enableOraclePlSqlHeuristics() {
        this.enableOraclePlSqlHeuristics = true;
        return this;
    }

    /**
     * Turns on the T-SQL {@code GO} batch separator rule: a line containing {@code GO}
     * optionally followed by a repeat count or a comment ("GO", "GO 3", "GO --comment")
     * ends the current statement and is not part of it.
     *
     * @return this splitter, so the call chains
     */
    public StreamingSqlStatementSplitter enableMssqlGoBoundary() {
        this.mssqlGoBoundary = true;
        return this;
    }

    /**
     * Requires {@code GO} to begin its line. Such a GO takes no repeat count, may be
     * followed on its line by a line or block comment, and hands a following ';'
     * back to the input.
     */
    public StreamingSqlStatementSplitter requireGoAtLineStart() {
        this.goAtLineStartOnly = true;
        return this;
    }

    /**
     * Registers a listener that receives each GO line's repeat count text and the
     * index of the batch it repeats.
     */
    public StreamingSqlStatementSplitter reportGoRepeatCounts(ObjIntConsumer<String> listener) {
        this.goRepeatCountListener = listener;
        return this;
    }

    /**
     * Enables T-SQL {@code [ ... ]} quoted identifiers, so a ';' inside one
     * ("[semi;name]") is part of the identifier rather than the statement's end.
     */
    public StreamingSqlStatementSplitter enableBracketedIdentifiers() {
        this.bracketedIdentifiers = true;
        return this;
    }

    /**
     * Enables T-SQL {@code END} semantics: END CONVERSATION, labelled BEGIN blocks,
     * and comments read as whitespace after BEGIN and END.
     */
    public StreamingSqlStatementSplitter enableTsqlEndSemantics() {
        this.tsqlEndSemantics = true;
        return this;
    }

    /**
     * Enables nesting of block comments, as T-SQL allows
     * ("&#47;* outer &#47;* inner *&#47; outer *&#47;" closes once).
     */
    public StreamingSqlStatementSplitter enableNestedBlockComments() {
        this.nestedBlockComments = true;
        return this;
    }

    /**
     * Enables Oracle q-quoted strings "q'[...]'", which lex like any quoted
     * string, so a ';' inside one is data.
     */
    public StreamingSqlStatementSplitter enableAlternativeQuoting() {
        this.alternativeQuoting = true;
        return this;
    }

    /**
     * Enables the standard string literal syntax in which a backslash is not an
     * escape character, with host language statements (JAVA, MLE) exempted.
     */
    public StreamingSqlStatementSplitter enableStandardStringLiterals() {
        return setStandardStringLiterals(true);
    }

    /**
     * Sets whether backslash is a literal character rather than a string escape,
     * off by default.
     */
    public StreamingSqlStatementSplitter setStandardStringLiterals(boolean standardStringLiterals) {
        this.standardStringLiterals = standardStringLiterals;
        return this;
    }

    /**
     * Enables PostgreSQL {@code E'...'} escape strings, which always honor
     * backslash escapes even when standard string literals are on. The {@code E}
     * prefix is recognized at the opening quote.
     */
    public StreamingSqlStatementSplitter enablePostgresEscapeStrings() {
        this.postgresEscapeStrings = true;
        return this;
    }

    /**
     * Enables double-quoted identifiers: a {@code ;} inside one is an identifier
     * character, not the statement end, and a backslash does not escape the
     * closing {@code "}.
     */
    public StreamingSqlStatementSplitter enableDoubleQuotedIdentifiers() {
        this.doubleQuotedIdentifiers = true;
        return this;
    }

    /**
     * Enables dollar-quoted string literals ({@code $$...$$}), so a {@code ;}
     * inside one is data, not the statement end. {@code dollarQuoteTags} also
     * admits tagged quotes ({@code $tag$...$tag$}).
     */
    public StreamingSqlStatementSplitter enableDollarQuoting(boolean dollarQuoteTags) {
        this.dollarQuoting = true;
        this.dollarQuoteTags = dollarQuoteTags;
        return this;
    }

    /**
     * Enables skipping of a comment that trails a statement's delimiter on the
     * same line, so it does not start the next statement.
     */
    public StreamingSqlStatementSplitter enableTrailingCommentSkip() {
        this.trailingCommentSkipEnabled = true;
        return this;
    }

    public StreamingSqlStatementSplitter enableBomTrim() {
        this.bomTrimEnabled = true;
        return this;
    }

    /**
     * Enables tracking of each statement's GO batch and raw input text.
     */
    public StreamingSqlStatementSplitter enableBatchTracking() {
        this.trackBatches = true;
        return this;
    }

    /**
     * The batch index of the last returned statement: the count of GO boundaries
     * consumed before it. Scripts without GO stay at zero.
     *
     * @return the batch index of the statement most recently returned by {@link #next()}
     */
    public int lastBatchIndex() {
        return lastBatchIndex;
    }

    /**
     * The raw slice of the input the most recent statement consumed. Non-null
     * only when tracking is on.
     *
     * @return the raw input text of the statement most recently returned by {@link #next()}
     */
    public String lastRawText() {
        return lastRawText;
    }

    public StreamingSqlStatementSplitter(CharSequence source, String endDelimiter) {
        this.reader = null;
        this.source = source;
        this.sourcePos = 0;
        this.endDelimiter = endDelimiter != null && !endDelimiter.isEmpty() ? endDelimiter : ";";
        this.delimiterMatcher = compileDelimiterMatcher(this.endDelimiter);
    }

    /**
     * Compiles the regular-expression delimiter matcher, or returns null when the
     * delimiter is plain text. A regular-expression delimiter has at least two
     * characters and contains a backslash.
     */
    private static Matcher compileDelimiterMatcher(String endDelimiter) {
        if (endDelimiter.length() < 2 || endDelimiter.indexOf('\\') < 0) {
            return null;
        }
        try {
            return Pattern.compile("[\\s\n\r]*" + lowerRoot(endDelimiter), Pattern.CASE_INSENSITIVE).matcher("");
        } catch (PatternSyntaxException e) {
            Scope.getCurrentScope().getLog(StreamingSqlStatementSplitter.class)
                .fine("endDelimiter '" + endDelimiter + "' is not a valid regular expression; matching it as text", e);
            return null;
        }
    }

    @Override
    public boolean hasNext() {
        if (next != null) {
            return true;
        }
        if (eof) {
            return false;
        }
        try {
            next = readNextStatement();
            // Hold the batch beside the statement, or a hasNext that prefetches
            // across a GO boundary stamps the held statement with the next batch.
            nextBatchIndex = emissionBatchIndex;
            nextRawText = pendingRawText;
        } catch (IOException e) {
            throw new RuntimeException("Error reading SQL stream: " + e.getMessage(), e);
        }
        return next != null;
    }

    @Override
    public String next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        String result = next;
        next = null;
        this.lastBatchIndex = nextBatchIndex;
        this.lastRawText = nextRawText;
        return result;
    }

    /**
     * Scans until a statement closes and returns it, or returns null at end of
     * input. Each character is routed first to the quote, comment, and
     * bracketed-identifier states, which shield their contents from tokenizing,
     * and only then to the normal tokenizer.
     */
    private String readNextStatement() throws IOException {
        runOwedTrailingCommentScan();
        this.lastDelimiterLineEnds = 0;
        this.pendingRawText = null;
        // Stamp the statement with the batch current at its start.
        this.emissionBatchIndex = batchIndex;
        int ch;
        while ((ch = readNextChar()) != -1) {
            char c = (char) ch;
            if (consumedBySpecialState(c)) {
                current.append(c);
                continue;
            }
            String emitted = handleNormalChar(c);
            if (emitted != null) {
                return emitted;
            }
            // An empty statement may still owe its trailing-comment scan.
            runOwedTrailingCommentScan();
        }
        return finishAtEndOfInput();
    }

    /**
     * Flushes the trailing statement once the input ends: the final token is
     * completed, and the remainder returns as a statement, or null when it
     * holds nothing but whitespace.
     */
    private String finishAtEndOfInput() throws IOException {
        eof = true;
        // The final token may itself close a statement.
        String emitted = completeToken();
        if (emitted != null) {
            return emitted;
        }
        this.emissionBatchIndex = batchIndex;
        if (trackBatches && current.length() > 0) {
            this.pendingRawText = current.toString();
        }
        this.lastDelimiterLineEnds = countLineEnds(contentEndBefore(current.length()), current.length());
        return trimAndExtract(current.length());
    }

    /** Reads the next input character, serving pushed-back text first. */
    private int readNextChar() throws IOException {
        if (pushbackIdx < pushback.length()) {
            return pushback.charAt(pushbackIdx++);
        }
        // Drop the consumed prefix so the read-ahead buffer stays small, but only
        // once we are about to read from the input.
        if (pushbackIdx > 0) {
            pushback.setLength(0);
            pushbackIdx = 0;
        }
        return source != null
            ? (sourcePos >= source.length() ? -1 : source.charAt(sourcePos++))
            : reader.read();
    }

    /**
     * Pushes text back for re-reading, prepended ahead of any unread
     * character. A consumed prefix is dropped first so the buffer stays
     * small.
     */
    private void pushbackString(CharSequence chars) {
        if (pushbackIdx > 0) {
            pushback.delete(0, pushbackIdx);
            pushbackIdx = 0;
        }
        pushback.insert(0, chars);
    }

    /**
     * Runs the trailing-comment scan owed by the previous statement, when
     * trailing-comment skipping is on.
     */
    private void runOwedTrailingCommentScan() throws IOException {
        if (!trailingCommentSkipPending) {
            return;
        }
        trailingCommentSkipPending = false;
        skipTrailingLineComment();
    }

    /**
     * Consumes the comments on the rest of a closing delimiter's line. Text that
     * is not a comment run is pushed back for the next statement.
     */
    private void skipTrailingLineComment() throws IOException {
        trailingCommentScratch.setLength(0);
        boolean sawComment = false;
        int ch;
        while (true) {
            ch = nextAfterHorizontalWhitespace();
            if (ch == -1 || isLineEnd(ch)) {
                break;
            }
            TrailingScanOutcome outcome = consumeCommentAt(ch);
            if (outcome == TrailingScanOutcome.BLOCK_COMMENT) {
                sawComment = true;
                continue;
            }
            if (outcome == TrailingScanOutcome.REJECTED) {
                // Not a comment run: return the read-ahead for the next statement.
                pushbackString(trailingCommentScratch);
            } else {
                // The skipped line comment ended its line, so the next statement starts a line.
                this.charBeforeCurrent = '\n';
            }
            return;
        }
        endTrailingScanAtLineEnd(ch, sawComment);
    }

    /**
     * Closes the scan at a line end or end of input ({@code ch} is -1): the
     * read-ahead goes back to the input unless a block comment was skipped.
     */
    private void endTrailingScanAtLineEnd(int ch, boolean sawComment) {
        if (isLineEnd(ch)) {
            trailingCommentScratch.append((char) ch);
        }
        if (!sawComment) {
            pushbackString(trailingCommentScratch);
        } else {
            // The skipped comments ended their line, so the next statement starts a line.
            this.charBeforeCurrent = '\n';
        }
    }

    /** Consumes one comment a line scan meets at a non-whitespace character. */
    private TrailingScanOutcome consumeCommentAt(int ch) throws IOException {
        if (ch == '-') {
            return tryConsumeLineComment() ? TrailingScanOutcome.LINE_COMMENT
                : TrailingScanOutcome.REJECTED;
        }
        if (ch == '/') {
            return tryConsumeBlockComment() ? TrailingScanOutcome.BLOCK_COMMENT
                : TrailingScanOutcome.REJECTED;
        }
        trailingCommentScratch.append((char) ch);
        return TrailingScanOutcome.REJECTED;
    }

    private static boolean isLineEnd(int ch) {
        return ch == '\n' || ch == '\r';
    }

    /** Reads the next character, buffering the spaces and tabs it skips. */
    private int nextAfterHorizontalWhitespace() throws IOException {
        while (true) {
            int ch = readNextChar();
            if (ch != ' ' && ch != '\t') {
                return ch;
            }
            trailingCommentScratch.append((char) ch);
        }
    }

    /** Consumes a {@code --} comment whose first dash was just read; false when no comment opens. */
    private boolean tryConsumeLineComment() throws IOException {
        trailingCommentScratch.append('-');
        int ch = readNextChar();
        if (ch != '-') {
            if (ch != -1) {
                trailingCommentScratch.append((char) ch);
            }
            return false;
        }
        while ((ch = readNextChar()) != -1 && !isLineEnd(ch)) {
            /* consumed */
        }
        return true;
    }

    /** Consumes a block comment whose slash was just read; false when no comment opens. */
    private boolean tryConsumeBlockComment() throws IOException {
        trailingCommentScratch.append('/');
        int ch = readNextChar();
        if (ch != '*') {
            if (ch != -1) {
                trailingCommentScratch.append((char) ch);
            }
            return false;
        }
        trailingCommentScratch.append('*');
        return consumeBlockCommentBody(trailingCommentScratch);
    }

    /**
     * Scans a block comment's body through its matching close, recording every
     * raw character into {@code buffer}, honoring nesting when enabled. Returns
     * whether the comment closed before a line end or the end of input.
     */
    private boolean consumeBlockCommentBody(StringBuilder buffer) throws IOException {
        int depth = 1;
        char prev = 0;
        int ch = readNextChar();
        while (ch != -1) {
            buffer.append((char) ch);
            if (isLineEnd(ch)) {
                return false;
            }
            if (prev == '*' && ch == '/') {
                if (--depth == 0) {
                    return true;
                }
                prev = 0;
            } else if (nestedBlockComments && prev == '/' && ch == '*') {
                depth++;
                prev = 0;
            } else {
                prev = (char) ch;
            }
            ch = readNextChar();
        }
        return false;
    }

    /**
     * Returns true while a string, comment, or bracketed identifier is being
     * read, so the character is appended without tokenizing. A line end closes
     * a line comment and starts the pattern window.
     */
    private boolean consumedBySpecialState(char c) {
        if (inLineComment) {
            if (isLineEnd(c)) {
                inLineComment = false;
                notePatternWindow(String.valueOf(c), current.length() + 1);
            }
            return true;
        }
        if (inBlockComment) {
            consumeBlockCommentChar(c);
            return true;
        }
        if (!inSingleQuote && !inDoubleQuote && !inDollarQuote) {
            if (inBracketedIdentifier) {
                return consumedByBracketedIdentifier(c);
            }
            if (qQuoteOpenerPending || inQQuote) {
                consumeQQuoteChar(c);
                return true;
            }
            return false;
        }
        consumeLiteralChar(c);
        return true;
    }

    /**
     * Runs one character of an open single-quoted string, double-quoted string
     * or identifier, or dollar quote.
     */
    private void consumeLiteralChar(char c) {
        if (inSingleQuote) {
            inSingleQuote = stillInQuote(c, '\'');
            if (!inSingleQuote) {
                closeSingleQuote();
            }
        } else if (inDoubleQuote) {
            this.inDoubleQuote = doubleQuotedIdentifiers ? c != '"' : stillInQuote(c, '"');
        } else {
            consumeDollarQuoteChar(c);
        }
    }

    /**
     * Runs one character of an open q-quoted string: the opener names the
     * delimiter, anything else advances the body toward its closer.
     */
    private void consumeQQuoteChar(char c) {
        if (qQuoteOpenerPending) {
            openQQuote(c);
        } else {
            this.inQQuote = stillInQQuote(c);
        }
    }

    /** Consumes the delimiter that opens a q-quoted string, per Oracle's pairing. */
    private void openQQuote(char c) {
        qQuoteOpenerPending = false;
        if (Character.isWhitespace(c)) {
            // Not a q-quote: the quote opened an ordinary single-quoted string.
            this.inSingleQuote = true;
            return;
        }
        this.inQQuote = true;
        char closer;
        switch (c) {
            case '(': closer = ')'; break;
            case '[': closer = ']'; break;
            case '{': closer = '}'; break;
            case '<': closer = '>'; break;
            default: closer = c; break;
        }
        this.qQuoteCloser = closer;
    }

    /**
     * Reads one character of an open q-quoted string's body, returning whether
     * the string is still open: it closes at a quote right after the closing
     * delimiter.
     */
    private boolean stillInQQuote(char c) {
        if (qQuoteClosePending) {
            qQuoteClosePending = false;
            if (c == '\'') {
                return false;
            }
        }
        if (c == qQuoteCloser) {
            qQuoteClosePending = true;
        }
        return true;
    }

    /** Reads one character while inside T-SQL brackets, detecting the close. */
    private boolean consumedByBracketedIdentifier(char c) {
        if (bracketClosePending) {
            bracketClosePending = false;
            if (c == ']') {
                return true; // "]]" is an escaped bracket; stay inside
            }
        } else if (c == ']') {
            bracketClosePending = true;
            return true;
        } else {
            return true;
        }
        this.inBracketedIdentifier = false;
        // The identifier is a finished token for the keyword scan: "[end]"
        // must not close a block.
        updateBeginEndDepth(BRACKETED_IDENTIFIER_TOKEN, TokenType.WORD);
        return false;
    }

    /**
     * Returns whether this string character is contents, false once it closes
     * the string. Consumes backslash escapes where they apply.
     *
     * @param c the current character
     * @param closer the quote character that ends the string (&#39; or ")
     * @return true while the string remains open, false once it closes
     */
    private boolean stillInQuote(char c, char closer) {
        if (escapedNext) {
            escapedNext = false;
            return true;
        }
        if (c == '\\' && backslashEscapes()) {
            escapedNext = true;
            return true;
        }
        return c != closer;
    }

    private boolean backslashEscapes() {
        return !standardStringLiterals || hostLanguageStatement || escapeStringLiteral;
    }

    /** Records whether the string just closed was an escape string, and resets its context. */
    private void closeSingleQuote() {
        escapeStringClosed = escapeStringLiteral;
        escapeStringLiteral = false;
        whitespaceAfterEscapeString = false;
        lineEndAfterEscapeString = false;
    }

    /**
     * Returns true when a quote continues the E'...' string that just closed:
     * it follows directly, or after whitespace that includes a line end.
     *
     * @param c the character just read
     * @return whether this open quote extends the E'...' string it follows
     */
    private boolean continuesEscapeString(char c) {
        if (!escapeStringClosed) {
            return false;
        }
        boolean whitespace = c == ' ' || c == '\t' || c == '\f' || isLineEnd(c);
        if (whitespace) {
            whitespaceAfterEscapeString = true;
            lineEndAfterEscapeString |= isLineEnd(c);
            return false;
        }
        escapeStringClosed = false;
        return c == '\''
            && (!whitespaceAfterEscapeString || lineEndAfterEscapeString);
    }

    /**
     * Advances an open dollar quote by one character toward its closer.
     *
     * @param c the character just read inside the dollar quote body
     */
    private void consumeDollarQuoteChar(char c) {
        if (dollarOpenerCharsToSkip > 0) {
            // The opener's tail was pushed back and is re-read; it must not
            // advance the closer match.
            dollarOpenerCharsToSkip--;
        } else if (c == dollarQuoteCloser.charAt(dollarCloserMatched)) {
            dollarCloserMatched++;
            if (dollarCloserMatched == dollarQuoteCloser.length()) {
                this.inDollarQuote = false;
                this.dollarQuoteCloser = null;
            }
        } else {
            dollarCloserMatched = c == '$' ? 1 : 0;
        }
    }

    /**
     * Opens a dollar-quoted string at this '&#36;', or leaves it as plain text. A
     * '&#36;' after a word character, another '&#36;', or a non-ASCII character opens
     * nothing.
     */
    private boolean opensDollarQuote() throws IOException {
        char before = previousChar();
        if (!dollarQuoting || isWordChar(before) || before == '$' || before >= 0x80) {
            return false;
        }
        StringBuilder rest = new StringBuilder();
        int ch = readNextChar();
        while (ch != -1) {
            rest.append((char) ch);
            if (ch == '$') {
                if (isDelimiterOpener(rest)) {
                    pushbackString(rest);
                    return false; // plain-text '$'; the rest re-reads as ordinary text
                }
                enterDollarQuote(rest);
                return true;
            }
            if (!dollarQuoteTags || !isDollarTagChar((char) ch, rest.length() == 1)) {
                // Not a dollar quote: the read-ahead goes back as ordinary text.
                pushbackString(rest);
                return false;
            }
            ch = readNextChar();
        }
        pushbackString(rest);
        return false;
    }

    private boolean isDelimiterOpener(CharSequence rest) {
        // A '$...$' that ends the delimiter is the delimiter, not a dollar quote;
        // an escaped '\$' in a pattern delimiter counts as '$'.
        return lowerRoot(endDelimiter.replace("\\$", "$")).endsWith(lowerRoot("$" + rest));
    }

    private void enterDollarQuote(CharSequence rest) {
        pushbackString(rest);
        this.inDollarQuote = true;
        this.dollarQuoteCloser = "$" + rest;
        this.dollarCloserMatched = 0;
        this.dollarOpenerCharsToSkip = rest.length();
    }

    private static boolean isDollarTagChar(char c, boolean first) {
        // Letters, '_', any non-ASCII character, and digits after the first.
        return c >= 0x80 || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_'
            || !first && c >= '0' && c <= '9';
    }

    /**
     * Handles a character read in normal scanning, returning its statement when
     * the character closes one and null otherwise. A character that opens a
     * shielded context, or starts a token of another type, completes the
     * pending token first.
     */
    private String handleNormalChar(char c) throws IOException {
        if (entersSpecialContext(c)) {
            String emitted = completeTokenWithTerminator(c);
            if (terminatorConsumed) {
                // A GO boundary took the character; it is not appended again.
                this.terminatorConsumed = false;
                return emitted;
            }
            current.append(c);
            return emitted;
        }
        TokenType type = classify(c);
        if (type != currentTokenType) {
            String emitted = completeTokenWithTerminator(c);
            if (terminatorConsumed) {
                this.terminatorConsumed = false;
                return emitted;
            }
            current.append(c);
            this.currentTokenType = type;
            currentTokenBuf.append(c);
            // Punctuation stands alone as a one-character token.
            if (type == TokenType.PUNCTUATION) {
                String punctEmit = completeToken();
                return emitted != null ? emitted : punctEmit;
            }
            return emitted;
        }
        current.append(c);
        currentTokenBuf.append(c);
        return null;
    }

    /**
     * Completes the pending token with {@code c} recorded as the character that
     * broke it, for the GO boundary checks.
     */
    private String completeTokenWithTerminator(char c) throws IOException {
        this.lastTerminatorChar = c;
        String emitted = completeToken();
        this.lastTerminatorChar = -1;
        return emitted;
    }

    /**
     * Whether {@code c} opens a shielded context: a single or double quote, a
     * dollar quote, a bracketed identifier, or a line or block comment.
     */
    private boolean entersSpecialContext(char c) throws IOException {
        boolean closerSpent = takeCloserSpent();
        // Evaluate the escape context for every character, before the opener
        // dispatch.
        boolean continuesEscapeString = continuesEscapeString(c);
        if (c == '\'') {
            openQuote(continuesEscapeString);
            return true;
        }
        if (c == '$' && opensDollarQuote()) {
            return true;
        }
        if (c == '"') {
            this.inDoubleQuote = true;
            return true;
        }
        if (c == '[' && bracketedIdentifiers) {
            this.inBracketedIdentifier = true;
            return true;
        }
        if (c == '-' && previousChar() == '-') {
            this.inLineComment = true;
            return true;
        }
        // With nested comments, the '/' of a just-closed "*/" cannot also open a
        // new comment.
        if (c == '*' && previousChar() == '/' && !closerSpent) {
            enterBlockComment();
            return true;
        }
        return false;
    }

    /** Returns whether the previous character ended a nested-comment pair, clearing the marker. */
    private boolean takeCloserSpent() {
        boolean spent = nestedBlockComments && blockCommentPairJustClosed;
        this.blockCommentPairJustClosed = false;
        return spent;
    }

    /** Opens a block comment at depth one. */
    private void enterBlockComment() {
        this.inBlockComment = true;
        this.blockCommentDepth = 1;
        this.blockCommentPairJustClosed = true;
    }

    /** Consumes one character inside a block comment: a close, a nested open, or plain text. */
    private void consumeBlockCommentChar(char c) {
        if (!nestedBlockComments) {
            this.inBlockComment = c != '/' || previousChar() != '*';
            return;
        }
        char prev = blockCommentPairJustClosed ? (char) 0 : previousChar();
        this.blockCommentPairJustClosed = false;
        if (prev == '/' && c == '*') {
            blockCommentDepth++;
            this.blockCommentPairJustClosed = true;
        } else if (prev == '*' && c == '/') {
            blockCommentDepth--;
            blockCommentPairJustClosed = true;
            this.inBlockComment = blockCommentDepth > 0;
        }
    }

    /**
     * Opens a quoted string: a q-quoted string "q'&lt;delim&gt; ... &lt;delim&gt;'" when
     * the word before the quote is q or nq and alternative quoting is on,
     * otherwise an ordinary single-quoted string.
     */
    private void openQuote(boolean continuesEscapeString) {
        if (opensQQuote()) {
            this.qQuoteOpenerPending = true;
        } else {
            this.inSingleQuote = true;
            this.escapeStringLiteral = continuesEscapeString || opensEscapeString();
        }
    }

    /** Whether the E word just before this quote opens an E'...' escape string. */
    private boolean opensEscapeString() {
        return postgresEscapeStrings && currentTokenType == TokenType.WORD
            && "e".equalsIgnoreCase(currentTokenBuf.toString());
    }

    /** Whether the q or nq word just before this quote opens an Oracle q-quoted string. */
    private boolean opensQQuote() {
        if (!alternativeQuoting || currentTokenType != TokenType.WORD) {
            return false;
        }
        String word = currentTokenBuf.toString();
        return "q".equalsIgnoreCase(word) || "nq".equalsIgnoreCase(word);
    }

    /** Classifies a character as part of a word, whitespace, or punctuation. */
    private TokenType classify(char c) {
        if (isWordChar(c) || continuesOracleIdentifier(c)) {
            return TokenType.WORD;
        }
        if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
            return TokenType.WHITESPACE;
        }
        return TokenType.PUNCTUATION;
    }

    /**
     * Whether {@code c} is an Oracle identifier character that continues the
     * current word (or starts one, for '$'), unless it is part of the delimiter.
     */
    private boolean continuesOracleIdentifier(char c) {
        return enableOraclePlSqlHeuristics
            && SqlScanSupport.isOracleIdentifierExtension(c)
            && (c == '$' || currentTokenType == TokenType.WORD)
            && endDelimiter.indexOf(c) < 0;
    }

    /**
     * Feeds a completed token to the block tracking and delimiter matchers, and
     * returns its statement when the token closes one.
     */
    private String completeToken() throws IOException {
        if (currentTokenBuf.length() == 0) {
            return null;
        }
        String token = currentTokenBuf.toString();
        currentTokenBuf.setLength(0);
        TokenType type = currentTokenType;
        currentTokenType = TokenType.NONE;
        if (isOracleSlashCandidate(token, type)) {
            String tail = peekSlashTerminatorTail();
            if (tail != null) {
                String slashEmitted = consumeSlashTerminator(token, tail);
                notePreviousToken(token);
                return slashEmitted;
            }
        }
        boolean startsComment = commentOpenerMatters(token) && opensComment(token, type);
        boolean commentOpener = awaitingFollower() && startsComment;
        // Anything but whitespace, a comment, or ';' after a sealing END means
        // no closing ';' is coming.
        if (noClosingSemicolonComing(token, type) && !commentOpener) {
            abandonClosingSemicolon();
        }
        // Where comments read as whitespace, a comment opener does not resolve a
        // pending BEGIN/END follower.
        updateBeginEndDepth(token, commentOpener && readsCommentsAsWhitespace()
            ? TokenType.WHITESPACE : type);
        if (noClosingSemicolonComing(token, type) && !commentOpener && endFollowerRulesOutSemicolon(token, type)) {
            abandonClosingSemicolon();
        }
        String emitted = null;
        if (plsqlClosingSemicolonPending && isSemicolon(token, type)) {
            emitted = keepClosingSemicolon();
        } else if (atTopLevel() && isDelimiterToken(token, startsComment)) {
            emitted = extractStatement();
            this.trailingCommentSkipPending = owesTrailingCommentScan();
            if (batchBoundaryPending) {
                // The next statement belongs to the batch after the GO boundary.
                this.batchIndex++;
                this.batchBoundaryPending = false;
            }
        }
        notePreviousToken(token);
        return emitted;
    }

    /**
     * Remembers a completed token, along with the buffer offset it ends at,
     * for the multi-character matchers.
     */
    private void notePreviousToken(String token) {
        this.previousToken = token;
        notePatternWindow(token, current.length());
    }

    /**
     * Records the pattern window: the text just consumed, and the buffer
     * offset it ends at, so a delimiter pattern can tell an adjacent
     * delimiter from one separated by skipped text.
     */
    private void notePatternWindow(String text, int end) {
        this.patternWindowToken = text;
        this.patternWindowEnd = end;
    }

    /**
     * Whether it matters that this token opens a comment: while a BEGIN, END,
     * or DECLARE awaits its follower, or for a top-level '/' when the delimiter
     * contains '/'.
     */
    private boolean commentOpenerMatters(String token) {
        return awaitingFollower() || "/".equals(token) && endDelimiter.indexOf('/') >= 0 && atTopLevel();
    }

    /**
     * Decides whether a completed token at top level closes the statement. A
     * token that opens a comment never does.
     */
    private boolean isDelimiterToken(String token, boolean startsComment) throws IOException {
        if (startsComment) {
            mergeAccumulator.setLength(0);
            return false;
        }
        return matchesDelimiter(token);
    }

    /**
     * Whether a comment opener counts as whitespace for a pending BEGIN/END
     * follower (T-SQL and Oracle).
     */
    private boolean readsCommentsAsWhitespace() {
        return tsqlEndSemantics || enableOraclePlSqlHeuristics;
    }

    /** Whether a sealed block awaits its ';', or a BEGIN, END, or DECLARE awaits its next word. */
    private boolean awaitingFollower() {
        return plsqlClosingSemicolonPending || endPending
            || beginPending && tsqlEndSemantics || beginNamePending
            || declarePending || declareTokenTwoCheck;
    }

    /** Whether a completed token is the statement-closing semicolon. */
    private static boolean isSemicolon(String token, TokenType type) {
        return type == TokenType.PUNCTUATION && ";".equals(token);
    }

    /**
     * Whether a sealed block awaits its ';' and this token is neither
     * whitespace nor that ';'.
     */
    private boolean noClosingSemicolonComing(String token, TokenType type) {
        return plsqlClosingSemicolonPending
            && type != TokenType.WHITESPACE && !isSemicolon(token, type);
    }

    /**
     * Whether a '/' or '-' token opens a comment, judged by peeking at the
     * following character, which is pushed back.
     */
    private boolean opensComment(String token, TokenType type) throws IOException {
        if (type != TokenType.PUNCTUATION || (!"/".equals(token) && !"-".equals(token))) {
            return false;
        }
        int ch = readNextChar();
        if (ch == -1) {
            return false;
        }
        char next = (char) ch;
        pushbackString(String.valueOf(next));
        return "/".equals(token) ? next == '*' : next == '-';
    }

    /**
     * Whether a token after a sealing END rules out the closing ';': any
     * non-word, a GO boundary, or the start of the delimiter.
     */
    private boolean endFollowerRulesOutSemicolon(String token, TokenType type) {
        if (type != TokenType.WORD) {
            return true;
        }
        if (mssqlGoBoundary && "GO".equalsIgnoreCase(token) && isGoLineStart(token)) {
            return true;
        }
        return endDelimiter.equalsIgnoreCase(token)
            || lowerRoot(endDelimiter).startsWith(lowerRoot(mergeAccumulator + token))
            || matchesDelimiterPattern(token);
    }

    /** Drops the pending close and leaves the PL/SQL DDL block. */
    private void abandonClosingSemicolon() {
        this.plsqlClosingSemicolonPending = false;
        exitPlsqlDdlBlock();
    }

    /**
     * Closes the sealed block at its ';', emitting the statement with the ';'
     * kept as part of it.
     */
    private String keepClosingSemicolon() {
        this.plsqlClosingSemicolonPending = false;
        exitPlsqlDdlBlock();
        this.matchedDelimiterLength = 0;
        String emitted = extractStatement();
        this.trailingCommentSkipPending = owesTrailingCommentScan();
        return emitted;
    }

    /**
     * Whether a trailing-comment scan is owed after the statement just
     * emitted: not when a GO boundary consumed its terminator, nor when the
     * statement ended at a line end.
     */
    private boolean owesTrailingCommentScan() {
        return trailingCommentSkipEnabled && !terminatorConsumed
            && lastTerminatorChar != '\n' && lastTerminatorChar != '\r';
    }

    /**
     * Tracks BEGIN/END pairs, CASE expressions, DECLARE prologues, and PL/SQL
     * DDL blocks, so block-internal semicolons do not split a stored program
     * body.
     */
    private void updateBeginEndDepth(String token, TokenType type) {
        // A label name after BEGIN or END CONVERSATION is not a keyword.
        boolean partOfLabelName = false;
        if (beginLabelPending) {
            partOfLabelName = resolveBeginLabelPending(token, type);
        }
        if (beginNamePending) {
            resolveBeginNamePending(token, type);
        }
        if (beginPending) {
            resolveBeginPending(token, type);
        }
        if (endConversationPending) {
            partOfLabelName = resolveEndConversationPending(token, type);
        }
        boolean consumedAsCaseCloser = false;
        if (endPending) {
            consumedAsCaseCloser = resolveEndPending(token, type);
        }
        if (declarePending) {
            resolveDeclarePending(token, type);
        } else if (declareTokenTwoCheck) {
            resolveDeclareTokenTwo(token, type);
        }
        if (type == TokenType.WORD && !consumedAsCaseCloser && !partOfLabelName) {
            handleBlockKeyword(token);
        }
    }

    /**
     * The keyword handling for BEGIN, END, DECLARE, and CASE, split from
     * {@link #updateBeginEndDepth}.
     */
    private void handleBlockKeyword(String word) {
        noteHostLanguage(word);
        advanceCreatePrefixScan(word);
        refineTriggerShape(word);
        trackLoopHeader(word);
        if (word.equalsIgnoreCase("BEGIN")) {
            if (inDeclarePrologue) {
                this.inDeclarePrologue = false;
                beginEndDepth++;
            } else {
                this.beginPending = true;
            }
        } else if (word.equalsIgnoreCase("END") && (beginEndDepth > 0 || inPlsqlDdlBlock)) {
            this.endPending = true;
        } else if (word.equalsIgnoreCase("DECLARE") && !inDeclarePrologue && !declarePending &&
            !declareTokenTwoCheck && beginEndDepth == 0 && enableOraclePlSqlHeuristics) {
            // The token after DECLARE decides whether a prologue opens.
            this.declarePending = true;
        } else if (word.equalsIgnoreCase("CASE") && beginEndDepth > 0) {
            caseDepth++;
        }
    }

    /**
     * Marks JAVA and MLE statements as host-language statements, whose
     * backslash escapes are honored.
     */
    private void noteHostLanguage(String word) {
        if (enableOraclePlSqlHeuristics
            && (word.equalsIgnoreCase("JAVA") || word.equalsIgnoreCase("MLE"))) {
            this.hostLanguageStatement = true;
        }
    }

    /**
     * Tracks a FOR or WHILE loop header inside a block, up to its LOOP keyword,
     * remembering the CASE depth at its start.
     */
    private void trackLoopHeader(String word) {
        if (!enableOraclePlSqlHeuristics) {
            return;
        }
        if (word.equalsIgnoreCase("LOOP")) {
            this.inLoopHeader = false;
        } else if (word.equalsIgnoreCase("FOR") || word.equalsIgnoreCase("WHILE")) {
            if (beginEndDepth > 0) {
                this.inLoopHeader = true;
                this.loopHeaderCaseDepth = caseDepth;
            }
        }
    }

    /**
     * Whether an END before {@code follower} LOOP closes a CASE opened in the
     * current loop header rather than a loop.
     */
    private boolean closesLoopBoundCase(String follower) {
        return enableOraclePlSqlHeuristics && follower.equalsIgnoreCase("LOOP")
            && inLoopHeader && caseDepth > loopHeaderCaseDepth;
    }

    /**
     * Advances the CREATE scan through the Oracle name-declaration prefix toward a
     * PL/SQL target, or TYPE, which opens a block only when BODY follows it.
     */
    private void advanceCreatePrefixScan(String word) {
        if (!enableOraclePlSqlHeuristics) {
            return;
        }
        // A block already owns the statement: the scan is spent for this one.
        if (inPlsqlDdlBlock || beginEndDepth > 0 || inDeclarePrologue) {
            this.createPrefixScan = -1;
            return;
        }
        if (createPrefixScan < 0) {
            if (word.equalsIgnoreCase("CREATE")) {
                this.createPrefixScan = 0;
            }
            return;
        }
        String upper = word.toUpperCase(Locale.ROOT);
        if (typeBodyPending) {
            this.typeBodyPending = false;
            if ("BODY".equals(upper)) {
                enterPlsqlDdlBlock("TYPE"); // CREATE TYPE BODY name
            } else {
                this.createPrefixScan = -1;
            }
            return;
        }
        if ("TYPE".equals(upper)) {
            this.typeBodyPending = true;
        } else if (PLSQL_DDL_TARGETS.contains(upper)) {
            enterPlsqlDdlBlock(upper);
        } else if (createPrefixScan < MAX_CREATE_PREFIX_SCAN && PLSQL_DDL_PREFIX_WORDS.contains(upper)) {
            this.createPrefixScan++;
        } else {
            this.createPrefixScan = -1;
        }
    }

    /** Leaves the open PL/SQL DDL block, clearing its state. */
    private void exitPlsqlDdlBlock() {
        this.inPlsqlDdlBlock = false;
        this.plsqlDdlBlockNeedsOuterEnd = false;
        this.plsqlDdlTarget = null;
        this.compoundPending = false;
    }

    /** Keeps a sealed block open to wait for its closing ';'. */
    private void awaitClosingSemicolon() {
        plsqlClosingSemicolonPending = true;
    }

    /**
     * Opens a PL/SQL DDL block for the named target (FUNCTION, PROCEDURE,
     * PACKAGE, TRIGGER, or TYPE for a type body).
     */
    private void enterPlsqlDdlBlock(String target) {
        this.inPlsqlDdlBlock = true;
        this.plsqlDdlTarget = target;
        // A package or type body holds nested subprograms, so it waits for an END
        // at depth zero.
        this.plsqlDdlBlockNeedsOuterEnd = "PACKAGE".equals(target) || "TYPE".equals(target);
        this.createPrefixScan = -1;
    }

    /**
     * Marks an open TRIGGER as a compound trigger ("COMPOUND TRIGGER"), whose
     * block waits for its outer END.
     */
    private void refineTriggerShape(String word) {
        if (compoundPending) {
            this.compoundPending = false;
            if (word.equalsIgnoreCase("TRIGGER")) {
                this.plsqlDdlBlockNeedsOuterEnd = true;
            }
            return;
        }
        if (inPlsqlDdlBlock && "TRIGGER".equals(plsqlDdlTarget) && beginEndDepth == 0) {
            if (word.equalsIgnoreCase("COMPOUND")) {
                this.compoundPending = true;
            }
        }
    }

    private static final Set<String> PLSQL_DDL_TARGETS =
        unmodifiableUpper("FUNCTION", "PROCEDURE", "PACKAGE", "TRIGGER");

    private static final Set<String> PLSQL_DDL_PREFIX_WORDS =
        unmodifiableUpper("OR", "REPLACE", "EDITIONABLE", "NONEDITIONABLE");

    private static final int MAX_BLANK_WINDOW = 256;

    private static Set<String> unmodifiableUpper(String... values) {
        Set<String> set = new HashSet<>();
        for (String v : values) {
            set.add(v.toUpperCase(Locale.ROOT));
        }
        return Collections.unmodifiableSet(set);
    }

    /**
     * Resolves the first non-whitespace token after a BEGIN. A transaction
     * keyword (TRANSACTION, TRAN, DIALOG, ...) opens no block but may be
     * followed by a name or label; anything else opens a block.
     */
    private void resolveBeginPending(String token, TokenType type) {
        if (type == TokenType.WHITESPACE) {
            return;
        }
        if (type == TokenType.WORD && isBeginTransactionFollower(token)) {
            this.beginPending = false;
            this.beginNamePending = enableOraclePlSqlHeuristics;
            this.beginLabelPending = tsqlEndSemantics;
            return;
        }
        beginEndDepth++;
        this.beginPending = false;
    }

    /**
     * Resolves the first non-whitespace token after an END. END CASE closes a
     * CASE and is reported as consumed; T-SQL END CONVERSATION starts a name;
     * END LOOP, END IF, and END WHILE close no block unless T-SQL semantics
     * apply or the LOOP closes a loop-header CASE; anything else closes the
     * innermost CASE or block.
     */
    private boolean resolveEndPending(String token, TokenType type) {
        if (type == TokenType.WHITESPACE) {
            return false;
        }
        if (type == TokenType.WORD && token.equalsIgnoreCase("CASE")) {
            caseDepth = Math.max(0, caseDepth - 1);
            endPending = false;
            return true;
        }
        if (isTsqlEndConversation(token, type)) {
            endPending = false;
            endConversationPending = true;
            return false;
        }
        if (type != TokenType.WORD || tsqlEndSemantics || !isEndInnerConstructFollower(token)
                || closesLoopBoundCase(token)) {
            countEndAsCloser();
        }
        endPending = false;
        return false;
    }

    /** Pops the region an END closes: an open CASE first, then a block. */
    private void countEndAsCloser() {
        if (caseDepth > 0) {
            caseDepth--;
        } else if (beginEndDepth > 0) {
            this.beginEndDepth--;
            if (beginEndDepth == 0 && inPlsqlDdlBlock && !plsqlDdlBlockNeedsOuterEnd) {
                plsqlClosingSemicolonPending = true;
            } else if (beginEndDepth == 0 && !inPlsqlDdlBlock && enableOraclePlSqlHeuristics) {
                // An Oracle anonymous block also closes at the ';' after its END.
                plsqlClosingSemicolonPending = true;
            }
        } else if (inPlsqlDdlBlock) {
            // An END at depth zero is the block's outer END.
            plsqlClosingSemicolonPending = true;
        }
    }

    /** Whether this token after END starts a T-SQL END CONVERSATION statement. */
    private boolean isTsqlEndConversation(String token, TokenType type) {
        return tsqlEndSemantics && caseDepth == 0 && type == TokenType.WORD && token.equalsIgnoreCase("CONVERSATION");
    }

    /**
     * Resolves a token after END CONVERSATION: identifier parts continue the
     * name and are reported as such; a ':' counts the END as a block closer.
     */
    private boolean resolveEndConversationPending(String token, TokenType type) {
        if (type == TokenType.WORD || mayContinueTsqlIdentifier(token, type)) {
            return true;
        }
        this.endConversationPending = false;
        if (type == TokenType.PUNCTUATION && ":".equals(token)) {
            countEndAsCloser();
        }
        return false;
    }

    /** Resolves the token after a BEGIN transaction word: a ':', '(', or '.' opens a block. */
    private void resolveBeginNamePending(String token, TokenType type) {
        if (type == TokenType.WHITESPACE) {
            return;
        }
        this.beginNamePending = false;
        if (type == TokenType.PUNCTUATION && token.length() == 1
                && ":(.".indexOf(token.charAt(0)) >= 0) {
            beginEndDepth++;
        }
    }

    /**
     * Resolves a token after a T-SQL BEGIN transaction word: identifier parts
     * continue the label and are reported as such; a ':' opens a block.
     */
    private boolean resolveBeginLabelPending(String token, TokenType type) {
        if (type == TokenType.WORD || mayContinueTsqlIdentifier(token, type)) {
            return true;
        }
        this.beginLabelPending = false;
        if (type == TokenType.PUNCTUATION && ":".equals(token)) {
            beginEndDepth++;
        }
        return false;
    }

    /** Whether a one-character punctuation token may continue a T-SQL identifier. */
    private static boolean mayContinueTsqlIdentifier(String token, TokenType type) {
        return type == TokenType.PUNCTUATION && token.length() == 1
            && SqlScanSupport.isTsqlIdentifierExtension(token.charAt(0));
    }

    /**
     * Resolves the first non-whitespace token after DECLARE: "@" (a T-SQL
     * variable) opens nothing, BEGIN opens the prologue's block, and another
     * word is checked once more.
     */
    private void resolveDeclarePending(String token, TokenType type) {
        if (type == TokenType.WHITESPACE) {
            return;
        }
        if (type == TokenType.PUNCTUATION && "@".equals(token)) {
            declarePending = false;
            return;
        }
        if (type == TokenType.WORD && token.equalsIgnoreCase("BEGIN")) {
            declarePending = false;
            inDeclarePrologue = true;
            return;
        }
        if (type == TokenType.WORD) {
            declarePending = false;
            declareTokenTwoCheck = true;
            return;
        }
        declarePending = false;
    }

    /**
     * Resolves the second word after DECLARE: CURSOR makes a cursor
     * declaration, any other word opens a DECLARE prologue.
     */
    private void resolveDeclareTokenTwo(String token, TokenType type) {
        if (type == TokenType.WHITESPACE) {
            return;
        }
        if (type == TokenType.WORD && token.equalsIgnoreCase("CURSOR")) {
            declareTokenTwoCheck = false;
            return;
        }
        if (type == TokenType.WORD) {
            declareTokenTwoCheck = false;
            inDeclarePrologue = true;
            return;
        }
        declareTokenTwoCheck = false;
    }

    private static boolean isBeginTransactionFollower(String word) {
        return word.equalsIgnoreCase("transaction")
            || word.equalsIgnoreCase("trans")
            || word.equalsIgnoreCase("tran")
            || word.equalsIgnoreCase("dialog")
            || word.equalsIgnoreCase("conversation")
            || word.equalsIgnoreCase("distributed");
    }

    private static boolean isEndInnerConstructFollower(String word) {
        return word.equalsIgnoreCase("LOOP")
            || word.equalsIgnoreCase("IF")
            || word.equalsIgnoreCase("WHILE");
    }

    /**
     * Checks whether the completed token ends the statement: a GO boundary, or
     * the configured single-character (e.g. {@code ;}) or multi-character
     * (e.g. {@code //}) delimiter.
     */
    private boolean matchesDelimiter(String piece) throws IOException {
        if (mssqlGoBoundary && "GO".equalsIgnoreCase(piece) && isGoLineStart(piece)) {
            int tailAppended = resolveGoBoundary();
            if (tailAppended >= 0) {
                this.matchedDelimiterLength = piece.length() + tailAppended;
                if (lastTerminatorChar != -1) {
                    // The character after GO belongs to the boundary.
                    this.terminatorConsumed = true;
                }
                mergeAccumulator.setLength(0);
                this.batchBoundaryPending = true;
                return true;
            }
        }
        if (endDelimiter.length() == 1) {
            return matchesSingleCharDelimiter(piece);
        }
        return matchesMultiCharDelimiter(piece);
    }

    /**
     * Whether a GO token starts its line: with {@code requireGoAtLineStart} it
     * must directly follow a line end or the start of input, otherwise only
     * spaces and tabs may precede it on its line.
     */
    private boolean isGoLineStart(String piece) {
        if (!goAtLineStartOnly) {
            return isLineCleanPrefix(piece);
        }
        int start = current.length() - piece.length();
        int before = start > 0 ? current.charAt(start - 1) : charBeforeCurrent;
        return before == -1 || before == '\n' || before == '\r';
    }

    /**
     * Whether only spaces and tabs precede the piece back to the previous
     * line end or the buffer's start.
     */
    private boolean isLineCleanPrefix(String piece) {
        int end = current.length() - piece.length();
        for (int i = end; i > 0; i--) {
            char c = current.charAt(i - 1);
            if (c == '\n' || c == '\r') {
                return true;
            }
            if (c != ' ' && c != '\t') {
                return false;
            }
        }
        return true;
    }

    /**
     * Decides whether a GO at line start ends its line, judged by the character
     * that broke the token and, for spaces, tabs, or comments, the rest of the line.
     *
     * @return the count of chars appended to this statement, or -1 if it was not a boundary.
     */
    private int resolveGoBoundary() throws IOException {
        if (lastTerminatorChar == -1) {
            return 0;
        }
        if (lastTerminatorChar == '\n' || lastTerminatorChar == '\r') {
            current.append((char) lastTerminatorChar);
            return 1;
        }
        if (handBackSemicolonAfterGo(lastTerminatorChar)) {
            return 0;
        }
        boolean tailTerminator = lastTerminatorChar == ' ' || lastTerminatorChar == '\t'
            || startsGoLineComment(lastTerminatorChar);
        if (!tailTerminator) {
            return -1;
        }
        String tail = peekGoBoundaryTail((char) lastTerminatorChar);
        return tail == null ? -1 : appendGoLine(tail);
    }

    /**
     * Appends the rest of a matched GO line to the statement, or, when its
     * comment is kept for the next statement, pushes that comment back.
     */
    private int appendGoLine(String tail) {
        boolean keepComment = goLineCommentPending;
        this.goLineCommentPending = false;
        if (!keepComment) {
            current.append((char) lastTerminatorChar).append(tail);
            return 1 + tail.length();
        }
        if (startsGoLineComment(lastTerminatorChar)) {
            pushbackString((char) lastTerminatorChar + tail);
            return 0;
        }
        pushbackString(tail);
        current.append((char) lastTerminatorChar);
        return 1;
    }

    private static boolean startsGoLineComment(int ch) {
        return ch == '-' || ch == '/';
    }

    /**
     * Reads the rest of a GO line to decide whether it is a batch boundary:
     * only whitespace, a repeat count, and comments may follow GO. A rejected
     * line's read-ahead is pushed back.
     *
     * @return the text read after GO, or null when the line is not a GO line
     */
    private String peekGoBoundaryTail(char terminator) throws IOException {
        this.peekTail.setLength(0);
        this.goCountStart = -1;
        this.goCountEnd = -1;
        GoLineTail tail = startsGoLineComment(terminator)
            ? commentTail(terminator)
            : scanGoLineTail();
        if (tail == GoLineTail.NOT_A_GO_LINE) {
            pushbackString(peekTail);
            return null;
        }
        this.goLineCommentPending =
            tail == GoLineTail.COMMENT && keepsGoLineCommentForNextStatement();
        reportRepeatCount();
        return peekTail.toString();
    }

    /** Reports a GO line's repeat count to the listener, if one is registered. */
    private void reportRepeatCount() {
        if (goRepeatCountListener != null && goCountStart >= 0) {
            goRepeatCountListener.accept(peekTail.substring(goCountStart, goCountEnd), batchIndex);
        }
    }

    /**
     * What follows GO on its line: nothing that makes it a GO line, only
     * whitespace and a count, or trailing comments.
     */
    private enum GoLineTail {
        NOT_A_GO_LINE, BLANK, COMMENT
    }

    /**
     * Reads a GO line's trailer: spaces, tabs, and one digit run (the repeat
     * count), up to the line end. Any other character is either a comment
     * opener or rejects the line.
     */
    private GoLineTail scanGoLineTail() throws IOException {
        boolean inCount = false;
        boolean afterCount = false;
        int ch = readNextChar();
        while (ch != -1) {
            if (handBackSemicolonAfterGo(ch)) {
                return GoLineTail.BLANK;
            }
            if (isLineEnd(ch)) {
                appendLineEnd(peekTail, ch);
                return GoLineTail.BLANK;
            }
            peekTail.append((char) ch);
            if (ch == ' ' || ch == '\t') {
                afterCount |= inCount;
            } else if (ch >= '0' && ch <= '9' && !afterCount && !goAtLineStartOnly) {
                recordCountDigit();
                inCount = true;
            } else {
                return startsGoLineComment(ch)
                    ? commentTail((char) ch)
                    : GoLineTail.NOT_A_GO_LINE;
            }
            ch = readNextChar();
        }
        return GoLineTail.BLANK;
    }

    /** Extends the repeat count's span in peekTail to the digit just read. */
    private void recordCountDigit() {
        if (goCountStart < 0) {
            goCountStart = peekTail.length() - 1;
        }
        goCountEnd = peekTail.length();
    }

    /** Classifies a GO line tail that starts with a possible comment opener. */
    private GoLineTail commentTail(char opener) throws IOException {
        return goLineEndsInComments(opener) ? GoLineTail.COMMENT : GoLineTail.NOT_A_GO_LINE;
    }

    /**
     * Whether a comment after GO is kept for the next statement; it is not when
     * trailing comments are skipped.
     */
    private boolean keepsGoLineCommentForNextStatement() {
        return !trailingCommentSkipEnabled;
    }

    /** Whether a block comment may follow GO on its line. */
    private boolean acceptsBlockCommentOnGoLine() {
        return goAtLineStartOnly;
    }

    /**
     * Whether the rest of the GO line, from {@code opener}, consists only of
     * comments and whitespace. Everything read is collected into peekTail.
     */
    private boolean goLineEndsInComments(char opener) throws IOException {
        int ch = opener;
        while (ch != -1 && !isLineEnd(ch)) {
            int second;
            if (!mayOpenGoLineComment(ch) || (second = readNextChar()) == -1) {
                return false;
            }
            peekTail.append((char) second);
            if (ch == '-' && second == '-') {
                // A line comment runs to the line end.
                appendRestOfLine(peekTail);
                return true;
            }
            if (ch != '/' || second != '*' || !consumeBlockCommentBody(peekTail)) {
                return false;
            }
            // The block comment closed: whatever follows it on the line decides next.
            ch = readAfterBlockComment();
        }
        return true;
    }

    /** Whether ch could start a GO line comment: always a line comment, block comments only when accepted. */
    private boolean mayOpenGoLineComment(int ch) {
        return ch == '-' || ch == '/' && acceptsBlockCommentOnGoLine();
    }

    /**
     * Reads the horizontal whitespace after a block comment into peekTail, and
     * returns the character it stopped at, also recorded there.
     */
    private int readAfterBlockComment() throws IOException {
        int ch = readNextChar();
        while (ch == ' ' || ch == '\t') {
            peekTail.append((char) ch);
            ch = readNextChar();
        }
        if (isLineEnd(ch)) {
            appendLineEnd(peekTail, ch);
        } else if (ch != -1) {
            peekTail.append((char) ch);
        }
        return ch;
    }

    /** Appends the rest of the line to buffer, through its line end or EOF. */
    private void appendRestOfLine(StringBuilder buffer) throws IOException {
        int ch = readNextChar();
        while (ch != -1) {
            if (isLineEnd(ch)) {
                appendLineEnd(buffer, ch);
                return;
            }
            buffer.append((char) ch);
            ch = readNextChar();
        }
    }

    /** Appends a line end to buffer, taking a CRLF pair as one line end. */
    private void appendLineEnd(StringBuilder buffer, int lineEnd) throws IOException {
        buffer.append((char) lineEnd);
        if (lineEnd != '\r') {
            return;
        }
        int next = readNextChar();
        if (next == '\n') {
            buffer.append('\n');
        } else if (next != -1) {
            pushbackString(String.valueOf((char) next));
        }
    }

    /**
     * When GO must start its line, pushes a ';' after GO back to the input and
     * reports that the GO line ended there.
     */
    private boolean handBackSemicolonAfterGo(int ch) {
        if (ch == ';' && goAtLineStartOnly) {
            pushbackString(";");
            return true;
        }
        return false;
    }

    /**
     * Whether the '/' that just completed is preceded on its line by nothing
     * but spaces and tabs, under the Oracle heuristics.
     */
    private boolean isOracleSlashCandidate(String token, TokenType type) {
        return enableOraclePlSqlHeuristics && type == TokenType.PUNCTUATION
            && "/".equals(token) && isLineCleanPrefix(token);
    }

    /**
     * Completes a '/' terminator the {@code tail} confirmed, closing the
     * statement and resetting all block state.
     */
    private String consumeSlashTerminator(String token, String tail) {
        current.append(tail);
        this.matchedDelimiterLength = token.length() + tail.length();
        resetPlsqlBlockState();
        return extractStatement();
    }

    /**
     * Looks ahead from a '/' to decide whether it is alone on its line: only
     * spaces, tabs, and carriage returns up to a newline or end of input.
     * Returns the text read, or null (with the text pushed back) otherwise.
     */
    private String peekSlashTerminatorTail() throws IOException {
        this.peekTail.setLength(0);
        int ch;
        while ((ch = readNextChar()) != -1) {
            char c = (char) ch;
            peekTail.append(c);
            if (c == '\n') {
                return peekTail.toString();
            }
            if (c != ' ' && c != '\t' && c != '\r') {
                pushbackString(peekTail); // the '/' is not a terminator
                return null;
            }
        }
        return peekTail.toString();
    }

    /**
     * Clears all block tracking state after a '/' terminator, so nothing from
     * the closed statement carries into the next one.
     */
    private void resetPlsqlBlockState() {
        exitPlsqlDdlBlock();
        this.plsqlClosingSemicolonPending = false;
        this.inDeclarePrologue = false;
        this.beginEndDepth = 0;
        this.caseDepth = 0;
        this.beginPending = false;
        this.endPending = false;
        this.endConversationPending = false;
        this.beginLabelPending = false;
        this.beginNamePending = false;
        this.inLoopHeader = false;
        this.declarePending = false;
        this.declareTokenTwoCheck = false;
        this.typeBodyPending = false;
        this.createPrefixScan = -1;
        mergeAccumulator.setLength(0);
    }

    /**
     * Whether a single-character delimiter token ends a statement. A '/'
     * delimiter only does so when the previous token ended a line.
     */
    private boolean matchesSingleCharDelimiter(String piece) {
        if ("/".equals(endDelimiter)
                && previousToken != null && !previousToken.endsWith("\n")) {
            return false;
        }
        if (!endDelimiter.equalsIgnoreCase(piece)) {
            return false;
        }
        this.matchedDelimiterLength = endDelimiter.length();
        return true;
    }

    /**
     * Whether a multi-character delimiter token ends a statement: the token
     * itself, the tokens merged since the delimiter's head, the regular
     * expression delimiter, or the delimiter after a whitespace token.
     */
    private boolean matchesMultiCharDelimiter(String piece) {
        if (endDelimiter.equalsIgnoreCase(piece)) {
            this.matchedDelimiterLength = piece.length();
            mergeAccumulator.setLength(0);
            return true;
        }
        // The delimiter may span several tokens.
        String candidate = mergeAccumulator.toString() + piece;
        if (endDelimiter.equalsIgnoreCase(candidate)) {
            this.matchedDelimiterLength = candidate.length();
            mergeAccumulator.setLength(0);
            return true;
        }
        if (lowerRoot(endDelimiter).startsWith(lowerRoot(candidate))) {
            mergeAccumulator.append(piece);
            return false;
        }
        // The merge broke off; this token may start a new one.
        mergeAccumulator.setLength(0);
        if (lowerRoot(endDelimiter).startsWith(lowerRoot(piece))) {
            mergeAccumulator.append(piece);
        }
        if (matchesDelimiterPattern(piece)) {
            this.matchedDelimiterLength = patternWindowToken.length() + piece.length();
            mergeAccumulator.setLength(0);
            return true;
        }
        if (previousToken != null && whitespacePrefixedDelimiterMatch(previousToken + piece)) {
            this.matchedDelimiterLength = previousToken.length() + piece.length();
            mergeAccumulator.setLength(0);
            return true;
        }
        return false;
    }

    private static String lowerRoot(String value) {
        return value.toLowerCase(Locale.ROOT);
    }

    /** Whether the pattern window plus this token matches the regular-expression delimiter. */
    private boolean matchesDelimiterPattern(String piece) {
        if (delimiterMatcher == null || !patternWindowAdjoins(piece) || continuesOssIdentifier(piece)
            || leftToSlashRule(piece)) {
            return false;
        }
        delimiterMatcher.reset(boundedWindow() + piece);
        return delimiterMatcher.matches();
    }

    /**
     * Whether a word token was broken off by '.', '$', '@', or '#' and so
     * continues an identifier rather than starting a delimiter.
     */
    private boolean continuesOssIdentifier(String piece) {
        return isWordChar(piece.charAt(piece.length() - 1)) && lastTerminatorChar != -1
                && ".$@#".indexOf(lastTerminatorChar) >= 0;
    }

    /** Whether a '/' token is left to the Oracle '/' terminator rule. */
    private boolean leftToSlashRule(String piece) {
        return enableOraclePlSqlHeuristics && "/".equals(piece);
    }

    /** The pattern window, with an all-whitespace window cut to its last MAX_BLANK_WINDOW characters. */
    private String boundedWindow() {
        int length = patternWindowToken.length();
        if (length > MAX_BLANK_WINDOW && isRegexWhitespace(patternWindowToken)) {
            return patternWindowToken.substring(length - MAX_BLANK_WINDOW);
        }
        return patternWindowToken;
    }

    private static boolean isRegexWhitespace(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (" \t\n\u000B\f\r".indexOf(text.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    /** Whether the pattern window ends right where this token starts. */
    private boolean patternWindowAdjoins(String piece) {
        return patternWindowToken != null && patternWindowEnd == current.length() - piece.length()
                && patternWindowEnd >= patternWindowToken.length();
    }

    /** Whether the combined text is the delimiter preceded by nothing but whitespace. */
    private boolean whitespacePrefixedDelimiterMatch(String combined) {
        if (combined.length() < endDelimiter.length()) {
            return false;
        }
        int delimStart = combined.length() - endDelimiter.length();
        if (!combined.regionMatches(true, delimStart, endDelimiter, 0, endDelimiter.length())) {
            return false;
        }
        for (int i = 0; i < delimStart; i++) {
            if (!Character.isWhitespace(combined.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The number of line ends between the end of the last statement's content
     * and the end of the text it consumed, delimiter included.
     */
    public int getLastDelimiterLineEnds() {
        return lastDelimiterLineEnds;
    }

    /** Emits the buffered text before the matched delimiter and resets the buffer. */
    private String extractStatement() {
        this.emissionBatchIndex = batchIndex;
        captureRawRegion();
        int delimiterStart = current.length() - matchedDelimiterLength;
        this.lastDelimiterLineEnds = countLineEnds(contentEndBefore(delimiterStart), current.length());
        return trimAndExtract(delimiterStart);
    }

    /**
     * The offset just past the last character before {@code end} that is not
     * whitespace or a control character.
     */
    private int contentEndBefore(int end) {
        int contentEnd = end;
        while (contentEnd > 0 && current.charAt(contentEnd - 1) <= ' ') {
            contentEnd--;
        }
        return contentEnd;
    }

    /** Counts line ends in {@code current} across {@code [fromInclusive, toExclusive)}. */
    private int countLineEnds(int fromInclusive, int toExclusive) {
        int count = 0;
        for (int i = fromInclusive; i < toExclusive; i++) {
            if (current.charAt(i) == '\n') {
                count++;
            }
        }
        return count;
    }

    /**
     * Records the raw text this statement consumed, when tracking is on. A GO
     * boundary's text is left out; any other delimiter is included.
     */
    private void captureRawRegion() {
        if (!trackBatches) {
            return;
        }
        int end = batchBoundaryPending ? current.length() - matchedDelimiterLength
                                       : current.length();
        this.pendingRawText = end > 0 ? current.substring(0, end) : null;
    }

    /** Extracts the buffer up to {@code endExclusive}, trimmed, and clears the buffer; null when empty. */
    private String trimAndExtract(int endExclusive) {
        int start = 0;
        while (start < endExclusive && isTrimmable(current.charAt(start))) {
            start++;
        }
        int end = endExclusive;
        while (end > start && isTrimmable(current.charAt(end - 1))) {
            end--;
        }
        String stmt = end > start ? current.substring(start, end) : null;
        this.hostLanguageStatement = false;
        // Remember the last buffered character for the next GO line-start check.
        if (current.length() > 0) {
            this.charBeforeCurrent = current.charAt(current.length() - 1);
        }
        current.setLength(0);
        return stmt;
    }

    /** Whether a character trims off an extracted statement's ends: whitespace, control characters, or a BOM. */
    private boolean isTrimmable(char c) {
        return c <= ' ' || (bomTrimEnabled && c == BYTE_ORDER_MARK);
    }

    /** True when no string, comment, identifier quote, or block is open. */
    private boolean atTopLevel() {
        return !inSingleQuote && !inDoubleQuote && !inLineComment
               && !inBlockComment && !inBracketedIdentifier
               && !qQuoteOpenerPending && !inQQuote && !inDollarQuote
               && beginEndDepth == 0 && !inDeclarePrologue
               && !inPlsqlDdlBlock && !plsqlClosingSemicolonPending;
    }

    /** The character just written to the buffer, or 0 when none has been. */
    private char previousChar() {
        return current.length() > 0 ? current.charAt(current.length() - 1) : 0;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
