package com.dradedex.liquibase.ext.command.validate.propertyvalidator;

import com.dradedex.liquibase.ext.command.validate.ProRawChangeSet;
import com.dradedex.liquibase.ext.tools.SqlPlusContentAnalyzer;

import liquibase.Scope;
import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.util.StringUtil;
import liquibase.validate.RawChangeSet;

/**
 * Validates SQL content for problematic slash terminators that could cause issues with Liquibase's SqlPlus processing. This validator detects slashes
 * that are not genuine SqlPlus statement terminators but rather part of comments, strings, or other SQL constructs.
 * 
 * <p>This validator uses the {@link SqlPlusContentAnalyzer} tool to perform the actual analysis.</p>
 * 
 * <p>SQL content is read from ProRawChangeSet; other RawChangeSet implementations are not analyzed.</p>
 */
public class SqlPlusSlashTerminatorValidatorFilter implements ValidatorFilter {

  /**
   * Key for storing changelog file information in scope.
   */
  public static final String CHANGELOG_FILE_SCOPE_KEY = "changelogFile";

  /**
   * Every skip path returns an accepting result, so this filter can only fail when an Oracle
   * database is in scope and the analyzer finds genuine slash issues.
   */
  @Override
  public ChangeSetFilterResult accepts(RawChangeSet rawChangeSet) {
    // Get the current database from scope
    Database database = Scope.getCurrentScope().get(Scope.Attr.database.name(), Database.class);
    // With no database in scope the dialect is unknown, so the check is skipped rather than
    // failed.
    if (database == null) {
      return createResult(true, "Database not available in scope", "noDatabase", "context", rawChangeSet);
    }

    // Only perform this validation for Oracle databases
    if (!(database instanceof OracleDatabase)) {
      return createResult(true, "Not an Oracle database - slash terminators not applicable", "notOracleDatabase", "database", rawChangeSet);
    }

    // Get SQL content from ProRawChangeSet
    if (rawChangeSet instanceof ProRawChangeSet) {
      ProRawChangeSet proRawChangeSet = (ProRawChangeSet) rawChangeSet;
      String sqlContent = proRawChangeSet.getSqlContent();
      // Null or empty SQL is accepted without running the analyzer.
      if (StringUtil.isEmpty(sqlContent)) {
        return createResult(true, "Empty SQL content", "emptySql", "sqlContent", rawChangeSet);
      }

      // Any analyzer exception is logged with author:id and turned into an accepting result, so
      // analysis failures never block validation.
      try {
        // Use SqlPlusContentAnalyzer to analyze the SQL content
        SqlPlusContentAnalyzer.SlashAnalysisResult analysis = SqlPlusContentAnalyzer.analyzeSqlContent(sqlContent);

        // Check if there are any genuine slash issues
        if (analysis.hasGenuineSlashIssues()) {
          // Generate detailed advice for each issue
          String advice = SqlPlusContentAnalyzer.generateSlashAdvice(analysis);

          // Create error message
          String errorMessage = String.format("SqlPlus slash terminator issue detected in generated SQL:%n%s%n%nGenerated SQL:%n%s", advice,
              truncateForDisplay(sqlContent, 200));

          // The message includes the advice and at most 200 characters of the SQL.
          return createResult(false, errorMessage, "slashTerminatorIssue", "sqlContent", rawChangeSet);
        }

        return createResult(true, "No slash terminator issues detected", "validSlashTerminators", "sqlContent", rawChangeSet);

      } catch (Exception e) {
        // Log the error but don't fail validation for analysis errors
        Scope.getCurrentScope().getLog(getClass())
            .warning("Error analyzing SQL for slash terminators in changeset " + rawChangeSet.getAuthor() + ":" + rawChangeSet.getId() + " - "
                + e.getMessage());
        return createResult(true, "Analysis error: " + e.getMessage(), "analysisError", "sqlContent", rawChangeSet);
      }
    }

    // If we can't get the SQL content, skip validation
    return createResult(true, "No SQL content available for analysis", "noSqlContent", "context", rawChangeSet);
  }

  /**
   * Truncates SQL content for better display in error messages.
   * 
   * @param sql The SQL content to truncate
   * @param maxLength The maximum length to display
   * @return The truncated SQL content
   */
  private String truncateForDisplay(String sql, int maxLength) {
    if (sql == null) {
      return "";
    }

    if (sql.length() <= maxLength) {
      return sql;
    }

    // The result is maxLength characters plus a marker, for example 200 characters followed by
    // "... [truncated]", so it can be longer than maxLength.
    return sql.substring(0, maxLength) + "... [truncated]";
  }
}
