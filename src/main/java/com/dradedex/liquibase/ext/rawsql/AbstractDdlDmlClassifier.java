package com.dradedex.liquibase.ext.rawsql;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Shared statement-level classification. Dialect subclasses supply the keyword tables and
 * may add their own classification ahead of the shared rules.
 */
public abstract class AbstractDdlDmlClassifier implements DdlDmlClassifier {
    /** Words that, right after {@code BEGIN}, make it a transaction-control statement. */
    private static final Set<String> BEGIN_TRANSACTION_FOLLOWERS = unmodifiableUpper(
            "TRANSACTION", "TRAN", "TRANS",
            "DIALOG", "CONVERSATION",
            "DISTRIBUTED");

    /** How many leading tokens classification reads. */
    private static final int MAX_LOOKAHEAD_TOKENS = 6;

    /**
     * Words that, right after {@code PACKAGE BODY} or {@code TYPE BODY}, are clauses rather
     * than an object name.
     */
    private static final Set<String> CLAUSES_AFTER_NAME = unmodifiableUpper(
            "AS", "IS", "UNDER", "AUTHID",
            "FORCE", "OID", "ACCESSIBLE",
            "SHARING", "DEFAULT");

    /** Length of the hash fingerprint appended when name parts had characters replaced. */
    private static final int REPLACED_NAME_FINGERPRINT_LENGTH = 8;

    /** The longest changeset id produced. */
    static final int MAX_CHANGESET_ID_LENGTH = 255;

    /** Length of the hash fingerprint a capped identifier ends in. */
    private static final int ID_FINGERPRINT_LENGTH = 12;

    /**
     * The {@link #statementStartKeywords()} answer: the dialect tables plus {@code BEGIN}.
     * Derived once from the subclass hooks below.
     */
    private volatile Set<String> statementStartKeywords;

    @Override
    public StatementType classify(final String sql) {
        if (sql == null) {
            return StatementType.UNRECOGNIZED;
        }
        final boolean nestedComments = nestsBlockComments();
        // Only the first six word or identifier tokens are read; punctuation and numbers are
        // skipped and don't count toward the six.
        final String[] tokens = firstTokens(sql, MAX_LOOKAHEAD_TOKENS, nestedComments);
        if (tokens.length == 0) {
            return StatementType.UNRECOGNIZED;
        }
        // A dialect's own verdict goes before the shared lookahead and keyword tables.
        final StatementType dialectSpecific = dialectSpecificClassification(tokens);
        if (dialectSpecific != null) {
            return dialectSpecific;
        }
        final StatementType compound = classifyByLookahead(sql, tokens);
        return compound != null ? compound : classifyByFirstToken(tokens[0]);
    }

    /**
     * A dialect-specific verdict from the leading tokens, consulted before the token lookahead
     * and the first-token tables; null falls through to them.
     */
    protected StatementType dialectSpecificClassification(final String[] tokens) {
        return null;
    }

    /**
     * Forms the first token alone cannot resolve: {@code BEGIN} followed by a transaction word,
     * otherwise a block, and {@code SET TRANSACTION}.
     */
    private StatementType classifyByLookahead(final String sql, final String[] tokens) {
        final String first = tokens[0];
        final String follower = tokens.length > 1 ? tokens[1] : null;
        if ("BEGIN".equals(first)) {
            // BEGIN with any other follower, or none, is a block: "BEGIN TRANSACTION" is control,
            // "BEGIN NULL; END" is a block, and "BEGIN TRANSACTIONS" runs on and is a block too.
            final boolean isTransaction = follower != null && BEGIN_TRANSACTION_FOLLOWERS.contains(follower)
                    && !followerRunsOn(sql) && !beginFollowerIsName(sql);
            return isTransaction ? StatementType.TRANSACTION_CONTROL : StatementType.PLSQL_BLOCK;
        }
        if ("SET".equals(first) && "TRANSACTION".equals(follower)) {
            return StatementType.TRANSACTION_CONTROL;
        }
        return null;
    }

    /**
     * What the first token alone decides, checking the tables in order: DDL, DML,
     * transaction control, then PL/SQL block starts.
     */
    private StatementType classifyByFirstToken(final String first) {
        if (ddlKeywords().contains(first)) {
            return StatementType.DDL;
        }
        if (dmlKeywords().contains(first)) {
            return StatementType.DML;
        }
        if (transactionControlKeywords().contains(first)) {
            return StatementType.TRANSACTION_CONTROL;
        }
        if (plsqlBlockStartKeywords().contains(first)) {
            return StatementType.PLSQL_BLOCK;
        }
        return StatementType.UNRECOGNIZED;
    }

    /**
     * Whether the dialect reads the word after {@code BEGIN} as a name, making the statement a
     * block rather than transaction control. False by default.
     */
    protected boolean beginFollowerIsName(final String sql) {
        return false;
    }

    /** Whether a letter or digit directly follows the transaction word after {@code BEGIN}. */
    private boolean followerRunsOn(final String sql) {
        final SqlTokenScanner.Token token = followerWord(new SqlTokenScanner(sql, nestsBlockComments()));
        // Checks the code point right after the scanned word, so a scanner stopping early on
        // "TRANSACTION1" still yields a block.
        return token != null && token.end() < sql.length()
                && Character.isLetterOrDigit(sql.codePointAt(token.end()));
    }

    /**
     * Whether the transaction word after {@code BEGIN} is used as a name: it continues as an
     * Oracle identifier, a comment stands between it and {@code BEGIN}, or it is followed by
     * {@code :}, {@code (} or {@code .}.
     */
    protected static boolean followerUsedAsName(final String sql) {
        // Block comments are scanned without nesting here, whatever the dialect does.
        final SqlTokenScanner scanner = new SqlTokenScanner(sql, false);
        final SqlTokenScanner.Token token = followerWord(scanner);
        if (token == null) {
            return false;
        }
        // An Oracle identifier character right after the word, e.g. "TRAN$X", makes it a name.
        if (continuesOracleIdentifier(sql, token.end())) {
            return true;
        }
        if (commentBefore(sql, token)) {
            return true;
        }
        final SqlTokenScanner.Token following = scanner.next();
        if (following == null) {
            return false;
        }
        // Only the first character of the next punctuation token is checked, so e.g. "BEGIN
        // tran.x" or "BEGIN tran(" count as names.
        return following.kind() == SqlTokenScanner.Kind.PUNCTUATION && ":(.".indexOf(following.text().charAt(0)) >= 0;
    }

    /**
     * Whether the transaction word after {@code BEGIN}, together with any T-SQL identifier
     * characters after it, is directly followed by a colon, i.e. it is a label.
     */
    protected static boolean followerStartsLabel(final String sql, final boolean nestsBlockComments) {
        final SqlTokenScanner.Token token = followerWord(new SqlTokenScanner(sql, nestsBlockComments));
        if (token == null) {
            return false;
        }
        int i = token.end();
        // T-SQL identifier characters are skipped first, so "BEGIN TRAN@x:" is a label too and the
        // colon must follow at once.
        while (i < sql.length() && continuesTsqlIdentifier(sql.charAt(i))) {
            i++;
        }
        return i < sql.length() && sql.charAt(i) == ':';
    }

    /** The word after a leading BEGIN if it is a transaction follower, else null. */
    private static SqlTokenScanner.Token followerWord(final SqlTokenScanner scanner) {
        final SqlTokenScanner.Token begin = scanner.next();
        final SqlTokenScanner.Token follower = scanner.next();
        return begin != null && begin.isWord("BEGIN") && follower != null
                && follower.kind() == SqlTokenScanner.Kind.WORD
                && BEGIN_TRANSACTION_FOLLOWERS.contains(follower.text().toUpperCase(Locale.ROOT))
                ? follower : null;
    }

    /** True when anything other than whitespace stands between BEGIN and its follower word. */
    private static boolean commentBefore(final String statement, final SqlTokenScanner.Token follower) {
        // The first token is BEGIN here because followerWord has already matched it, so next() is
        // not null.
        final int afterBegin = new SqlTokenScanner(statement, false).next().end();
        for (int i = afterBegin; i < follower.start(); i++) {
            if (!Character.isWhitespace(statement.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the character at {@code end} extends an Oracle identifier. */
    private static boolean continuesOracleIdentifier(final String sql, final int end) {
        return end < sql.length() && SqlScanSupport.isOracleIdentifierExtension(sql.charAt(end));
    }

    /** Whether the character can continue a T-SQL identifier. */
    private static boolean continuesTsqlIdentifier(final char c) {
        return SqlScanSupport.isWordChar(c)
                || Character.isLetterOrDigit(c)
                || SqlScanSupport.isTsqlIdentifierExtension(c);
    }

    /** The object kinds this dialect's repeatable statements create. Empty by default. */
    protected Set<String> repeatableObjectKinds() {
        return Collections.emptySet();
    }

    @Override
    public String repeatableObjectId(final String sql) {
        if (!isRepeatable(sql)) {
            return null;
        }
        // A dialect with repeatable statements must name their object kinds.
        final Set<String> kinds = repeatableObjectKinds();
        // A dialect that reports repeatable statements but lists no kinds throws rather than
        // giving no id.
        if (kinds.isEmpty()) {
            throw new IllegalStateException(getClass().getName()
                    + " accepts repeatable statements but names no repeatable object kinds; override repeatableObjectKinds()");
        }
        return objectIdAfterKind(sql, kinds, nestsBlockComments());
    }

    /**
     * The id of the object named after the first of {@code objectKinds} in the statement: the
     * lowercased kind ({@code package_body}/{@code type_body} for bodies) followed by each
     * lowercased part of the qualified name, joined by dots. Characters outside
     * {@code [a-z0-9_$#]} become {@code _} and add a fingerprint of the original name; the id
     * is capped at {@link #MAX_CHANGESET_ID_LENGTH}. Null when no kind or name is found.
     */
    protected static String objectIdAfterKind(final String sql, final Set<String> objectKinds,
                                              final boolean nestsBlockComments) {
        if (sql == null) {
            return null;
        }
        final SqlTokenScanner scanner = new SqlTokenScanner(sql, nestsBlockComments);
        final SqlTokenScanner.Token kind = nextKind(scanner, objectKinds);
        if (kind == null) {
            return null;
        }
        final String objectKind = objectKind(sql, kind, scanner);
        final List<String> nameParts = qualifiedNameParts(sql, scanner);
        // A kind with no name after it gives null rather than a bare kind id.
        return nameParts.isEmpty() ? null : capChangeSetId(joinIdParts(objectKind, nameParts));
    }

    /** The next word token naming one of the object kinds. */
    private static SqlTokenScanner.Token nextKind(final SqlTokenScanner scanner, final Set<String> objectKinds) {
        SqlTokenScanner.Token token = scanner.next();
        while (token != null && !(token.kind() == SqlTokenScanner.Kind.WORD
                && objectKinds.contains(token.text().toUpperCase(Locale.ROOT)))) {
            token = scanner.next();
        }
        return token;
    }

    /** kind.part1.part2..., with a fingerprint appended when any part had characters replaced. */
    private static String joinIdParts(final String kind, final List<String> nameParts) {
        final StringBuilder id = new StringBuilder(kind);
        boolean outOfSet = false;
        for (final String part : nameParts) {
            final String kept = asciiIdPart(part);
            // A part counts as replaced when the rendering differs, e.g. upper case left by a
            // delimited name or non-ASCII letters.
            outOfSet |= !kept.equals(part);
            id.append('.').append(kept);
        }
        if (outOfSet) {
            // The fingerprint hashes the parts as written, so "a b" and "a-b" both become a_b but
            // get different 8-hex suffixes.
            id.append('.').append(sha256Hex(String.join(".", nameParts)), 0, REPLACED_NAME_FINGERPRINT_LENGTH);
        }
        return id.toString();
    }

    /**
     * The lowercased object kind; {@code package} and {@code type} followed by {@code BODY} and
     * a name become {@code package_body}/{@code type_body}.
     */
    private static String objectKind(final String sql, final SqlTokenScanner.Token kind, final SqlTokenScanner scanner) {
        final String objectKind = kind.text().toLowerCase(Locale.ROOT);
        if (!objectKind.equals("package") && !objectKind.equals("type")) {
            return objectKind;
        }
        // The position is saved so that when BODY isn't followed by a name, as in "TYPE body AS
        // ...", the word BODY itself is read as the name.
        final int afterKind = scanner.position();
        final SqlTokenScanner.Token body = scanner.next();
        if (body != null && body.isWord("BODY") && startsName(sql, scanner.next())) {
            // The scanner returns to just after BODY so the name token just looked at is read
            // again as the first name part.
            scanner.reset(body.end());
            return objectKind + "_body";
        }
        scanner.reset(afterKind);
        return objectKind;
    }

    /** Whether a token can begin an object name -- a delimited identifier, or an undelimited
     *  one that is not one of {@link #CLAUSES_AFTER_NAME}. */
    private static boolean startsName(final String sql, final SqlTokenScanner.Token token) {
        if (token == null) {
            return false;
        }
        if (token.kind() == SqlTokenScanner.Kind.DELIMITED_IDENTIFIER) {
            return true;
        }
        // A non-word token can still start a name when it is a substitution variable such as &name
        // or ${x}.
        return startsUndelimitedName(sql, token.start())
                && (token.kind() != SqlTokenScanner.Kind.WORD
                || !CLAUSES_AFTER_NAME.contains(token.text().toUpperCase(Locale.ROOT)));
    }

    /** The lowercased dot-separated parts of the object name; a dot not followed by a name
     *  ends the list. */
    private static List<String> qualifiedNameParts(final String sql, final SqlTokenScanner scanner) {
        final List<String> parts = new ArrayList<>();
        String part = namePart(sql, scanner);
        while (part != null) {
            parts.add(part.toLowerCase(Locale.ROOT));
            final int afterName = scanner.position();
            final SqlTokenScanner.Token dot = scanner.next();
            if (dot == null || !dot.isPunctuation('.')) {
                // The scanner goes back so a dot not followed by a name, or any other token, isn't
                // taken in.
                scanner.reset(afterName);
                break;
            }
            part = namePart(sql, scanner);
        }
        return parts;
    }

    /** The next object-name part after the scanner's position, or null with the scanner unmoved. */
    private static String namePart(final String sql, final SqlTokenScanner scanner) {
        final int start = scanner.position();
        final SqlTokenScanner.Token token = scanner.next();
        if (token != null && token.kind() == SqlTokenScanner.Kind.DELIMITED_IDENTIFIER) {
            // The quotes are cut off without unescaping doubled quotes; a token shorter than two
            // characters gives an empty part.
            return token.text().length() >= 2 ? token.text().substring(1, token.text().length() - 1) : "";
        }
        if (token != null && startsUndelimitedName(sql, token.start())) {
            // The raw text, substitution variables included.
            final int end = undelimitedNameEnd(sql, token.start());
            scanner.reset(end);
            return sql.substring(token.start(), end);
        }
        scanner.reset(start);
        return null;
    }

    /** Whether a non-delimited name starts here: a letter, _, #, or a substitution variable. */
    private static boolean startsUndelimitedName(final String sql, final int start) {
        // The caller passes the start of a token, so start is within the text.
        final int codePoint = sql.codePointAt(start);
        return Character.isLetter(codePoint) || codePoint == '_' || codePoint == '#'
                || substitutionVariableEnd(sql, start) > start;
    }

    /** The end of an undelimited object name starting here, substitution variables included. */
    private static int undelimitedNameEnd(final String sql, final int start) {
        int end = start;
        while (end < sql.length()) {
            final int variableEnd = substitutionVariableEnd(sql, end);
            final int codePoint = sql.codePointAt(end);
            if (variableEnd > end) {
                end = variableEnd;
            } else if (Character.isLetterOrDigit(codePoint) || codePoint == '_'
                    || Character.isBmpCodePoint(codePoint) && SqlScanSupport.isTsqlIdentifierExtension((char) codePoint)) {
                end += Character.charCount(codePoint);
            } else {
                break;
            }
        }
        return end;
    }

    /** The end of a {@code ${...}}, {@code $(...)} or {@code &name}/{@code &&name} variable starting here, or {@code start} if none. */
    private static int substitutionVariableEnd(final String sql, final int start) {
        if (sql.startsWith("${", start) || sql.startsWith("$(", start)) {
            final int close = sql.indexOf(sql.charAt(start + 1) == '{' ? '}' : ')', start + 2);
            // An unclosed ${ or $( isn't a variable, and the name then ends before the $.
            return close < 0 ? start : close + 1;
        }
        if (sql.charAt(start) == '&') {
            int end = sql.startsWith("&&", start) ? start + 2 : start + 1;
            while (end < sql.length() && SqlScanSupport.isWordChar(sql.charAt(end))) {
                end++;
            }
            // A trailing dot ends an &-variable, as in &schema.tbl, so the dot is part of it and
            // not a name separator.
            return end < sql.length() && sql.charAt(end) == '.' ? end + 1 : end;
        }
        return start;
    }

    /** The id-safe rendering of a name part: {@code [a-z0-9_$#]} pass through, anything else
     *  becomes {@code _}. */
    private static String asciiIdPart(final String part) {
        final StringBuilder rendered = new StringBuilder(part.length());
        part.codePoints().forEach(codePoint -> {
            final boolean keep = codePoint >= 'a' && codePoint <= 'z' || codePoint >= '0' && codePoint <= '9'
                    || codePoint == '_' || codePoint == '$' || codePoint == '#';
            // The cast is used only for kept code points, which are all ASCII.
            rendered.append(keep ? (char) codePoint : '_');
        });
        return rendered.toString();
    }

    /**
     * Caps a changeset id at {@link #MAX_CHANGESET_ID_LENGTH}: shorter ids pass unchanged,
     * longer ones are cut and end in a hash fingerprint of the full id.
     */
    static String capChangeSetId(final String id) {
        if (id.length() <= MAX_CHANGESET_ID_LENGTH) {
            return id;
        }
        final String fingerprint = sha256Hex(id).substring(0, ID_FINGERPRINT_LENGTH);
        // 255 - 12 - 1 = 242 characters are kept, then a dot and 12 hex, so a capped id is exactly
        // 255 long.
        final int keep = MAX_CHANGESET_ID_LENGTH - ID_FINGERPRINT_LENGTH - 1;
        return id.substring(0, keep) + '.' + fingerprint;
    }

    private static String sha256Hex(final String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    @Override
    public Set<String> statementStartKeywords() {
        // The lazy build can race, but every thread builds an equal set, so a duplicate build is
        // harmless.
        Set<String> cached = statementStartKeywords;
        if (cached == null) {
            final Set<String> all = new HashSet<>();
            all.addAll(ddlKeywords());
            all.addAll(dmlKeywords());
            all.addAll(transactionControlKeywords());
            all.addAll(plsqlBlockStartKeywords());
            all.addAll(nonClassifyingStatementStartKeywords());
            // BEGIN always starts a statement; classify() decides by lookahead what kind.
            all.add("BEGIN");
            cached = Collections.unmodifiableSet(all);
            this.statementStartKeywords = cached;
        }
        return cached;
    }

    /** DDL statement-start keywords. */
    protected abstract Set<String> ddlKeywords();

    /** DML statement-start keywords. */
    protected abstract Set<String> dmlKeywords();

    /** Transaction-control statement-start keywords. */
    protected abstract Set<String> transactionControlKeywords();

    /** PL/SQL block statement-start keywords. */
    protected abstract Set<String> plsqlBlockStartKeywords();

    /** Statement-start words that are not classified but still mark the start of a statement. */
    protected Set<String> nonClassifyingStatementStartKeywords() {
        return Collections.emptySet();
    }

    /**
     * The statement's first two uppercased word tokens; punctuation and numbers are skipped.
     */
    static String[] firstTwoTokens(final String sql) {
        return firstTokens(sql, 2);
    }

    /** As {@link #firstTwoTokens} with an explicit depth, without nested block comments. */
    protected static String[] firstTokens(final String sql, final int maxTokens) {
        return firstTokens(sql, maxTokens, false);
    }

    /** As {@link #firstTokens(String, int)}, honoring a dialect's block-comment nesting. */
    protected static String[] firstTokens(
            final String sql, final int maxTokens, final boolean nestsBlockComments) {
        final List<String> tokens = new ArrayList<>(maxTokens);
        final SqlTokenScanner scanner = new SqlTokenScanner(sql, nestsBlockComments);
        SqlTokenScanner.Token token = scanner.next();
        // At most maxTokens kept tokens; the scan stops at the first one past the limit.
        while (token != null && tokens.size() < maxTokens) {
            if (token.kind() != SqlTokenScanner.Kind.PUNCTUATION
                    && token.kind() != SqlTokenScanner.Kind.NUMBER) {
                tokens.add(token.text().toUpperCase(Locale.ROOT));
            }
            token = scanner.next();
        }
        return tokens.toArray(new String[0]);
    }

    private static Set<String> unmodifiableUpper(final String... values) {
        final Set<String> set = new HashSet<>();
        for (final String value : values) {
            set.add(value.toUpperCase(Locale.ROOT));
        }
        return Collections.unmodifiableSet(set);
    }
}
