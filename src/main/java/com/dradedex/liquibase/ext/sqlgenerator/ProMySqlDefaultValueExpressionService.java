package com.dradedex.liquibase.ext.sqlgenerator;

import java.util.Locale;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.MySQLDatabase;
import liquibase.exception.DatabaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.sqlgenerator.core.DefaultValueExpressionService;
import liquibase.statement.DatabaseFunction;

/**
 * Wraps function default values in parentheses for MySQL 8 and later. It is used only with a valid
 * Pro license.
 */
public class ProMySqlDefaultValueExpressionService implements DefaultValueExpressionService {

  /**
   * 2 ranks this above services that return 0. It returns 0 when unlicensed or for non-MySQL
   * databases.
   */
  private static final int PRIORITY_PRO = 2;

  @Override
  public int getPriority(final Database database) {
    if (!LicenseServiceUtils.isProLicenseValid()) {
      return 0;
    }
    if (supports(database)) {
      return PRIORITY_PRO;
    } else {
      return 0;
    }
  }

  @Override
  public boolean supports(final Database database) {
    return database instanceof MySQLDatabase && LicenseServiceUtils.isProLicenseValid();
  }

  @Override
  public String formatDefaultValue(final DatabaseFunction databaseFunction, final Database database) {
    String value = database.generateDatabaseFunctionValue(databaseFunction);

    // A null value is returned as null rather than wrapped.
    if (value == null) {
      return null;
    }

    // MySQL 8 requires expression default values to be enclosed in parentheses
    // (e.g., (CURRENT_TIMESTAMP), ((UUID())))
    if (requiresParentheses(value, database)) {
      return "(" + value + ")";
    }

    return value;
  }

  private boolean requiresParentheses(final String value, final Database database) {
    // Only MySQL 8+ requires parentheses around expression default values
    if (!isMySql8OrLater(database)) {
      return false;
    }

    // Don't add parentheses if already enclosed
    if (isFullyEnclosed(value)) {
      return false;
    }

    // Don't add parentheses around simple literals or already-valid functions
    // MySQL supports bare literals and simple current timestamp functions
    if (isCurrentTimestampFunction(value)) {
      return false;
    }

    // Don't add parentheses when ON UPDATE is present (invalid syntax in result)
    if (value.toLowerCase(Locale.ROOT).contains("on update")) {
      return false;
    }

    // Only add parentheses for expressions containing function calls
    return value.contains("(") && value.contains(")");
  }

  /**
   * Checks if the entire value is enclosed in a single pair of parentheses.
   * For example, "(CURRENT_TIMESTAMP)" is fully enclosed, but "CURRENT_TIMESTAMP" is not.
   * Also correctly identifies "(CURRENT_TIMESTAMP) ON UPDATE ..." as NOT fully enclosed.
   */
  private boolean isFullyEnclosed(final String value) {
    if (!value.startsWith("(") || !value.endsWith(")")) {
      return false;
    }

    // Track parentheses depth to verify the value is enclosed in ONE pair,
    // not that it just starts with "(" and ends with ")"
    int depth = 0;
    for (int i = 0; i < value.length(); i++) {
      if (value.charAt(i) == '(') {
        depth++;
      } else if (value.charAt(i) == ')') {
        depth--;
      }
      // If depth reaches 0 before the end, we have multiple top-level groups
      if (depth == 0 && i < value.length() - 1) {
        return false;
      }
    }
    // Unbalanced values such as "(()" end with depth above 0 and are not treated as enclosed.
    return depth == 0;
  }

  /**
   * Checks if the value is a simple current timestamp function.
   */
  private boolean isCurrentTimestampFunction(final String value) {
    // Matches NOW() and NOW(6) in any case. CURRENT_TIMESTAMP(3) does not match this check and
    // gets wrapped by the later rule.
    return value.matches("(?i)NOW\\(\\d*\\)");
  }

  private boolean isMySql8OrLater(final Database database) {
    try {
      return database.getDatabaseMajorVersion() >= 8;
    } catch (final DatabaseException e) {
      Scope.getCurrentScope().getLog(getClass()).fine(
          "Unable to determine MySQL version, assuming 8.0+: " + e.getMessage());
      // If we can't determine the version, assume it's a newer version that
      // may require parentheses. The extra parentheses are harmless.
      return true;
    }
  }

}
