package com.dradedex.liquibase.ext.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Analyzes SQL content to detect PL/SQL blocks and DDL statements
 * that require slash terminators in SqlPlus, and determines if
 * the current statement separator is appropriate for those objects.
 */
public final class SqlPlusContentAnalyzer {

    /**
     * Throwing blocks instantiation even when the constructor is reached through reflection.
     */
    private SqlPlusContentAnalyzer() {
        throw new UnsupportedOperationException("Utility class");
    }

    public enum FixType {
        APPEND_SLASH,      // Add '/' terminator
        REMOVE_SEMICOLON,  // Remove ';' before '/'
        NONE              // No auto-fix available
    }

    /**
     * Result of slash requirement analysis
     */
    public static class SlashAnalysisResult {
        private final boolean hasSlashIssues;
        private final String detectedConstructs;
        private final String recommendationReason;
        /** True when the specific slash issue can be auto-corrected. */
        private final boolean isAutoCorrectable;
        private final FixType fixType;

        /**
         * Defaults to not auto-correctable with FixType.NONE.
         */
        public SlashAnalysisResult(boolean hasSlashIssues,
                                   String detectedConstructs,
                                   String recommendationReason) {
            this(hasSlashIssues, detectedConstructs, recommendationReason, false, FixType.NONE);
        }

        /**
         * Keeps FixType.NONE even when isAutoCorrectable is true.
         */
        public SlashAnalysisResult(boolean hasSlashIssues,
                                   String detectedConstructs,
                                   String recommendationReason,
                                   boolean isAutoCorrectable) {
            this(hasSlashIssues, detectedConstructs, recommendationReason, isAutoCorrectable, FixType.NONE);
        }

        public SlashAnalysisResult(boolean hasSlashIssues,
                                   String detectedConstructs,
                                   String recommendationReason,
                                   boolean isAutoCorrectable,
                                   FixType fixType) {
            this.hasSlashIssues = hasSlashIssues;
            this.detectedConstructs = detectedConstructs;
            this.recommendationReason = recommendationReason;
            this.isAutoCorrectable = isAutoCorrectable;
            this.fixType = fixType;
        }

        public boolean hasSlashIssues() { return hasSlashIssues; }
        public String getDetectedConstructs() { return detectedConstructs; }
        public String getRecommendationReason() { return recommendationReason; }
        public boolean isAutoCorrectable() { return isAutoCorrectable; }
        public FixType getFixType() { return fixType; }

        /**
         * Returns true only when there are slash issues AND at least one
         * cannot be resolved by auto-correction and must block execution.
         */
        public boolean hasGenuineSlashIssues() {
            // Fixable issues do not block. This returns true only when an issue exists and
            // isAutoCorrectable is false.
            return hasSlashIssues && !isAutoCorrectable;
        }

        @Override
        public String toString() {
            return String.format("SlashAnalysisResult{hasIssues=%s, constructs='%s', reason='%s', autoCorrectable=%s, fixType=%s}",
                hasSlashIssues, detectedConstructs, recommendationReason, isAutoCorrectable, fixType);
        }
    }

    // Patterns for detecting different SQL constructs that need slash terminators
    private static final Pattern CREATE_STORED_OBJECT_PATTERN = Pattern.compile(
        // Must be at line start (^) or after a ';' and followed by a real CREATE statement — prevents
        // matching the *word* "create" inside body text like "select create_ts from t".
        "(?i)(?:^|;)\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?(?:(?:NON)?EDITIONABLE\\s+)?" +
        "(?:PROCEDURE|FUNCTION|PACKAGE(?:\\s+BODY)?|TRIGGER)\\b",
        Pattern.CASE_INSENSITIVE | Pattern.MULTILINE
    );

    private static final Pattern ANONYMOUS_BLOCK_PATTERN = Pattern.compile(
        // Anonymous DECLARE/BEGIN block: DECLARE or BEGIN must be at the start of a line.
        "(?i)^\\s*(?:DECLARE|BEGIN)\\b",
        Pattern.CASE_INSENSITIVE | Pattern.MULTILINE
    );

    private static final Pattern BEGIN_END_BLOCK_PATTERN = Pattern.compile(
        "(?i)\\bBEGIN\\b.*\\bEND\\s*;?\\s*$",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE
    );

    private static final Pattern TYPE_DEFINITION_PATTERN = Pattern.compile(
        "(?i)(?:^|;)\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?(?:(?:NON)?EDITIONABLE\\s+)?TYPE\\b",
        Pattern.CASE_INSENSITIVE | Pattern.MULTILINE
    );

    // Pattern for detecting slash terminators
    private static final Pattern SLASH_TERMINATOR_PATTERN = Pattern.compile(
        "(?m)^\\s*/\\$?\\s*$"
    );

    // Detect constructs that are executed in PL/SQL mode by SqlPlus
    private static final Pattern PLSQL_MODE_LEAD_PATTERN = Pattern.compile(
        "(?:<<\\s*\\w+\\s*>>\\s*)*" +
            "(?:DECLARE" +
            "|BEGIN" +
            "|CREATE\\s+(?:OR\\s+REPLACE\\s+)?(?:(?:NON)?EDITIONABLE\\s+)?(?:AND\\s+(?:COMPILE|RESOLVE)\\s+)?(?:NOFORCE\\s+)?" +
            "(?:FUNCTION|PROCEDURE|PACKAGE|TRIGGER|TYPE|JAVA|LIBRARY)" +
            "|WITH\\s+(?:FUNCTION|PROCEDURE))\\b",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * Fallback pattern for block and line comments.
     * Apply to DOTALL to catch multiline comments
     */
    private static final Pattern COMMENT_PATTERNS = Pattern.compile(
        "(?s)/\\*.*?\\*/|--.*?(?=\\n|$)",
        Pattern.DOTALL | Pattern.MULTILINE
    );

    /**
     * Analyzes SQL content to determine if it contains PL/SQL constructs 
     * that require a '/' terminator in SqlPlus.
     * 
     * @param sql The SQL content to analyze
     * @return Analysis result with detected constructs and recommendations
     */
    public static SlashAnalysisResult analyzeSqlContent(String sql) {
        if (sql == null) {
            throw new IllegalArgumentException("SQL content cannot be null");
        }

        try {
            // Check autocorrectable status first (needs original formatting)
            boolean isAutoCorrectable = isAutoCorrectableSlashIssue(sql);
            
            // Check if slash terminator exists
            boolean hasSlashTerminator = SLASH_TERMINATOR_PATTERN.matcher(sql).find();
            
            // Use StringUtil.stripComments instead of just regex (more robust)
            String analyzedSql = stripSqlComments(sql);
            
            // Check if SQL is blank or empty after stripping comments
            if (StringUtils.isBlank(analyzedSql)) {
                // Input that is empty, or only comments, yields a result with no issues and null
                // text fields.
                return new SlashAnalysisResult(false, null, null);
            }

            List<String> detectedConstructs = new ArrayList<>();
            String recommendationReason = null;
            boolean hasSlashIssues = false;
            FixType detectedFixType = FixType.NONE;

            boolean hasSemicolonAndSlash = false;
            
            // Check for CREATE stored objects
            boolean foundCreateStoredObject = false;
            if (CREATE_STORED_OBJECT_PATTERN.matcher(analyzedSql).find()) {
                detectedConstructs.add("CREATE stored object (PROCEDURE/FUNCTION/PACKAGE/TRIGGER)");
                recommendationReason = "SqlPlus requires '/' terminator after CREATE statements for stored objects";
                foundCreateStoredObject = true;
            }

            // Check for anonymous BEGIN...END blocks.
            // Only skip detection if we already found a CREATE stored object AND this is NOT a standalone block
            if (ANONYMOUS_BLOCK_PATTERN.matcher(analyzedSql).find() && 
                (!foundCreateStoredObject || isStandaloneAnonymousBlock(analyzedSql))) {
                detectedConstructs.add("Anonymous PL/SQL block (BEGIN/DECLARE)");
                if (recommendationReason == null) {
                    recommendationReason = "SqlPlus requires '/' terminator after anonymous PL/SQL blocks";
                }
            }

            // Check for TYPE definitions
            if (TYPE_DEFINITION_PATTERN.matcher(analyzedSql).find()) {
                detectedConstructs.add("TYPE definition");
                if (recommendationReason == null) {
                    recommendationReason = "SqlPlus requires '/' terminator after TYPE definitions";
                }
            }

            // Check for compound statements with multiple semicolons
            // NOTE: Only check for simple compound blocks if we haven't already detected anonymous PL/SQL blocks
            boolean hasAnonymousBlock = detectedConstructs.stream().anyMatch(s -> s.contains("Anonymous PL/SQL block"));
            
            // With DOTALL and MULTILINE, this pattern spans from a BEGIN to an END, with an
            // optional ';', at the end of any later line.
            if (!hasAnonymousBlock && BEGIN_END_BLOCK_PATTERN.matcher(analyzedSql).find()) {
                // Only flag compound blocks that likely need slash:
                // - Has multiple statements separated by semicolons, declarations,
                //   exception handling or nested blocks
                if (isCompoundStatement(analyzedSql)) {
                    detectedConstructs.add("Compound BEGIN...END block");
                    if (recommendationReason == null) {
                        recommendationReason = "SqlPlus may require '/' terminator for compound statements";
                    }
                }
            }

            // Check for DDL/DML with BOTH semicolon terminator AND slash terminator
            if (hasSlashTerminator && detectedConstructs.isEmpty()) {
                if (isDdlDmlWithDoubleTerminators(analyzedSql)) {
                    hasSemicolonAndSlash = true;
                    detectedConstructs.add("DDL with both semicolon and slash");
                    // Overwrites the reason, but it is always null at this point because
                    // detectedConstructs was empty.
                    recommendationReason = "DDL statements with both ';' and '/' may execute twice in SqlPlus";
                }
            }

            // Determine if there are slash issues and what fix type to apply
            if (!detectedConstructs.isEmpty()) {
                // A present slash counts as correct unless the double-terminator case was found.
                // PL/SQL that already has its '/' therefore reports no issue.
                if (hasSlashTerminator) {
                    // Has slash, but wrong for this object type?
                    if (hasSemicolonAndSlash) {
                        hasSlashIssues = true;
                        detectedFixType = FixType.REMOVE_SEMICOLON;
                    }
                    // Else: has slash and it's appropriate, no issue
                } else {
                    // No slash found and one is needed
                    hasSlashIssues = true;
                    detectedFixType = FixType.APPEND_SLASH;
                }
            }

            return new SlashAnalysisResult(
                hasSlashIssues,
                detectedConstructs.isEmpty() ? null : String.join(", ", detectedConstructs),
                recommendationReason,
                isAutoCorrectable,
                hasSlashIssues ? detectedFixType : FixType.NONE
            );

        } catch (Exception e) {
            // Any runtime failure becomes a "no issues" result, with the message kept as the
            // reason. Callers cannot tell this apart from clean input except by checking that
            // reason.
            return new SlashAnalysisResult(false, null, "Analysis error: " + e.getMessage());
        }
    }

    /**
     * Generates detailed guidance based on analysis result.
     * 
     * @param result The analysis result
     * @return User-friendly guidance explaining the issue
     */
    public static String generateSlashAdvice(SlashAnalysisResult result) {
        if (result == null) {
            throw new IllegalArgumentException("Analysis result cannot be null");
        }

        if (!result.hasSlashIssues()) {
            return "No slash terminator issues detected.";
        }

        StringBuilder advice = new StringBuilder();

        // getDetectedConstructs is non-null here, because hasSlashIssues is only set when at least
        // one construct was recorded.
        advice.append("Detected: ").append(result.getDetectedConstructs());
        
        if (result.getRecommendationReason() != null) {
            advice.append("\n\nReason: ").append(result.getRecommendationReason());
        }

        // Special advice for DDL with both semicolon and slash
        if (result.getDetectedConstructs() != null && 
            result.getDetectedConstructs().contains("DDL with both semicolon and slash")) {
            // Chosen by searching the joined construct text, so it depends on the exact label set
            // in analyzeSqlContent.
            advice.append("\n\nSolution: Remove the semicolon and use only '/' as the statement terminator.");
            advice.append("\nExample:\n");
            advice.append("CREATE TABLE my_table (\n");
            advice.append("  id NUMBER,\n");
            advice.append("  name VARCHAR2(100)\n");
            advice.append(")\n");
            advice.append("/");
        } else {
            advice.append("\n\nSolution: Add '/' on a new line after your PL/SQL block.");
            advice.append("\nExample:\n");
            advice.append("CREATE PROCEDURE my_proc AS\n");
            advice.append("BEGIN\n");
            advice.append("  NULL;\n");
            advice.append("END;\n");
            advice.append("/");
        }

        return advice.toString();
    }

    /**
     * Determines if the SQL content likely contains constructs that require slash terminators.
     * 
     * @param sql The SQL content to analyze
     * @return true if slash terminator is likely needed
     */
    public static boolean requiresSlashTerminator(String sql) {
        if (sql == null) {
            return false;
        }
        
        try {
            // analyzeSqlContent only throws on null, and null is handled above. So the catch below
            // is reached only by unexpected errors.
            SlashAnalysisResult result = analyzeSqlContent(sql);
            return result.hasSlashIssues();
        } catch (Exception e) {
            return false; // Conservative: do not assume
        }
    }

    /**
     * Checks whether the SQL, after ignoring comments and leading whitespace, starts with
     * PL/SQL keywords that SqlPlus executes in PL/SQL mode.
     *
     * @param sql The SQL content whose lead is to be inspected
     * @return true if the lead matches PL/SQL constructs (DECLARE, BEGIN, CREATE PACKAGE/FUNCTION/PROCEDURE/TRIGGER,
     *         WITH FUNCTION/PROCEDURE, etc.), false otherwise
     */
    public static boolean isPlsqlConstruct(String sql) {
        if (sql == null) {
            return false;
        }
        // Strip comments first so leading comment text does not block keyword detection
        String cleaned = stripSqlComments(sql).trim();
        // lookingAt anchors only at the start of the text. Trailing content is ignored, so "BEGIN
        // NULL; END; SELECT 1" still matches.
        return PLSQL_MODE_LEAD_PATTERN.matcher(cleaned).lookingAt();
    }

    /**
     * Removes comments from SQL content using Liquibase's stripping utility.
     * Falls back to regex approach if the utility fails.
     * 
     * @param sql The SQL content
     * @return SQL content with comments removed
     */
    private static String stripSqlComments(String sql) {
        try {
            // Use Liquibase's StringUtil.stripComments for more robust handling
            return StringUtil.stripComments(sql, null);
        } catch (Exception e) {
            // Fallback to regex approach
            return COMMENT_PATTERNS.matcher(sql).replaceAll("");
        }
    }

    /**
     * Determines if anonymous block is standalone.
     * A standalone block is one that appears after a statement separator (;) or at the start of a line.
     * 
     * @param sql The SQL content
     * @return true if this is a standalone anonymous block
     */
    private static boolean isStandaloneAnonymousBlock(String sql) {
        // Check if DECLARE/BEGIN appears after a semicolon or at the start of a line
        Pattern standalonePattern = Pattern.compile(
            "(?i)(?:^|;)\\s*(?:DECLARE|BEGIN)\\b",
            Pattern.MULTILINE
        );
        return standalonePattern.matcher(sql).find();
    }

    /**
     * Determines if a slash issue can be auto-corrected.
     * 
     * isAutoCorrectable=true when the trimmed SQL ends with ";/" and it is not
     * a DDL/DML statement with both ';' and '/' terminators.
     * 
     * @param sql The SQL content
     * @return true if the SQL can be auto-corrected
     */
    private static boolean isAutoCorrectableSlashIssue(String sql) {
        if (sql == null) {
            return false;
        }

        // If format is ";/" (semicolon then slash), it can be auto-corrected
        if (sql.trim().endsWith(";/")) {
            // A ";/" ending is auto-correctable only for non-DDL/DML text. For example, "INSERT
            // INTO t VALUES (1);/" returns false, while "BEGIN NULL; END;/" returns true.
            return !isDdlDmlWithDoubleTerminators(sql);
        }

        return false;
    }

    /**
     * Determines if SQL is a DDL/DML statement with both semicolon and slash terminators,
     * which may execute twice in SqlPlus.
     * DDL/DML: CREATE TABLE, CREATE INDEX, CREATE VIEW, ALTER, DROP, INSERT, UPDATE, DELETE, SELECT, MERGE
     * 
     * @param sql The SQL content
     * @return true if SQL is DDL/DML containing both ';' and '/'
     */
    private static boolean isDdlDmlWithDoubleTerminators(String sql) {
        // Without any ';' there can be no double terminator, so this returns early.
        if (sql == null || !sql.contains(";")) {
            return false;
        }

        // The match is a prefix test on trimmed, upper-cased text. Leading comments or extra
        // spaces, as in "CREATE  TABLE", stop any prefix from matching.
        String upperSql = sql.toUpperCase().trim();

        // DDL patterns (single-statement DDL)
        boolean isDdlDml = upperSql.startsWith("CREATE TABLE")
            || upperSql.startsWith("CREATE INDEX")
            || upperSql.startsWith("CREATE VIEW")
            || upperSql.startsWith("CREATE SEQUENCE")
            || upperSql.startsWith("DROP TABLE")
            || upperSql.startsWith("DROP INDEX")
            || upperSql.startsWith("DROP VIEW")
            || upperSql.startsWith("DROP SEQUENCE")
            || upperSql.startsWith("ALTER TABLE")
            || upperSql.startsWith("ALTER INDEX")
            || upperSql.startsWith("INSERT")
            || upperSql.startsWith("UPDATE")
            || upperSql.startsWith("DELETE")
            || upperSql.startsWith("SELECT")
            || upperSql.startsWith("MERGE")
            || upperSql.startsWith("TRUNCATE")
            || upperSql.startsWith("GRANT")
            || upperSql.startsWith("REVOKE")
            || upperSql.startsWith("COMMENT");

        // Check if both ';' and '/' are present
        return isDdlDml && sql.contains(";") && sql.contains("/");
    }

    /**
     * Determines if a BEGIN...END block contains multiple statements, declarations,
     * exception handling or nested blocks.
     * 
     * @param sql The SQL content
     * @return true if this looks like a compound statement requiring slash
     */
    private static boolean isCompoundStatement(String sql) {
        // Count semicolons between BEGIN and END
        String upperSql = sql.toUpperCase();
        
        Matcher beginMatcher = Pattern.compile("\\bBEGIN\\b").matcher(upperSql);
        Matcher endMatcher = Pattern.compile("\\bEND\\s*;").matcher(upperSql);
        
        if (beginMatcher.find() && endMatcher.find()) {
            // Spans from the first BEGIN to the first "END;". If that END comes before the BEGIN,
            // substring throws, and analyzeSqlContent catches it and reports no issue.
            String blockContent = upperSql.substring(beginMatcher.start(), endMatcher.end());
            
            // Counts every ';' in the span, including the one ending "END;". So "BEGIN x; END;"
            // already gives 2.
            long semicolonCount = blockContent.chars().filter(ch -> ch == ';').count();
            
            // Multiple statements within BEGIN/END suggest compound block
            if (semicolonCount > 1) {
                return true;
            }
            
            // Check for exception handling or declarations within block
            if (blockContent.contains("DECLARE") || 
                blockContent.contains("EXCEPTION") ||
                blockContent.contains("BEGIN")) {  // nested BEGIN
                return true;
            }
        }
        
        return false;
    }
}
