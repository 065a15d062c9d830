/*
 * Extends the Liquibase JDBC executor with Oracle-specific behaviour, and ranks itself above the
 * parent only while the Pro license check passes. For Oracle, parameterized queries are run here
 * so their result sets can be capped. After every execute, the SQL is parsed for a stored-logic
 * header (CREATE/ALTER of a package, procedure, view and so on). ALL_ERRORS is then queried for
 * that object, and the call throws when the rows match the configured fail option. showSqlWarnings
 * reports the same rows to the UI. The public static helpers parse object headers, check errors
 * and drop invalid objects through a separate plain JdbcExecutor.
 */
package com.dradedex.liquibase.ext.executor;

import com.dradedex.liquibase.ext.config.OracleConfiguration;
import com.dradedex.liquibase.ext.config.SqlplusConfiguration;
import com.dradedex.liquibase.ext.statement.compositetype.DropCompositeTypeStatement;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.DropPackageBodyStatement;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.DropPackageStatement;
import com.dradedex.liquibase.ext.storedlogic.function.change.DropFunctionStatement;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.DropTriggerStatement;
import com.dradedex.liquibase.ext.util.ObjectSqlFileUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.PreparedStatementFactory;
import liquibase.database.core.OracleDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.LiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.jvm.JdbcExecutor;
import liquibase.executor.jvm.RowMapper;
import liquibase.executor.jvm.StatementCallback;
import liquibase.license.LicenseServiceUtils;
import liquibase.sql.SqlConfiguration;
import liquibase.sql.visitor.SqlVisitor;
import liquibase.statement.AbstractSqlStatement;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.DropProcedureStatement;
import liquibase.statement.core.DropViewStatement;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public class ProJdbcExecutor extends JdbcExecutor {

	@Override
	public int getPriority() {
		// Liquibase picks the implementation with the highest priority, so one above the parent
		// wins while the license is valid, and -1 ranks this executor below it otherwise.
		boolean valid = LicenseServiceUtils.isProLicenseValid();
		if (valid) {
			return super.getPriority() + 1;
		}
		return -1;
	}

    @Override
    public List<Map<String, ?>> queryForList(SqlStatement sql, List<SqlVisitor> sqlVisitors) throws DatabaseException {
        // Only Oracle plus RawParameterizedSqlStatement takes the local path, and everything else
        // is delegated unchanged. The ALL_ERRORS lookups below use a plain JdbcExecutor, so they
        // never reach this cap.
        if (database instanceof OracleDatabase && sql instanceof RawParameterizedSqlStatement) {
            // Parameterized Oracle queries are run here so the result set size can be capped.
            PreparedStatementFactory factory = new PreparedStatementFactory((JdbcConnection) database.getConnection());

            RawParameterizedSqlStatement rawSqlStatement = (RawParameterizedSqlStatement) sql;
            // Visitors run in list order, each receiving the previous visitor's output.
            String finalSql = applyVisitorsLocal(rawSqlStatement, sqlVisitors);
            // try-with-resources closes the statement and result set even when the row cap throws
            // mid-iteration.
            try (PreparedStatement pstmt = factory.create(finalSql)) {
                setParametersLocal(pstmt, rawSqlStatement);
                // Fetch size is set only when the setting is exactly TRUE; a null value counts as
                // off.
                if (Boolean.TRUE.equals(SqlConfiguration.ALWAYS_SET_FETCH_SIZE.getCurrentValue())) {
                    pstmt.setFetchSize(database.getFetchSize());
                }
                // A null setting falls back to 100000, and zero or a negative value disables the
                // cap because of the maxRows > 0 test.
                int maxRows = getOracleMaxResultSetSize();
                try (ResultSet rs = pstmt.executeQuery()) {
                    RowMapper rowMapper = getColumnMapRowMapper();
                    List<Map<String, ?>> rows = new ArrayList<>();
                    int rowNum = 0;
                    // With maxRows 3, rows 0, 1 and 2 are mapped; a fourth row sees rowNum 3 and
                    // throws. Exactly maxRows rows are allowed and the partial list is discarded.
                    while (rs.next()) {
                        // Guard against OOM on large results.
                        if (maxRows > 0 && rowNum >= maxRows) {
                            throw new SQLException("Query exceeded maximum result set size of " + maxRows + " rows. "
                                    + "This limit prevents OutOfMemoryError on large result sets. "
                                    + "Use snapshot filters to reduce scope, or increase "
                                    + "liquibase.sql.maxResultSetSize"
                                    + " property.");
                        }
                        // Post-increment hands the mapper a zero-based row index.
                        Map<String, ?> row = (Map<String, ?>) rowMapper.mapRow(rs, rowNum++);
                        rows.add(row);
                    }
                    return rows;
                }
            } catch (SQLException e) {
                // Both the cap exception and driver errors reach the caller wrapped as
                // DatabaseException.
                throw new DatabaseException(e);
            }
        } else {
            return super.queryForList(sql, sqlVisitors);
        }
    }

    private int getOracleMaxResultSetSize() {
        Integer configuredMax = OracleConfiguration.MAX_RESULT_SET_SIZE.getCurrentValue();
        // The configured value wins whenever it is present, even if it is zero.
        return configuredMax != null ? configuredMax : 100000;
    }

    /**
     * A null visitor list or null entries are skipped, so the statement's own SQL is returned
     * untouched.
     */
    private String applyVisitorsLocal(RawParameterizedSqlStatement sql, List<SqlVisitor> sqlVisitors) {
        String finalSql = sql.getSql();
        if (sqlVisitors != null) {
            for (SqlVisitor visitor : sqlVisitors) {
                if (visitor != null) {
                    finalSql = visitor.modifySql(finalSql, database);
                }
            }
        }
        return finalSql;
    }

	private void setParametersLocal(PreparedStatement pstmt, RawParameterizedSqlStatement sql) throws SQLException {
		List<Object> parameters = sql.getParameters();
		// Each entry binds at its list index plus one; an ArrayList entry is unpacked and every
		// element is bound at that same index.
		for (int i = 0; i < parameters.size(); i++) {
			Object parameter = parameters.get(i);
			if (parameter instanceof ArrayList) {
				for (Object param : ((ArrayList<?>) parameter)) {
					setParameterLocal(pstmt, i, param);
				}
			} else {
				setParameterLocal(pstmt, i, parameter);
			}
		}
	}

	/**
	 * JDBC placeholders are 1-based, hence the +1; strings use setString and every other value,
	 * null included, uses setObject.
	 */
	private static void setParameterLocal(PreparedStatement pstmt, int parameterIndex, Object parameter) throws SQLException {
		if (parameter instanceof String) {
			pstmt.setString(parameterIndex+1, (String) parameter);
		} else {
			pstmt.setObject(parameterIndex+1, parameter);
		}
	}

	@Override
	public Object execute(final StatementCallback action, List<SqlVisitor> sqlVisitors) throws DatabaseException {
		// The parent runs first, so the DDL has already taken effect when the compile check runs.
		// Parent exceptions propagate before any check.
		final Object result = super.execute(action, sqlVisitors);
		checkOracleCompilerFailure(action, sqlVisitors);
		return result;
	}

	private void checkOracleCompilerFailure(StatementCallback action, List<SqlVisitor> sqlVisitors) throws DatabaseException {
		if (!(database instanceof OracleDatabase)) {
			return;
		}
		// A null or NONE fail option skips the ALL_ERRORS query entirely.
		SqlplusConfiguration.SqlplusFailOptions failOptions = OracleConfiguration.FAIL_OPTIONS.getCurrentValue();
		if (failOptions == null || failOptions == SqlplusConfiguration.SqlplusFailOptions.NONE) {
			return;
		}

		// The visitor-modified SQL is joined so the header pattern sees the text that was actually
		// run.
		String rawSql = String.join(System.lineSeparator(), applyVisitors(action.getStatement(), sqlVisitors));
		// Statements without a stored-logic header resolve to null and skip the error query.
		ObjectInfo objectInfo = resolveStoredLogicTarget(rawSql);
		if (objectInfo == null) {
			return;
		}
		// Passes rollbackAfterQuery as false, so this path leaves the transaction alone, unlike
		// the two-argument public overload.
		List<String> failureErrors = checkOracleSqlErrorsForFailure(rawSql, database, failOptions, objectInfo, false);
		if (failureErrors.isEmpty()) {
			return;
		}
		// The parent already handled the statement as succeeded, because the DDL did take effect
		// even though its compiled object failed the fail-on check.
		throw new DatabaseException(LiquibaseErrors.message("LB-EXE-0006", String.join(System.lineSeparator(), failureErrors), OracleConfiguration.getFailOptionsCliFlag(), failOptions.name().toLowerCase(Locale.ROOT), SqlplusConfiguration.getFailOptionsAllowedValues()));
	}

	/**
	 * The header must start a line (MULTILINE ^) or follow a semicolon. Two-word types come before
	 * their one-word prefixes, so PACKAGE BODY wins over PACKAGE. Group 2 is the optional owner
	 * and group 3 the name, with quotes dropped. For example, "create or replace editionable
	 * package body hr.pay_pkg" gives "package body", "hr" and "pay_pkg".
	 */
	private static final Pattern STORED_LOGIC_HEADER = Pattern.compile("(?i)(?:^|;)\\s*(?:CREATE\\s+(?:OR\\s+REPLACE\\s+)?"
			+ "(?:(?:NON)?EDITIONABLE\\s+|NO\\s*FORCE\\s+|FORCE\\s+|EDITIONING\\s+)*|ALTER\\s+)"
			+ "(PACKAGE\\s+BODY|TYPE\\s+BODY|PACKAGE|TYPE|PROCEDURE|FUNCTION|TRIGGER|VIEW|JAVA\\s+SOURCE|JAVA\\s+CLASS)"
			+ "\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?(?:\"?([A-Za-z0-9_$#]+)\"?\\s*\\.\\s*)?\"?([A-Za-z0-9_$#]+)\"?", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

	/**
	 * An unqualified name gets the default schema so the ALL_ERRORS query can filter by owner.
	 * With no default schema the owner stays null and rows for any owner match.
	 */
	private ObjectInfo resolveStoredLogicTarget(String rawSql) {
		ObjectInfo objectInfo = extractObjectInfo(rawSql);
		if (objectInfo == null || objectInfo.owner != null) {
			return objectInfo;
		}
		String defaultOwner = database.getDefaultSchemaName();
		if (defaultOwner == null) {
			return objectInfo;
		}
		return new ObjectInfo(objectInfo.type, objectInfo.name, defaultOwner);
	}

	@Override
	protected void showSqlWarnings(Statement stmtToUse, StatementCallback action) throws SQLException, DatabaseException {
		// Parent warnings are shown first; the Oracle report is added only when
		// SHOW_SQL_WARNING_MESSAGES is on.
		super.showSqlWarnings(stmtToUse, action);
		if (!SqlConfiguration.SHOW_SQL_WARNING_MESSAGES.getCurrentValue()) {
			return;
		}
		// The database comes from the current Scope, not this executor's field.
		Database database = Scope.getCurrentScope().get(Scope.Attr.database.name(), Database.class);
		if (database instanceof OracleDatabase) {
			// Uses the formatted statement rather than visitor-applied SQL, so the object comes
			// from the unmodified text.
			String rawSql = action.getStatement().getFormattedStatement(database);
			showOracleSqlErrors(rawSql, database);
		}
	}

	/**
	 * Check Oracle SQL errors for failure determination based on fail-on-errors option.
	 *
	 * @param rawSql The raw SQL that was executed
	 * @param database The database connection
	 * @param failOptions The fail-on option configuration
	 * @return List of error messages that match the fail-on criteria
	 * @throws DatabaseException if error checking fails
	 */
	public static List<String> checkOracleSqlErrorsForFailure(String rawSql, Database database, SqlplusConfiguration.SqlplusFailOptions failOptions) throws DatabaseException {
		// Takes the object straight from the SQL, with no default-schema fill-in, and rolls back
		// after querying.
		return checkOracleSqlErrorsForFailure(rawSql, database, failOptions, null, true);
	}

	/**
	 * Check Oracle SQL errors for failure determination based on fail-on-errors option.
	 *
	 * @param rawSql The raw SQL that was executed
	 * @param database The database connection
	 * @param failOptions The fail-on option configuration
	 * @param targetObject Optional target object; when null, it is extracted from rawSql
	 * @param rollbackAfterQuery True when this executor must clean up its own error query
	 * @return List of error messages that match the fail-on criteria
	 * @throws DatabaseException if error checking fails
	 */
	public static List<String> checkOracleSqlErrorsForFailure(String rawSql, Database database, SqlplusConfiguration.SqlplusFailOptions failOptions, ObjectInfo targetObject, boolean rollbackAfterQuery) throws DatabaseException {
		List<String> matchingErrors = new ArrayList<>();

		if (failOptions == null || failOptions == SqlplusConfiguration.SqlplusFailOptions.NONE) {
			return matchingErrors;
		}

		// A supplied target is used as-is; otherwise the header is parsed without an owner
		// default.
		ObjectInfo objectInfo = targetObject != null ? targetObject : extractObjectInfo(rawSql);
		if (objectInfo == null) {
			return matchingErrors;
		}

		Set<String> processedErrors = new HashSet<>();
		// A plain JdbcExecutor on the same database, so the lookup does not pass through this
		// class's execute override.
		JdbcExecutor jdbcExecutor = new JdbcExecutor();
		jdbcExecutor.setDatabase(database);
		List<Map<String, ?>> errors = queryErrorsForObject(jdbcExecutor, objectInfo, true);

		// ALL checks both severities, WARNINGS only warnings and ERRORS only errors; any other
		// value selects neither.
		boolean checkWarnings = failOptions == SqlplusConfiguration.SqlplusFailOptions.ALL || failOptions == SqlplusConfiguration.SqlplusFailOptions.WARNINGS;
		boolean checkErrors = failOptions == SqlplusConfiguration.SqlplusFailOptions.ALL || failOptions == SqlplusConfiguration.SqlplusFailOptions.ERRORS;

		for (Map<String, ?> error : errors) {
			// Rows repeating type, name, sequence, line and position are skipped; the key is
			// recorded whether or not the row matched.
			String key = createKey(error);
			if (processedErrors.contains(key)) {
				continue;
			}

			// Check if this error matches the fail criteria
			String attribute = (String) error.get("ATTRIBUTE");
			// The ATTRIBUTE comparison ignores case, and a null attribute counts as neither
			// severity.
			boolean isWarning = "WARNING".equalsIgnoreCase(attribute);
			boolean isError = "ERROR".equalsIgnoreCase(attribute);

			if ((checkWarnings && isWarning) || (checkErrors && isError)) {
				String message = String.format(
					"SEQUENCE: %s LINE: %s POSITION: %s TYPE: %s ATTRIBUTE: %s NAME: %s%nTEXT: %s",
					error.get("SEQUENCE"),
					error.get("LINE"),
					error.get("POSITION"),
					error.get("TYPE"),
					attribute,
					determineName(rawSql, error),
					error.get("TEXT"));
				matchingErrors.add(message);
			}

			processedErrors.add(key);
		}

		// Rollback happens only when the caller asked for it, after all rows are read.
		if (rollbackAfterQuery) {
			database.rollback();
		}

		return matchingErrors;
	}

	/**
	 * UPPER on both sides makes name, type and owner comparisons case-insensitive. The owner
	 * filter is added only when known, so ("PACKAGE BODY", "pay_pkg", "hr") binds three
	 * parameters. Rows are ordered by SEQUENCE.
	 */
	private static List<Map<String, ?>> queryErrorsForObject(JdbcExecutor jdbcExecutor, ObjectInfo objectInfo, boolean includeAttribute) throws DatabaseException {
		String attributeColumn = includeAttribute ? ", ATTRIBUTE" : "";
		String baseQuery = "SELECT SEQUENCE, LINE, POSITION, TYPE, OWNER, NAME, TEXT" + attributeColumn
				+ " FROM ALL_ERRORS WHERE UPPER(NAME) = UPPER(?) AND UPPER(TYPE) = UPPER(?)";
		if (objectInfo.owner != null) {
			return jdbcExecutor.queryForList(new RawParameterizedSqlStatement(baseQuery + " AND UPPER(OWNER) = UPPER(?) ORDER BY SEQUENCE", objectInfo.name, objectInfo.type, objectInfo.owner));
		}
		return jdbcExecutor.queryForList(new RawParameterizedSqlStatement(baseQuery + " ORDER BY SEQUENCE", objectInfo.name, objectInfo.type));
	}

	public static void showOracleSqlErrors(String rawSql, Database database) throws DatabaseException {
		// Parses the header without filling in a default owner.
		ObjectInfo objectInfo = extractObjectInfo(rawSql);
		if (objectInfo == null) {
			return;
		}

		// An AtomicBoolean is used because the lambda below can only capture effectively final
		// locals.
		AtomicBoolean firstLine = new AtomicBoolean(true);
		Set<String> processedErrors = new HashSet<>();
		JdbcExecutor jdbcExecutor = new JdbcExecutor();
		jdbcExecutor.setDatabase(database);
		List<Map<String, ?>> errors = queryErrorsForObject(jdbcExecutor, objectInfo, true);
		// Severity is judged across all rows first, so the heading says ERROR if any row is an
		// error, even when warnings come first.
		String severity = highestSeverity(errors);

		errors.forEach( (error) -> {
			String key = createKey(error);
			if (processedErrors.contains(key)) {
				return;
            }
			// The heading is printed once, just before the first row that is not a duplicate; no
			// rows means no output.
			if (firstLine.get()) {
				Scope.getCurrentScope().getUI().sendMessage("");
				Scope.getCurrentScope().getUI().sendMessage(String.format("%s: Oracle reported compilation %s for %s %s:", severity, "ERROR".equals(severity) ? "errors" : "warnings", objectInfo.type, determineName(rawSql, error)));
				firstLine.set(false);
			}
			String message = String.format("SEQUENCE: %s LINE: %s POSITION: %s TYPE: %s NAME: %s%nTEXT: %s",
					error.get("SEQUENCE"),
					error.get("LINE"),
					error.get("POSITION"),
					error.get("TYPE"),
					determineName(rawSql, error),
					error.get("TEXT"));

			Scope.getCurrentScope().getUI().sendMessage(message);
            processedErrors.add(key);
		});

		// A closing blank line is added only if a heading was printed.
		if (!firstLine.get()) {
			Scope.getCurrentScope().getUI().sendMessage("");
		}
		// Always rolls back the connection's current transaction, even when nothing was reported.
		database.rollback();
	}

	/**
	 * Returns WARNING for an empty list too, since anyMatch is then false.
	 */
	private static String highestSeverity(List<Map<String, ?>> errors) {
		boolean anyError = errors.stream()
				.anyMatch((error) -> "ERROR".equalsIgnoreCase((String) error.get("ATTRIBUTE")));
		return anyError ? "ERROR" : "WARNING";
	}

	/**
	 * The schema is looked up in the SQL text by the row's TYPE. For example, schema "HR" and name
	 * "PAY_PKG" give "HR.PAY_PKG"; an empty or null schema returns the bare name.
	 */
	private static Object determineName(String rawSql, Map<String, ?> error) {
		String schema = ObjectSqlFileUtil.findSchemaName(rawSql, (String) error.get("TYPE"));
		String name = (String) error.get("NAME");
		if (StringUtils.isEmpty(schema)) {
			return name;
		}
		return schema + "." + name;
	}

	private static String createKey(Map<String, ?> error) {
		String type = (String) error.get("TYPE");
		String name = (String) error.get("NAME");
		// Casts assume the numeric columns come back as BigDecimal, as Oracle NUMBER values do
		// through JDBC.
		BigDecimal sequence = (BigDecimal) error.get("SEQUENCE");
		BigDecimal line = (BigDecimal) error.get("LINE");
		BigDecimal position = (BigDecimal) error.get("POSITION");
		return String.format("%s_%s_%s_%s_%s", type, name, sequence, line, position);
	}

	/**
	 * Information about an Oracle object (type, name, owner)
	 */
	public static class ObjectInfo {
		/**
		 * Uppercase with single internal spaces when built by extractObjectInfo; owner may be
		 * null.
		 */
		public final String type;
		public final String name;
		public final String owner;

		ObjectInfo(String type, String name, String owner) {
			this.type = type;
			this.name = name;
			this.owner = owner;
		}
	}

	/**
	 * Information about an invalid Oracle object
	 */
	public record InvalidObjectInfo(String objectType, String owner, String objectName) {

		/**
		 * Returns the object information as a formatted string
		 * @return formatted string in format "TYPE owner.name"
		 */
		public String toFormattedString() {
			// A null owner is printed as the text "null".
			return String.format("%s %s.%s", objectType, owner, objectName);
		}
	}

	private static String stripComments(String rawSql) {
		try {
			// On failure the raw SQL is used, so header matching is still attempted.
			return StringUtil.stripComments(rawSql, null);
		} catch (Exception e) {
			Scope.getCurrentScope().getLog(ProJdbcExecutor.class).fine("Could not strip comments before resolving the stored-logic header", e);
			return rawSql;
		}
	}

	/**
	 * Extract the object type and name from a stored-logic DDL (CREATE/ALTER statements).
	 * Comments are stripped first, then the statement header is matched against a whitelist of
	 * stored-logic object types. The type keyword is normalized (internal whitespace collapsed
	 * to a single space, uppercased); the owner is returned only when the statement qualifies
	 * the name, and left null otherwise.
	 */
	public static ObjectInfo extractObjectInfo(String rawSql) {
		if (rawSql == null) {
			return null;
		}
		// find() takes the first header in the stripped text, so a script with several statements
		// reports only the first.
		Matcher header = STORED_LOGIC_HEADER.matcher(stripComments(rawSql));
		if (!header.find()) {
			return null;
		}
		// "package   body" becomes "PACKAGE BODY", matching the switch labels in
		// createDropStatement. Name and owner keep the case they were written in.
		String type = header.group(1).replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
		return new ObjectInfo(type, header.group(3), header.group(2));
	}

	/**
	 * Drop an invalid object using the appropriate DROP statement
	 * @param database The database connection
	 * @param obj The invalid object information
	 * @throws LiquibaseException if the drop operation fails
	 */
	public static void dropInvalidObject(Database database, InvalidObjectInfo obj) throws LiquibaseException {
		// A plain JdbcExecutor, so the drop skips this class's compile check.
		Executor executor = new JdbcExecutor();
		executor.setDatabase(database);

		SqlStatement dropStatement = createDropStatement(obj);

		// Unsupported types log a warning and return without executing or committing.
		if (dropStatement == null) {
			Scope.getCurrentScope().getLog(ProJdbcExecutor.class).warning("No drop statement available for object type: " + obj.objectType() + " - object " + obj.toFormattedString() + " may need manual cleanup");
			return;
		}

		Scope.getCurrentScope().getLog(ProJdbcExecutor.class).info("Dropping object: " + obj.toFormattedString());
		executor.execute(dropStatement);
		// The commit runs only after the drop succeeds; a failed execute throws first.
		database.commit();
	}

	/**
	 * Create the appropriate DROP statement for the given object type
	 * @param obj The invalid object information
	 * @return The drop statement to execute, or null if not supported
	 */
	private static SqlStatement createDropStatement(InvalidObjectInfo obj) {
		AbstractSqlStatement statement;
		// Labels are exact uppercase strings, so a lowercase or multi-spaced type falls through to
		// default and yields null. The catalog argument is null for every statement built here.
		switch (obj.objectType()) {
			case "PROCEDURE":
				statement = new DropProcedureStatement(null, obj.owner(), obj.objectName());
				break;
			case "FUNCTION":
				statement = new DropFunctionStatement(null, obj.owner(), obj.objectName());
				break;
			case "PACKAGE":
				statement = new DropPackageStatement(null, obj.owner(), obj.objectName());
				break;
			case "PACKAGE BODY":
				statement = new DropPackageBodyStatement(null, obj.owner(), obj.objectName());
				break;
			case "TRIGGER":
				statement = new DropTriggerStatement(null, obj.owner(), obj.objectName());
				break;
			case "VIEW":
				statement = new DropViewStatement(null, obj.owner(), obj.objectName());
				break;
			case "TYPE":
				// The two trailing nulls are passed unset to DropCompositeTypeStatement.
				statement = new DropCompositeTypeStatement(null, obj.owner(), obj.objectName(), null, null);
				break;
			case "TYPE BODY":
				// No drop statement is provided for type bodies
				statement = null;
				break;
			case "JAVA SOURCE", "JAVA CLASS":
				// No drop statement is provided for Java objects
				statement = null;
				break;
			default:
				statement = null;
		}

		return statement;
	}
}
