package com.dradedex.liquibase.ext.tools;

import com.dradedex.liquibase.ext.appdba.sqlplus.change.exception.DradedexSpErrorLogException;
import com.dradedex.liquibase.ext.config.SqlplusConfiguration;
import com.dradedex.liquibase.ext.database.jvm.ProJdbcConnection;
import com.dradedex.liquibase.ext.exception.NativeExecutorNotFoundException;
import com.dradedex.liquibase.ext.executor.ProJdbcExecutor;
import com.dradedex.liquibase.ext.util.NativeRunnerUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.change.core.ExecuteShellCommandChange;
import liquibase.changelog.ChangeSet;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.LiquibaseException;
import liquibase.exception.LockException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.jvm.JdbcExecutor;
import liquibase.lockservice.LockServiceFactory;
import liquibase.logging.Logger;
import liquibase.servicelocator.LiquibaseService;
import liquibase.sql.Sql;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.util.StringUtil;

@LiquibaseService(skip = true)
public class SqlPlusRunner extends NativeExecutorRunner {

    /**
     * Matched case-insensitively in the user name, and split on its space into two command-line
     * tokens.
     */
    public static final String SYSDBA_STRING = "as sysdba";

    /**
     * Needs the trailing ';' and matches case-sensitively. '.' does not cross line breaks, so the
     * clause has to sit on one line.
     */
    public static final String WHENEVER_SQLERROR_EXIT_SUCCESS_PATTERN = "(.*)WHENEVER\\s+SQLERROR\\s+EXIT\\s+SUCCESS;(.*)";

    /**
     * The key used for error logging with {@code SET ERRORLOGGING}.
     */
    private String errorLoggingIdentifier;

    /**
     * The name for the oracle sqlplus executor.
     */
    private static final String EXECUTABLE_NAME = "sqlplus";

    /*
     * The location of the output file.
     */
    private File outFile = null;

    /**
     * The location of the temporary spool file.
     */
    private File spoolFile = null;

    /*
     * Flag denoting whether the temp file will be kept.  Default to false.
     */
    private Boolean keepTempFile = false;

    /**
     * Flag denoting whether we will allow overwriting temp files.  Default to true.
     */
    private Boolean tempOverwrite = true;

    /**
     * the string containing the command line arguments to pass to sqlplus.
     */
    private List<String> args = new ArrayList<String>();

    /**
     * The location of the temp name
     */
    private String tempName;

    /**
     * The location of the temp path
     */
    private String tempPath;

    /**
     * The execution time threshold, before sqlplus is killed
     */
    private Integer timeout;

    /**
     * The WHENEVER SQLERROR clause.
     */
    private String sqlerror;

    /**
     * Flag denoting whether a spool file will be created.  Default to true.
     */
    private Boolean createSpool = true;

    /**
     * The sqlplus executable.
     */
    private File sqlPlusExec;

    /**
     * Also forced to true after a timeout, so later result handling skips the error log table.
     */
    private boolean ignoreSpErrorLog = false;

    /**
     * Name of the table that SET ERRORLOGGING writes to. It is created before a run and dropped
     * after it unless ignoreSpErrorLog is set.
     */
    private static final String DRADEDEX_SPERRORLOG = "DRADEDEX_SPERRORLOG";

    /**
     * Set only by buildConnectionString, which must run before the command array is finished.
     */
    private boolean isSysdba;

    /**
     * Fail options for ALL_ERRORS validation after SQL execution.
     * Default is NONE.
     */
    private SqlplusConfiguration.SqlplusFailOptions failOptions = SqlplusConfiguration.SqlplusFailOptions.NONE;

    /**
     * Slash terminator validation mode configuration.
     */
    private SqlplusConfiguration.SlashTerminatorValidationMode slashTerminatorValidationMode =
        SqlplusConfiguration.SlashTerminatorValidationMode.FIX;

    /**
     * Returns the configured fail options.
     */
    public SqlplusConfiguration.SqlplusFailOptions getFailOptions() {
        return failOptions;
    }

    /**
     * DTO for pending SQL fixes to be applied at write-time.
     * Tracks the index of the fixed SQL, the fixed content, and a description for logging.
     */
    private static class SqlFixInfo {
        /**
         * Position in sqlStrings that this fix replaces when the script is written.
         */
        private final int index;
        private final String fixedContent;
        private final String fixDescription;

        SqlFixInfo(int index, String fixedContent, String fixDescription) {
            this.index = index;
            this.fixedContent = fixedContent;
            this.fixDescription = fixDescription;
        }

        int getIndex() {
            return index;
        }

        String getFixedContent() {
            return fixedContent;
        }

        String getFixDescription() {
            return fixDescription;
        }
    }

    /**
     * Accumulator for pending SQL fixes to be applied when writing to the script file.
     * Fixes are collected during slash validation and applied during file writing.
     * Does not modify changeSet's sqlStrings.
     * Note: This list IS reset at the start of each validateSlashTerminators() call
     * to ensure no accumulation between invocations.
     */
    private final List<SqlFixInfo> pendingFixes = new ArrayList<>();

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }


    public SqlPlusRunner() {
    }

    @Override
    public String getIntegrationDisplayName() {
        return "SQL Plus";
    }

    /**
     * Constructor.
     *
     * @param changeSet       .
     * @param sqlStrings      .
     * @param ignoreSpErrorLog .
     */
    public SqlPlusRunner(ChangeSet changeSet, Sql[] sqlStrings, boolean ignoreSpErrorLog) {
        this.changeSet = changeSet;
        this.sqlStrings = sqlStrings;

        // Default to 1/2 hour time out
        setTimeout("1800");

        // A random value per runner. It is written into SET ERRORLOGGING and used to select this
        // run's rows from the error log table.
        this.errorLoggingIdentifier = UUID.randomUUID().toString();

        this.ignoreSpErrorLog = ignoreSpErrorLog;
    }

    /**
     * Creates an array of commands with its options to be executed by the cmd command.
     *
     * @param database the DB against which the process is running
     */
    @Override
    protected List<String> createFinalCommandArray(Database database) {
        // Also run from executeCommand. Reloading is harmless because handleArgs replaces args
        // instead of appending to it.
        loadSqlplusProperties();
        List<String> commandArray = super.createFinalCommandArray(database);

        try {
            // Creates outFile, and the spool file when enabled. It must run before the outFile
            // block below, or no script argument is added.
            writeSql(database);
        } catch (Exception ioe) {
            throw new UnexpectedLiquibaseException(ioe);
        }

        if (keepTempFile == null) {
            keepTempFile = SqlplusConfiguration.TEMP_KEEP.getCurrentValue();
        }

        //add in potential user args
        if (!args.isEmpty()) {
            commandArray.addAll(Collections.unmodifiableList(args));
        }

        // Attempt the logon only once.
        if (!commandArray.contains("-L")) {
            commandArray.add("-L");
        }

        // add the db connection
        String connectionString = buildConnectionString(database);
        commandArray.add(connectionString);

        // sysdba is special and gets added (as a linked parameter)
        // right after the connection string
        if (isSysdba) {
            String[] parts = SYSDBA_STRING.split(" ");
            commandArray.addAll(Arrays.asList(parts));
        }

        if (outFile != null) {
            String scriptPath = outFile.getAbsolutePath();
            warnIfPathContainsSqlPlusSpecialCharacters(scriptPath, "SQL script");
            String effectiveScriptPath = scriptPath;

            // If the script path contains '@', copy to safe temp location
            if (scriptPath.contains("@")) {
                try {
                    effectiveScriptPath = copyScriptToSafeTempLocation(outFile);
                    Scope.getCurrentScope().getLog(getClass()).fine(
                        "Copied script from path with '@' to safe location: " + effectiveScriptPath);
                } catch (IOException e) {
                    throw new UnexpectedLiquibaseException(
                        "Failed to copy script to safe temp location to avoid '@' in path: " + e.getMessage(), e);
                }
            }

            commandArray.add(String.format("@%s", effectiveScriptPath));
        }

        // strip any password from any logging output
        String commandLine = StringUtil.join(commandArray, " ");
        commandLine = commandLine.replaceAll("^(.*?) (.*?)/\"(.*)\"@(.)", "$1 ******/******@$4");
        Scope.getCurrentScope().getLog(getClass()).info("SQLPLUS command:\n" + commandLine);
        return commandArray;
    }

    /**
     * Fails the changeset when the error log table holds rows for this run.
     */
    @Override
    protected void processResult(int returnCode, String errorStreamOut, String infoStreamOut, Database database) {

        try {
            List<?> dradedexSpErrorLogResultList = processResultFromDradedexSpErrorLog(database);

            StringBuilder resultMessageBuilder = new StringBuilder();

            // A null list, meaning the query failed, counts the same as no logged errors, and
            // execution continues normally.
            if (dradedexSpErrorLogResultList != null && !dradedexSpErrorLogResultList.isEmpty()) {

                resultMessageBuilder.append("Error executing changeset '");
                resultMessageBuilder.append(changeSet.toString());
                resultMessageBuilder.append("'\n");

                for (Object dradedexSpErrorLogResult : dradedexSpErrorLogResultList) {
                    resultMessageBuilder.append(dradedexSpErrorLogResult.toString().concat("\n"));
                }

                // sqlplus fail-options=none: successful execution is authoritative; do not throw when
                // ALL_ERRORS reports compile issues for the changeset's SQL.
                if (failOptions == SqlplusConfiguration.SqlplusFailOptions.NONE
                        && returnCode == 0
                        && hasCompileIssuesInAllErrors(database)) {
                    String message = "Ignoring (sqlplus fail-options=none) " +
                            resultMessageBuilder.toString().replace("Error executing", "error executing");
                    Scope.getCurrentScope().getLog(SqlPlusRunner.class).warning(message);
                    super.processResult(returnCode, errorStreamOut, infoStreamOut, database);
                    return;
                }

                if (sqlerror != null) {
                    Pattern p = Pattern.compile(WHENEVER_SQLERROR_EXIT_SUCCESS_PATTERN);
                    Matcher m = p.matcher(sqlerror);
                    // Only a zero return code lets the EXIT SUCCESS clause suppress logged errors.
                    // A non-zero code still throws.
                    if (m.matches() && returnCode == 0) {
                        resultMessageBuilder =
                                new StringBuilder("Ignoring " + resultMessageBuilder.toString().replace(
                                        "Error executing", "error executing"));
                        Scope.getCurrentScope().getLog(SqlPlusRunner.class).warning(
                                resultMessageBuilder.toString());
                        super.processResult(returnCode, errorStreamOut, infoStreamOut, database);
                        return;
                    }
                }

                throw new DradedexSpErrorLogException(resultMessageBuilder.toString());
            }

            super.processResult(returnCode, errorStreamOut, infoStreamOut, database);
        } finally {
            dropDradedexSpErrorLog(database);
            cleanupSafeTempScript();
        }
    }

    /**
     * Writes the SQL to the temporary file and then executes SQL Plus. On a timeout the locks are
     * released and the failure is reported.
     */
    @Override
    public void executeCommand(Database database) throws Exception {
        try {
            // Failing to prepare the error log table only warns. The run goes ahead without that
            // check.
            createDradedexSpErrorLogIfNeeded(database);
        } catch (DradedexSpErrorLogException dspele) {
            Scope.getCurrentScope().getLog(SqlPlusRunner.class).warning(dspele.getMessage());
        }

        try {
            // Properties must be loaded first, because they set the slash validation mode and
            // values used by later steps.
            loadSqlplusProperties();
            validateSlashTerminators();
            finalCommandArray = createFinalCommandArray(database);
            super.executeCommand(database);
        } catch (TimeoutException e) {
            try {
                releaseLocks(database);
            } catch (Exception e1) {
                final String message = "exception occurred while releasing lock " + e1.getMessage();
                Scope.getCurrentScope().getUI().sendMessage("WARNING: " + message);
                Scope.getCurrentScope().getLog(SqlPlusRunner.class).warning(message, e1);
            }

            // After a timeout the error log table is neither queried nor dropped, so the
            // processResult call below goes straight to the superclass. The table stays in place.
            this.ignoreSpErrorLog = true;

            // Allow 10s before processing the result
            try {
                Thread.sleep(10_000);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }

            // Return code 0 and null streams are passed only to run the result and cleanup path.
            // The timeout is still reported by the exception thrown below.
            processResult(0, null, null, database);

            String message = e.getMessage() + System.lineSeparator() + System.lineSeparator() +
                "The sqlplus executable failed to return a response within the configured timeout.\n";
            message +=
                "Please check liquibase.sqlplus.timeout specified in liquibase.sqlplus.conf file, the " +
                "LIQUIBASE_SQLPLUS_TIMEOUT Enviroment variable, or other config locations.\nLearn more at " +
                "https://docs.liquibase.com/pro/integration-guide/use-native-executors-with-oracle-database" +
                System.lineSeparator();
            Scope.getCurrentScope().getUI().sendMessage("WARNING: " + message);
            Scope.getCurrentScope().getLog(SqlPlusRunner.class).warning(message);

            throw new LiquibaseException(e);
        } catch (IllegalArgumentException iae) {
            throw iae;
        } catch (Exception e) {
            throw new LiquibaseException(e);
        } finally {
            // Runs on success, on failure and after a timeout, so spool output is logged whenever
            // a spool file was created.
            if (spoolFile != null) {
                try {
                    captureSpoolOutputInLog();
                } catch (IOException ioe) {
                    Scope.getCurrentScope().getLog(getClass()).info(
                        "SQLPLUS was unable to read the spool file located at " + spoolFile.getAbsolutePath()
                    );
                }
            }

            if (null != outFile && outFile.exists() && null != keepTempFile && keepTempFile) {
                Scope.getCurrentScope().getLog(getClass()).info(
                    "SQLPLUS run script can be located at: " + outFile.getAbsolutePath()
                );
            }
        }
    }


    @Override
    protected ExecuteShellCommandChange.StreamGobbler createErrorGobbler(InputStream processStream,
        OutputStream outputStream) {
        return new ExecuteShellCommandChange.StreamGobbler(processStream, outputStream, null);
    }

    private static void releaseLocks(Database database) throws LockException {
        // Thread.interrupted() clears the flag so the lock release runs without a pending
        // interrupt. The flag is restored afterwards so callers still see it.
        boolean wasInterrupted = Thread.interrupted();
        LockServiceFactory.getInstance().getLockService(database).releaseLock();
        if (wasInterrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void createDradedexSpErrorLogIfNeeded(Database database) {
        if (this.ignoreSpErrorLog) {
            return;
        }

        String liquibaseCatalogName = getLiquibaseCatalogName(database);

        Executor executor = new JdbcExecutor();
        executor.setDatabase(database);

        List<?> dradedexSpErrorLogResultList;
        try {
            String sqlToCheckIfDradedexSpErrorLogExist = String.format(
                    "SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER='%s' AND TABLE_NAME='%s'",
                    liquibaseCatalogName,
                    DRADEDEX_SPERRORLOG
            );

            dradedexSpErrorLogResultList =
                    executor.queryForList(new RawParameterizedSqlStatement(sqlToCheckIfDradedexSpErrorLogExist),
                            String.class);
        } catch (DatabaseException databaseException) {
            Scope.getCurrentScope().getLog(SqlPlusRunner.class).warning(databaseException.getMessage());
            throw new DradedexSpErrorLogException(
                    String.format("Can't check if table: %s exists due to an error", DRADEDEX_SPERRORLOG),
                    databaseException
            );
        }

        // If exists clear rows
        if (dradedexSpErrorLogResultList != null && !dradedexSpErrorLogResultList.isEmpty()) {
            try {
                executor.execute(new RawParameterizedSqlStatement(
                        String.format("DELETE FROM %s.%s",
                                liquibaseCatalogName,
                                DRADEDEX_SPERRORLOG)
                ));
            } catch (LiquibaseException liquibaseException) {
                Scope.getCurrentScope().getLog(getClass()).warning(String.format(
                        "Unable to clear rows from table: %s.%s due to an error. " +
                                "Table is locked or the user has insufficient privileges",
                        liquibaseCatalogName,
                        DRADEDEX_SPERRORLOG
                ));
            }
        }

        // If table does not exist create
        try {
            String sqlToCreateDradedexSpErrorLog = String.format(
                    "CREATE TABLE %s.%s (username VARCHAR(256), timestamp TIMESTAMP, script VARCHAR(256), "
                            + "identifier VARCHAR(256), message CLOB, statement CLOB)",
                    liquibaseCatalogName,
                    DRADEDEX_SPERRORLOG
            );

            executor.execute(new RawParameterizedSqlStatement(sqlToCreateDradedexSpErrorLog));
        } catch (LiquibaseException liquibaseException) {
            if (liquibaseException.getMessage().contains("insufficient privileges")) {
                Scope.getCurrentScope().getLog(getClass()).warning(String.format(
                        "Unable to create table: %s.%s due to an error. " +
                                "Insufficient privileges",
                        liquibaseCatalogName,
                        DRADEDEX_SPERRORLOG
                ));
            } else {
                Scope.getCurrentScope().getLog(getClass()).warning(String.format(
                        "Unable to create table: %s.%s due to an error. The table may already exist or " +
                                "you may not have privileges to create it.",
                        liquibaseCatalogName,
                        DRADEDEX_SPERRORLOG
                ));
            }
        }
    }

    private void dropDradedexSpErrorLog(Database database) {
        if (this.ignoreSpErrorLog) {
            return;
        }

        String liquibaseCatalogName = getLiquibaseCatalogName(database);

        Executor executor = new JdbcExecutor();
        executor.setDatabase(database);

        try {
            executor.execute(new RawParameterizedSqlStatement(
                    String.format(
                            "DROP TABLE %s.%s",
                            liquibaseCatalogName,
                            DRADEDEX_SPERRORLOG
                    ))
            );
        } catch (LiquibaseException liquibaseException) {
            Scope.getCurrentScope().getLog(getClass()).warning(String.format(
                    "Unable to drop table: %s.%s  No action is required." +
                            "To prevent this message in the future ensure " +
                            "that the user has the DROP TABLE privilege. ",
                    liquibaseCatalogName,
                    DRADEDEX_SPERRORLOG
            ));
        }
    }

    private String getLiquibaseCatalogName(Database database) {
        // The name is wrapped in double quotes so its case is kept when used as a schema
        // qualifier. Example: LBCAT becomes "LBCAT".
        return "\"" + database.getLiquibaseCatalogName() + "\"";
    }

    /**
     * Returns true if ALL_ERRORS reports any issues for the changeset's SQL, checked via
     * {@link ProJdbcExecutor#checkOracleSqlErrorsForFailure(String, Database, SqlplusConfiguration.SqlplusFailOptions)}
     * with {@code SqlplusFailOptions.ALL}.
     * Returns {@code false} (preserving the throw path) if there is no SQL or if that call throws.
     */
    private boolean hasCompileIssuesInAllErrors(Database database) {
        if (sqlStrings == null || sqlStrings.length == 0) {
            return false;
        }
        String sqlContent = concatenateSqlStrings();
        try {
            List<String> compileIssues = ProJdbcExecutor.checkOracleSqlErrorsForFailure(
                    sqlContent, database, SqlplusConfiguration.SqlplusFailOptions.ALL);
            return !compileIssues.isEmpty();
        } catch (DatabaseException e) {
            // Preserve throw path rather than silently ignore; log for diagnosis.
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "Unable to consult ALL_ERRORS for sqlplus fail-options=none gating; " +
                    "preserving throw path. Cause: " + e.getMessage());
            return false;
        }
    }

    private String concatenateSqlStrings() {
        StringBuilder builder = new StringBuilder();
        for (Sql sql : sqlStrings) {
            builder.append(sql.toSql().replace("\r", "")).append("\n");
        }
        return builder.toString();
    }

    private List<?> processResultFromDradedexSpErrorLog(Database database) {
        if (this.ignoreSpErrorLog) {
            return Collections.emptyList();
        }

        String liquibaseCatalogName = getLiquibaseCatalogName(database);

        Executor executor = new JdbcExecutor();
        executor.setDatabase(database);

        List<?> dradedexSpErrorLogResultList = null;
        try {
            String formatString =
                    "select CONCAT(CONCAT('Query: ', STATEMENT), CONCAT('>>> Has an error: ', MESSAGE)) " +
                            "as ERROR_MESSAGE from %s.%s WHERE IDENTIFIER='%s'";
            String sqlToFetchSpErrorLog = String.format(
                    formatString,
                    liquibaseCatalogName,
                    DRADEDEX_SPERRORLOG,
                    errorLoggingIdentifier
            );

            dradedexSpErrorLogResultList =
                    executor.queryForList(new RawParameterizedSqlStatement(sqlToFetchSpErrorLog), String.class);
        } catch (DatabaseException databaseException) {
            Scope.getCurrentScope().getLog(getClass()).warning(String.format(
                    "Unable to query table: %s.%s  No action is required." +
                            "To prevent this message in the future ensure " +
                            "that the user has the correct privileges. ",
                    liquibaseCatalogName,
                    DRADEDEX_SPERRORLOG
            ));
        }

        return dradedexSpErrorLogResultList;
    }

    private void loadSqlplusProperties() {
        this.setExecutable(NativeRunnerUtil.getExecutable(EXECUTABLE_NAME));
        Properties properties = getPropertiesFromConf(ConfigFile.SQLPLUS);
        setupConfProperties(properties);
        // Runs after the conf file is read, so non-null configuration values override file values.
        // The checks after it validate the merged result.
        assignPropertiesFromConfiguration();
        addPropertiesToMdc();
        handleSqlplusExecutable(sqlPlusExec);
        handleTimeout(timeout);
        logProperties();
    }

    private void addPropertiesToMdc() {
        Scope.getCurrentScope().addMdcValue("liquibaseSqlplusKeepTemp", String.valueOf(keepTempFile));
        Scope.getCurrentScope().addMdcValue("liquibaseSqlplusKeepTempPath", tempPath);
        Scope.getCurrentScope().addMdcValue("liquibaseSqlplusKeepTempName", tempName);
        Scope.getCurrentScope().addMdcValue("liquibaseSqlplusTempOverwrite", String.valueOf(tempOverwrite));
        Scope.getCurrentScope().addMdcValue("liquibaseSqlplusFailOptions",
            failOptions != null ? failOptions.name().toLowerCase() : "none");
    }

    private int determineTimeout(Properties properties) {
        String timeoutString = properties.getProperty("liquibase.sqlplus.timeout");
        
        if(timeoutString == null) {
            return -1;
        }

        int timeout;
        try {
            // A non-integer such as "30s" stops the run with an UnexpectedLiquibaseException.
            timeout = Integer.parseInt(timeoutString);
        } catch (Exception e) {
            throw new UnexpectedLiquibaseException(
                "Invalid value '" + timeoutString + "' for property 'liquibase.sqlplus.timeout'. " +
                "Must be a valid integer.  Learn more at " +
                "https://docs.liquibase.com/pro/integration-guide/use-native-executors-with-oracle-database"
            );
        }
        return timeout;
    }

    private void logProperties() {
        if (keepTempFile != null) {
            Scope.getCurrentScope().getLog(getClass()).info(
                    "Executing '" + EXECUTABLE_NAME + "' with a keep temp file value of '" + keepTempFile + "'");
        }
        if (tempPath != null) {
            Scope.getCurrentScope().getLog(getClass()).info(
                    "Executing '" + EXECUTABLE_NAME + "' with a keep temp file path value of '" + tempPath + "'");
        }
        if (tempOverwrite != null) {
            Scope.getCurrentScope().getLog(getClass()).info(
                    "Executing '" + EXECUTABLE_NAME + "' with a keep temp file overwrite value of '" + tempOverwrite
                            + "'");
        }
        if (tempName != null) {
            Scope.getCurrentScope().getLog(getClass()).info(
                    "Executing '" + EXECUTABLE_NAME + "' with a keep temp file name value of '" + tempName + "'");
        }
        if (failOptions != null && failOptions != SqlplusConfiguration.SqlplusFailOptions.NONE) {
            Scope.getCurrentScope().getLog(getClass()).info(
                    "Executing '" + EXECUTABLE_NAME + "' with a fail options value of '" +
                    failOptions.name().toLowerCase() + "'");
        }
    }

    private void handleArgs(String argsString) {
        if (argsString != null) {
            argsString = argsString.trim();
            Scope.getCurrentScope().addMdcValue("liquibaseSqlplusArgs", argsString);
            Scope.getCurrentScope().getLog(getClass()).info(
                    "Executing '" + EXECUTABLE_NAME + "' with a extra arguments of '" + argsString + "'");
            // Split on single spaces, so a quoted argument containing spaces becomes several
            // tokens. Example: "-S -R 3" becomes [-S, -R, 3].
            args = StringUtil.splitAndTrim(argsString, " ");
        }
    }

    private void handleTimeout(Integer timeout) {
        // A null timeout keeps the 1800 set in the constructor.
        if (timeout != null) {
            Scope.getCurrentScope().addMdcValue("liquibaseSqlplusTimeout", String.valueOf(timeout));
            NativeRunnerUtil.validateTimeout(timeout);
            setTimeout(String.valueOf(timeout));
            Scope.getCurrentScope().getLog(getClass()).info(
                    "Executing '" + EXECUTABLE_NAME + "' with a timeout of '" + timeout + "'");
        }
    }

    private void handleSqlplusExecutable(File sqlPlusExec) {
        if (sqlPlusExec == null) {
            return;
        }
        Scope.getCurrentScope().addMdcValue("liquibaseSqlplusPath", sqlPlusExec.toString());
        if (!sqlPlusExec.exists()) {
            throw LiquibaseErrors.enrich(
                new NativeExecutorNotFoundException(), "LB-EXE-0003", sqlPlusExec.getAbsolutePath()
            );
        }
        if (!sqlPlusExec.canExecute()) {
            throw new UnexpectedLiquibaseException("The '" + EXECUTABLE_NAME + "' executable in the "
                    + "liquibase.sqlplus.conf file at " + sqlPlusExec.getAbsolutePath()
                    + " cannot be executed");
        }
        try {
            // The canonical path replaces the executable found by name in loadSqlplusProperties.
            this.setExecutable(sqlPlusExec.getCanonicalPath());
            Scope.getCurrentScope().getLog(getClass()).info("Using the '" + EXECUTABLE_NAME
                    + "' executable located at:  '" + sqlPlusExec.getCanonicalPath() + "'");
        } catch (IOException ioe) {
            throw new UnexpectedLiquibaseException(ioe);
        }
    }

    private void setupConfProperties(Properties properties) {
        if (properties.containsKey(SqlplusConfiguration.ConfigurationKeys.getFullKey("keep.temp"))) {
            keepTempFile = NativeRunnerUtil.getBooleanFromProperties(properties,
                    SqlplusConfiguration.ConfigurationKeys.getFullKey("keep.temp"));
        }

        if (properties.containsKey(SqlplusConfiguration.ConfigurationKeys.getFullKey("keep.temp.name"))) {
            tempName = properties.getProperty(SqlplusConfiguration.ConfigurationKeys.getFullKey("keep.temp.name"));
        }

        if (properties.containsKey(SqlplusConfiguration.ConfigurationKeys.getFullKey("keep.temp.overwrite"))) {
            tempOverwrite = NativeRunnerUtil.getBooleanFromProperties(properties,
                    SqlplusConfiguration.ConfigurationKeys.getFullKey("keep.temp.overwrite"));
        }

        if (properties.containsKey(SqlplusConfiguration.ConfigurationKeys.getFullKey("keep.temp.path"))) {
            tempPath = properties.getProperty(SqlplusConfiguration.ConfigurationKeys.getFullKey("keep.temp.path"));
        }
        if (properties.containsKey("liquibase.sqlplus.path")) {
            sqlPlusExec = new File(properties.getProperty("liquibase.sqlplus.path"));
        }

        if (properties.containsKey("liquibase.sqlplus.timeout")) {
            timeout = determineTimeout(properties);
        }

        if (properties.containsKey("liquibase.sqlplus.sqlerror")) {
            sqlerror = properties.getProperty(SqlplusConfiguration.ConfigurationKeys.getFullKey("sqlerror"));
        }

        if (properties.containsKey("liquibase.sqlplus.args")) {
            final String argsString =
                    properties.getProperty("liquibase.sqlplus.args");
            handleArgs(argsString);
        }
        if (properties.containsKey("liquibase.sqlplus.createSpool")) {
            String createSpoolProperty =
                    properties.getProperty("liquibase.sqlplus.createSpool");
            // Matching ignores case, so TRUE or True is accepted. Any other value throws
            // IllegalArgumentException, which executeCommand passes on unwrapped.
            createSpoolProperty = createSpoolProperty.toLowerCase();
            if (createSpoolProperty.equals("true") || createSpoolProperty.equals("false")) {
                createSpool = Boolean.parseBoolean(createSpoolProperty);
            } else {
                throw new IllegalArgumentException(
                        "Illegal value '" + createSpoolProperty + "' for createSpool. Valid values are 'TRUE' or "
                                + "'FALSE'");
            }
        }
        if (properties.containsKey(SqlplusConfiguration.ConfigurationKeys.getFullKey("failOptions"))) {
            String failOptionsStr =
                    properties.getProperty(SqlplusConfiguration.ConfigurationKeys.getFullKey("failOptions"));
            failOptions = parseFailOptions(failOptionsStr);
        }
        if (properties.containsKey("liquibase.sqlplus.slashTerminatorValidation")) {
            slashTerminatorValidationMode = parseSlashTerminatorValidationMode(
                    properties.getProperty("liquibase.sqlplus.slashTerminatorValidation")
            );
        }
    }

    /**
     * Parses a string value to a SlashTerminatorValidationMode enum.
     *
     * @param value the string value to parse
     * @return the parsed enum value, or FIX if the value is invalid or null
     */
    private SqlplusConfiguration.SlashTerminatorValidationMode parseSlashTerminatorValidationMode(String value) {
        if (value == null) {
            return SqlplusConfiguration.SlashTerminatorValidationMode.FIX;
        }
        try {
            // Case and surrounding whitespace are ignored. An unknown value falls back to FIX with
            // a warning.
            return SqlplusConfiguration.SlashTerminatorValidationMode.valueOf(value.toUpperCase().trim());
        } catch (IllegalArgumentException e) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                "Invalid slashTerminatorValidation value '" + value + "', defaulting to FIX");
            return SqlplusConfiguration.SlashTerminatorValidationMode.FIX;
        }
    }

    /**
     * Parses a string value to a SqlplusFailOptions enum.
     *
     * @param value the string value to parse
     * @return the parsed enum value, or NONE if the value is invalid
     */
    private SqlplusConfiguration.SqlplusFailOptions parseFailOptions(String value) {
        if (value == null) {
            return SqlplusConfiguration.SqlplusFailOptions.NONE;
        }
        // Not trimmed, so " all" and other unknown text silently become NONE.
        String lowerValue = value.toLowerCase();
        SqlplusConfiguration.SqlplusFailOptions options;
        switch (lowerValue) {
            case "warning":
            case "warnings":
                options = SqlplusConfiguration.SqlplusFailOptions.WARNINGS;
                break;
            case "error":
            case "errors":
                options = SqlplusConfiguration.SqlplusFailOptions.ERRORS;
                break;
            case "all":
                options = SqlplusConfiguration.SqlplusFailOptions.ALL;
                break;
            case "none":
            default:
                options = SqlplusConfiguration.SqlplusFailOptions.NONE;
                break;
        }
        return options;
    }

    private void assignPropertiesFromConfiguration() {
        keepTempFile =
                SqlplusConfiguration.TEMP_KEEP.getCurrentValue() != null ?
                        SqlplusConfiguration.TEMP_KEEP.getCurrentValue()
                        : keepTempFile;
        tempName =
                SqlplusConfiguration.TEMP_NAME.getCurrentValue() != null ?
                        SqlplusConfiguration.TEMP_NAME.getCurrentValue()
                        : tempName;
        tempPath =
                SqlplusConfiguration.TEMP_PATH.getCurrentValue() != null ?
                        SqlplusConfiguration.TEMP_PATH.getCurrentValue()
                        : tempPath;
        tempOverwrite =
                SqlplusConfiguration.TEMP_OVERWRITE.getCurrentValue() != null ?
                        SqlplusConfiguration.TEMP_OVERWRITE.getCurrentValue()
                        : tempOverwrite;
        timeout =
                SqlplusConfiguration.TIMEOUT.getCurrentValue() != null ?
                SqlplusConfiguration.TIMEOUT.getCurrentValue()
                : timeout;
        sqlerror =
                SqlplusConfiguration.SQLERROR.getCurrentValue() != null ?
                SqlplusConfiguration.SQLERROR.getCurrentValue()
                : sqlerror;
        createSpool = SqlplusConfiguration.CREATE_SPOOL.getCurrentValue() != null ?
                SqlplusConfiguration.CREATE_SPOOL.getCurrentValue()
                : createSpool;
        if (SqlplusConfiguration.PATH.getCurrentValue() != null) {
            sqlPlusExec = new File(SqlplusConfiguration.PATH.getCurrentValue());
        }
        if (SqlplusConfiguration.ARGS.getCurrentValue() != null) {
            // Replaces, rather than adds to, args taken from the conf file.
            handleArgs(SqlplusConfiguration.ARGS.getCurrentValue());
        }
        // Only an explicitly configured value overrides here, so the default does not replace a
        // value read from the conf file.
        if (!SqlplusConfiguration.FAIL_OPTIONS.getCurrentConfiguredValue().wasDefaultValueUsed()) {
            failOptions = SqlplusConfiguration.FAIL_OPTIONS.getCurrentValue();
        }
        if (!SqlplusConfiguration.SLASH_TERMINATOR_VALIDATION.getCurrentConfiguredValue().wasDefaultValueUsed()) {
            slashTerminatorValidationMode = SqlplusConfiguration.SLASH_TERMINATOR_VALIDATION.getCurrentValue();
        }
    }

    /**
     * Validates slash terminators in SQL content and handles issues according to the configured mode.
     * <p>
     * When endDelimiter is "\n/$" the '/' is appended to the analyzed content.
     * <p>
     * Fix application: Detects grammar issues (missing '/' or double statements) and defers fixes
     * until file writing. Fixes are stored in pendingFixes and logged. The original
     * sqlStrings array remains unchanged.
     *
     * @throws LiquibaseException if HALT mode is configured and a problem is detected
     */
    private void validateSlashTerminators() throws LiquibaseException {
        Logger log = Scope.getCurrentScope().getLog(getClass());

        // Per-invocation mode (no instance-field mutation)
        SqlplusConfiguration.SlashTerminatorValidationMode mode = this.slashTerminatorValidationMode;

        // An explicitly set configuration value wins over the file value for this call only. The
        // field is left unchanged.
        if (!SqlplusConfiguration.SLASH_TERMINATOR_VALIDATION.getCurrentConfiguredValue().wasDefaultValueUsed()) {
            mode = SqlplusConfiguration.SLASH_TERMINATOR_VALIDATION.getCurrentValue();
        }

        // Reset pending fixes to ensure no accumulation from previous calls
        pendingFixes.clear();

        if (sqlStrings == null || sqlStrings.length == 0) {
            return;
        }

        // Indexes follow positions in sqlStrings, including null entries, so each fix lines up
        // with writtenText at write time.
        for (int i = 0; i < sqlStrings.length; i++) {
            Sql sql = sqlStrings[i];
            if (sql == null) {
                continue;
            }

            String sqlContent = sql.toSql();
            String endDelimiter = sql.getEndDelimiter();

            // When endDelimiter is "\n/$" (slash terminator at end), make sure
            // the sqlContent includes the '/' character, not just the "\n" prefix.
            if ("\n/$".equals(endDelimiter)) {
                // Used only for analysis and fixes. The '/' then appears in the written script
                // only when a fix is recorded for this index. Example: "BEGIN x; END;" becomes
                // "BEGIN x; END;\n/".
                sqlContent = sqlContent + "\n/";
            } else if (endDelimiter != null && endDelimiter.contains("/")) {
                // General case: if delimiter contains '/', append it
                sqlContent = sqlContent + endDelimiter;
            }

            // Check for problematic '/' endDelimiter with PL/SQL content (but not when we've handled "\n/$")
            if ("/".equals(endDelimiter) && sqlContent.endsWith(";/") && !sqlContent.endsWith("\n/")) {
                log.info("SqlPlus formatting: detected '/' endDelimiter with PL/SQL content. Ensuring proper slash terminator formatting.");
            }

            // Move a trailing '/' that directly follows ';' onto its own line.
            if (sqlContent.endsWith(";/")) {
                log.info("SqlPlus formatting fix applied: converted ';/' to ';\\n/' to prevent SqlPlus hang. " +
                    "Consider updating your SQL to use proper slash terminator formatting on a new line.");
                sqlContent = sqlContent.substring(0, sqlContent.length() - 2) + ";\n/";
            }

            // Analyze the content for genuine slash issues (not Oracle date formats etc.)
            SqlPlusContentAnalyzer.SlashAnalysisResult analysis = SqlPlusContentAnalyzer.analyzeSqlContent(sqlContent);

            if (!analysis.hasGenuineSlashIssues()) {
                continue;
            }

            // Handle based on mode
            String advice = SqlPlusContentAnalyzer.generateSlashAdvice(analysis);
            String changeSetInfo = changeSet != null ? changeSet.toString() : "Unknown changeset";

            switch (mode) {
                // Stops at the first statement with an issue. Later statements are not analyzed.
                case HALT -> {
                    String haltMessage = String.format(
                        "SqlPlus slash terminator issue detected:%n%n%s%n%n" +
                        "Changeset: %s%n%n" +
                        "Configuration: Set liquibase.sqlplus.slashTerminatorValidation=LOG to warn, FIX to auto-correct.%n" +
                        "Learn more: https://docs.liquibase.com/pro/integration-guide/use-native-executors-with-oracle-database",
                        advice, changeSetInfo
                    );
                    throw new LiquibaseException(haltMessage);
                }
                case LOG -> {
                    String logMessage = String.format(
                        "SqlPlus slash terminator issue detected:%n%n%s%n%n" +
                        "Changeset: %s%n%n" +
                        "Configuration: Set liquibase.sqlplus.slashTerminatorValidation=FIX to auto-correct, HALT to fail.%n" +
                        "Learn more: https://docs.liquibase.com/pro/integration-guide/use-native-executors-with-oracle-database",
                        advice, changeSetInfo
                    );
                    log.warning(logMessage);
                }
                // A fix is stored only when generateFix returns text. Otherwise the statement is
                // written unchanged and nothing is logged.
                case FIX -> {
                    String fixedContent = generateFix(sqlContent, analysis);
                    if (fixedContent != null) {
                        String fixDescription = generateFixDescription(analysis);
                        // Accumulate fixed content for application at write time (not mutation time)
                        pendingFixes.add(new SqlFixInfo(i, fixedContent, fixDescription));
                        log.info(String.format(
                            "FIX mode: Will auto-correct SQL at index %d - %s%nChangeset: %s",
                            i, fixDescription, changeSetInfo
                        ));
                    }
                }
                default -> {
                }
            }
        }
    }

    /**
     * Generates the fixed SQL content based on the analysis result.
     * <p>
     * Handles two fix cases:
     * <ul>
     *   <li>APPEND_SLASH: Adds a newline and '/' terminator to close unclosed PL/SQL blocks</li>
     *   <li>REMOVE_SEMICOLON: Removes ';' before '/' to prevent double execution</li>
     * </ul>
     *
     * @param originalContent The original SQL content including endDelimiter
     * @param analysis The analysis result with fix type information
     * @return The fixed SQL content, or null if no fix could be applied
     */
    private String generateFix(String originalContent, SqlPlusContentAnalyzer.SlashAnalysisResult analysis) {
        if (analysis == null || analysis.getFixType() == null) {
            return null;
        }

        return switch (analysis.getFixType()) {
            // Built from the analyzed copy, which may already carry the appended delimiter or a
            // moved '/'.
            case APPEND_SLASH ->
                // Always append newline + '/' to cleanly separate terminator
                originalContent + "\n/";
            case REMOVE_SEMICOLON ->
                // Remove the ';' that precedes '/', keeping the '/' terminator
                // Pattern: content ending with ";\n/" or ";/" -> remove the ';'
                removeSemicolonKeepSlash(originalContent);
            default -> null;
        };
    }

    /**
     * Removes the semicolon that precedes the slash terminator.
     * Handles patterns like ";\n/" -> "\n/" or ";/" -> "/"
     * Does NOT remove the slash itself.
     */
    private String removeSemicolonKeepSlash(String content) {
        // Pattern: ";" followed by optional whitespace and "/" at the end
        // Replace with just whitespace + "/" (remove the ";")
        return content.replaceAll(";(\\s*\\n\\s*/)$", "$1")  // ";\n/" -> "\n/"
                      .replaceAll(";(\\s*/)$", "$1");         // ";/" -> "/"
    }

    /**
     * Generates a human-readable description of the fix applied for logging purposes.
     *
     * @param analysis The analysis result with fix type information
     * @return Description of the fix, or "No fix applied" if none applied
     */
    private String generateFixDescription(SqlPlusContentAnalyzer.SlashAnalysisResult analysis) {
        if (analysis == null || analysis.getFixType() == null) {
            return "Unknown fix";
        }

        return switch (analysis.getFixType()) {
            case APPEND_SLASH -> "Appending '/' terminator to PL/SQL block";
            case REMOVE_SEMICOLON -> "Removing ';' to prevent double execution (keeping '/' terminator)";
            default -> "No fix applied";
        };
    }

    /**
     * Override to apply pending SQL fixes at write-time instead of mutation-time.
     * Writes each statement, using the fixed content from pendingFixes where present
     * and logging each substitution.
     */
    @Override
    protected void writeSqlStrings(BufferedWriter writer) throws IOException {
        if (sqlStrings == null || sqlStrings.length == 0) {
            return;
        }

        Logger log = Scope.getCurrentScope().getLog(getClass());
        Map<Integer, SqlFixInfo> fixMap = fixesByIndex();
        for (int i = 0; i < sqlStrings.length; i++) {
            SqlFixInfo fix = fixMap.get(i);
            if (fix != null) {
                log.info("Applied fix: " + fix.getFixDescription());
            }
            // Each statement is followed by a newline. The script terminator is written after the
            // loop by writeSql.
            writer.write(writtenText(i, fixMap) + "\n");
        }
    }

    private Map<Integer, SqlFixInfo> fixesByIndex() {
        Map<Integer, SqlFixInfo> fixMap = new HashMap<>();
        for (SqlFixInfo fix : pendingFixes) {
            // A later fix for the same index would replace an earlier one.
            // validateSlashTerminators adds at most one per index.
            fixMap.put(fix.getIndex(), fix);
        }
        return fixMap;
    }

    /** The text written for the statement at the given index, with any pending fix applied. */
    private String writtenText(int i, Map<Integer, SqlFixInfo> fixMap) {
        SqlFixInfo fix = fixMap.get(i);
        // Statements without a fix are written from sqlStrings exactly as given. Carriage returns
        // are dropped in both cases.
        String text = fix != null ? fix.getFixedContent() : sqlStrings[i].toSql();
        return text.replace("\r", "");
    }

    private void writeSql(Database database) throws Exception {
        if (sqlStrings == null || sqlStrings.length == 0) {
            return;
        }

        Logger log = Scope.getCurrentScope().getLog(getClass());

        boolean allowAppendExtension = true;
        String spoolName = changeSet.getRunWithSpoolFile();
        if (spoolName == null) {
            // Without a changeset spool name, the spool file uses the same name setting as the
            // script.
            spoolName = tempName;
        } else {
            // A changeset spool name without an extension gets ".lst". For example, "deploy"
            // becomes "deploy.lst". An explicit name is never given another extension.
            Matcher m = NativeToolFileCreator.EXTENSION_PATTERN.matcher(spoolName);
            if (!m.matches()) {
                spoolName = spoolName + ".lst";
            }
            allowAppendExtension = false;
        }
        Scope.getCurrentScope().getLog(SqlPlusRunner.class).info("Using spool file name '" + spoolName + "'");

        log.info("Creating the SQL run script");

        // Resolve the working temp path, handling special characters like '@' that have SQLPlus meaning
        String effectiveTempPath = getSafeTempPath(tempPath);

        Scope.getCurrentScope().getLog(SqlPlusRunner.class).info(
                "Executing '" + EXECUTABLE_NAME + "' with a createSpool value of '" + createSpool + "'");
        Scope.getCurrentScope().addMdcValue("liquibaseSqlplusCreateSpool", createSpool.toString());
        if (Boolean.TRUE.equals(createSpool)) {
                try {
                    NativeToolFileCreator sqlPlusFileCreator =
                            new NativeToolFileCreator(
                                    this.changeSet,
                                    spoolName,
                                    effectiveTempPath,
                                    null == tempOverwrite ?
                                            SqlplusConfiguration.TEMP_OVERWRITE.getDefaultValue()
                                            : tempOverwrite,
                                    true,
                                    getIntegrationDisplayName(),
                                    SqlplusConfiguration.ConfigurationKeys.getFullKey("keep.temp.overwrite")
                            );

                    spoolFile = sqlPlusFileCreator.generateTemporaryFile(
                            NativeToolFileCreator.FileTypeEnum.spool,
                            allowAppendExtension
                    );
                    Scope.getCurrentScope().addMdcValue("liquibaseSqlplusSpoolFile",  spoolFile.toString());
                } catch (IOException e) {
                    throw new UnexpectedLiquibaseException(e);
                }
                log.info("Using spool file name '" + spoolFile.toString() +"'");
        } else {
            log.info("Liquibase will not create spool files");
            spoolFile = null;
        }

        try {
            NativeToolFileCreator sqlPlusFileCreator =
                    new NativeToolFileCreator(
                            this.changeSet,
                            tempName,
                            effectiveTempPath,
                            null == tempOverwrite ?
                                    SqlplusConfiguration.TEMP_OVERWRITE.getDefaultValue()
                                    : tempOverwrite,
                            null == keepTempFile ?
                                    SqlplusConfiguration.TEMP_KEEP.getDefaultValue()
                                    : keepTempFile,
                            getIntegrationDisplayName(),
                            SqlplusConfiguration.ConfigurationKeys.getFullKey("keep.temp.overwrite")
                    );
            outFile = sqlPlusFileCreator.generateTemporaryFile(
                    NativeToolFileCreator.FileTypeEnum.sql
            );
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        }

        boolean addWhenever = isAddWhenever();
        String liquibaseCatalogName = getLiquibaseCatalogName(database);

        Path path = Paths.get(outFile.getAbsolutePath());

        try (BufferedWriter writer = Files.newBufferedWriter(path)) {
            writer.write("SET ECHO ON\n");
            // Turns off '&' substitution so literal ampersands in changeset SQL are not prompted
            // for.
            writer.write("SET DEFINE OFF\n");
            // TRUNCATE with this run's IDENTIFIER is what lets processResultFromDradedexSpErrorLog
            // find exactly these rows.
            writer.write(
                String.format("SET ERRORLOGGING ON TABLE %s.%s TRUNCATE IDENTIFIER '%s' %n",
                    liquibaseCatalogName,
                    DRADEDEX_SPERRORLOG,
                    this.errorLoggingIdentifier
                )
            );

            if (addWhenever) {
                if (StringUtil.isNotEmpty(sqlerror)) {
                    log.info("Adding WHENEVER SQLERROR CLAUSE of " + sqlerror);
                    // Changes the field itself. processResult later matches it against
                    // WHENEVER_SQLERROR_EXIT_SUCCESS_PATTERN, which needs the trailing ';' to
                    // match.
                    if (!sqlerror.trim().endsWith(";")) {
                        sqlerror = sqlerror + ";";
                    }
                    writer.write(sqlerror + "\n");
                } else {
                    writer.write("WHENEVER SQLERROR EXIT FAILURE;\n");
                }
            }
            
            if (null != spoolFile) {
                writer.write("SPOOL \"" + spoolFile.getAbsolutePath() + "\"\n");
            }
            // Lets blank lines inside a statement keep it open instead of ending the buffer.
            writer.write("SET SQLBLANKLINES ON\n\n");

            for (Sql sql : sqlStrings) {
                // Warns at most once per script. Any line containing "spool" in any case counts,
                // including identifiers.
                if (warnOnSpoolStatements(sql)) {
                    break;
                }
            }

            // The schema name is quoted, so its case is kept exactly as returned.
            if (database.getDefaultSchemaName() != null) {
                writer.write(String.format("ALTER SESSION SET CURRENT_SCHEMA=\"%s\";%n",
                        database.getDefaultSchemaName()));
            }
            // Apply pending fixes via the writeSqlStrings override (writes with fixed content)
            writeSqlStrings(writer);

            // Decide the script terminator from the text actually written for the last
            // statement: if it already ends with a '/' line nothing is appended, otherwise
            // scriptTerminator picks '/' or the changeset's end delimiter.
            int lastIndex = lastStatementIndex(sqlStrings);
            Sql last = lastIndex < 0 ? null : sqlStrings[lastIndex];
            // Rebuilt from the same pendingFixes that writeSqlStrings used, so this is the text
            // actually written for that statement.
            String lastWritten = lastIndex < 0 ? null : writtenText(lastIndex, fixesByIndex());
            String terminator = scriptTerminator(last, lastWritten, getEndDelimiter());
            if (terminator != null) {
                writer.write(terminator + "\n");
            }

            /* Always exit at the end */
            writer.write("EXIT;\n");
        }
    }

    /**
     * Decides the terminator to append after the last executable unit of the generated
     * script, or null to append nothing.
     *
     * @param last the last listed executable statement, or null when there is none
     * @param lastWritten the text actually written for that statement this run (a fix may
     *        have replaced it), or null
     * @param changeSetEndDelimiter getEndDelimiter() at script-write time
     * @return the terminator to write after a final newline, or null for "append nothing"
     */
    static String scriptTerminator(Sql last, String lastWritten, String changeSetEndDelimiter) {
        // Examples. "BEGIN x; END;\n/" returns null. Under changeset delimiter "\n/$", "END;"
        // returns "/". A '/' statement under changeset delimiter ";" whose text is "CREATE TABLE t
        // (a INT)" returns "/". A null changeset delimiter returns null, so nothing is appended.
        if (endsWithSlashLine(lastWritten)) {
            // The trailing unit is terminated by '/'; SQL*Plus ignores a lone stray '/'.
            return null;
        }
        if ("\n/$".equals(changeSetEndDelimiter)) {
            // slash-at-end syntax: terminate with '/' even if the written line lacks one.
            return "/";
        }
        // A slash-unit statement listed under another delimiter gets '/' when its trailing
        // unit does not end with ';' or is PL/SQL; otherwise the changeset delimiter is used.
        boolean slashStatementUnderOtherDelimiter = last != null
                && SlashTerminator.isSlash(last.getEndDelimiter())
                && !SlashTerminator.isSlash(changeSetEndDelimiter);
        if (slashStatementUnderOtherDelimiter
                && (!endsWithSemicolon(lastWritten)
                        || SqlPlusContentAnalyzer.isPlsqlConstruct(lastUnit(lastWritten)))) {
            return "/";
        }
        return changeSetEndDelimiter;
    }

    /** Trailing unit after the last '/' line; the whole text when the script has none. */
    private static String lastUnit(String text) {
        // The limit -1 keeps trailing empty lines, so a unit after the last '/' line may be empty.
        String[] lines = text.split("\n", -1);
        for (int i = lines.length - 1; i >= 0; i--) {
            if (SlashTerminator.isSlash(lines[i])) {
                return String.join("\n", Arrays.copyOfRange(lines, i + 1, lines.length));
            }
        }
        return text;
    }

    private static boolean endsWithSemicolon(String text) {
        return text != null && text.stripTrailing().endsWith(";");
    }

    /**
     * Returns -1 for a null array or one holding only nulls. The caller then passes null for both
     * the statement and its text.
     */
    static int lastStatementIndex(Sql[] sqlStrings) {
        if (sqlStrings == null) {
            return -1;
        }
        for (int i = sqlStrings.length - 1; i >= 0; i--) {
            if (sqlStrings[i] != null) {
                return i;
            }
        }
        return -1;
    }

    /** True when the text's trailing line is a lone '/', trailing whitespace ignored. */
    private static boolean endsWithSlashLine(String text) {
        if (text == null) {
            return false;
        }
        // Trailing whitespace and newlines are dropped before taking the last line. Example:
        // "END;\n/  \n" ends with the line "/".
        String trimmed = text.stripTrailing();
        int lineStart = trimmed.lastIndexOf('\n') + 1;
        return SlashTerminator.isSlash(trimmed.substring(lineStart));
    }

    private boolean warnOnSpoolStatements(Sql sql) {
        String[] lines = sql.toSql().split("\n");
        for (String line : lines) {
            if (line.toLowerCase().contains("spool")) {
                Scope.getCurrentScope().getLog(SqlPlusRunner.class).warning(
                        "SPOOL statements were detected in your script for changeset " + changeSet.getId() + "::" +
                                changeSet.getAuthor() + ".\nThis may prevent sqlplus spool output from being included " +
                                "in the Liquibase logs");
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the state of the "add WHENEVER to script" flag, where "true" means we should add WHENEVER
     * SQLERROR in so that the script terminated on any error.
     *
     * @return .
     */
    private boolean isAddWhenever() {
        boolean addWhenever = true;
        for (Sql sql : sqlStrings) {
            // Matches only when "whenever" starts the statement text. Leading whitespace prevents
            // the match, and the default clause is then still added.
            if (sql.toSql().toLowerCase().startsWith("whenever")) {
                addWhenever = false;
                break;
            }
        }

        return addWhenever;
    }

    /**
     * Read the spool output file and capture it in the log.
     * @throws IOException exception
     */
    private void captureSpoolOutputInLog() throws IOException {
        Logger log = Scope.getCurrentScope().getLog(getClass());
        String line;

        if (!spoolFile.exists()) {
            log.warning("Unable to locate spool output file " + spoolFile.getAbsolutePath());
            return;
        }

        log.info("Writing spool output to log");

        try(BufferedReader reader = Files.newBufferedReader(spoolFile.toPath())) {
            while ((line = reader.readLine()) != null) {
                log.info(line);
            }
        }

        log.info("\n");
        log.info("Spool output written to log");
    }

    /**
     * Build string.
     *
     * @param database .
     * @return .
     */
    protected String buildConnectionString(Database database) {
        if (database == null) {
            return null;
        }

        DatabaseConnection connection = database.getConnection();

        String userName = getConfigValue(SqlplusConfiguration.USERNAME);
        String password = getConfigValue(SqlplusConfiguration.PASSWORD);

        // handle empty passwords
        if (!StringUtil.isEmpty(password)) {
            // Quoted so a password with SQL*Plus special characters stays one token. The quotes
            // are also what the masking regex in createFinalCommandArray looks for.
            password = "\"" + password + "\"";
        }

        //
        // We can read from the connection, but we cant override
        //

        if (StringUtil.isEmpty(userName) && connection instanceof ProJdbcConnection) {
            userName = ((ProJdbcConnection) connection).getUsername();
            if (userName == null) {
                userName = connection.getConnectionUserName();
            }

            userName = StringUtil.trimToEmpty(userName);
        }

        if (StringUtil.isEmpty(password) && connection instanceof ProJdbcConnection) {
            password = ((ProJdbcConnection) connection).getPassword();
            password = StringUtil.trimToEmpty(password);
            // With no password from either source, the user name is also cleared, so the
            // connection string becomes "/@" followed by the host part.
            if (password.equals("")) {
                userName = "";
            } else {
                password = "\"" + password + "\"";
            }
        }

        String url = connection.getURL();

        // construct the connection string for proxying, if applicable
        Matcher m = OracleDatabase.PROXY_USER_PATTERN.matcher(url);
        if (m.matches()) {
            // Proxy connections become user[target]. Example: scott with proxy target app gives
            // scott[app]/"pw"@host:1521:orcl.
            userName = userName + "[" + m.group( 1 ) + "]";
        }

        // chucks everything up to and including  jdbc:oracle:(.*)@  which should leave us with host:1521:sid
        String[] parts = url.split("jdbc:oracle:(.*)@");
        String rest = parts[1];

        // check for ldap or LDAP keyword to indicate we should not mangle this URL
        rest = NativeRunnerUtil.handleLdapUrl(rest);

        // sysdba is special and has to be stripped from username/password
        isSysdba = false;
        if (userName.toLowerCase().contains(SYSDBA_STRING)) {
            userName = userName.replaceAll("(?i) " + SYSDBA_STRING, "");
            isSysdba = true;
        }

        // connection string is something like user/"pass"@thehost:port:sid
        return userName + "/" + password + "@" + rest;
    }

    private String getConfigValue(ConfigurationDefinition<String> configDef) {
        final Properties properties = getPropertiesFromConf(ConfigFile.SQLPLUS);

        // We do this so we don't have to duplicate the configuration logic from
        // SqlplusConfiguration
        String valueFromConfiguration = configDef.getCurrentValue();
        // Starts from the outer value, so a failure inside the child scope leaves that value in
        // place.
        AtomicReference<String> refValue = new AtomicReference<>(valueFromConfiguration);

        Map<String, Object> scopedValues = new HashMap<>();
        if (properties.containsKey(configDef.getKey())) {
            scopedValues.put(configDef.getKey(), properties.getProperty(configDef.getKey()));
        }
        try {
            // The conf file value is placed into a child scope so getCurrentValue resolves it with
            // the usual precedence rules.
            Scope.child(scopedValues, () ->
                refValue.set(configDef.getCurrentValue())
            );
            valueFromConfiguration = refValue.get();
        } catch (Exception e) {
            // don't modify anything about the existing value;
        }
        return valueFromConfiguration;
    }

    /**
     * Gets the fallback temp directory path if the configured path has issues. SQLPlus treats the '@' character
     * as having special meaning (for running scripts), causing paths composed with special characters like '@' to fail.
     * We detect this and use a fallback path if needed.
     *
     * @param originalPath the configured or default temp path
     * @return a safe temp path to use, or the original if no issues detected
     */
    protected String getSafeTempPath(String originalPath) {
        // Tried in order: java.io.tmpdir, then the fixed directories. If none qualifies, the
        // original path is returned, '@' and all.
        if (originalPath != null && originalPath.contains("@")) {
            // Try to use the system temp directory as fallback
            String safePath = System.getProperty("java.io.tmpdir");
            if (safePath != null && !safePath.contains("@")) {
                Scope.getCurrentScope().getLog(getClass()).warning(
                    String.format("The configured temp path '%s' contains '@' which has special meaning in SQLPlus. " +
                        "Using safe temp path '%s' instead.", originalPath, safePath)
                );
                return safePath;
            }
            // If system temp also has issues, try common fallback locations
            String[] fallbacks = {"/tmp", "/var/tmp", "C:\\Temp", "C:\\Windows\\Temp"};
            for (String fallback : fallbacks) {
                if (!fallback.contains("@") && new File(fallback).isDirectory()) {
                    Scope.getCurrentScope().getLog(getClass()).warning(
                        String.format("The configured temp path '%s' contains '@' which has special meaning in SQLPlus. " +
                            "Using fallback temp path '%s' instead.", originalPath, fallback)
                    );
                    return fallback;
                }
            }
        }
        return originalPath;
    }

    /**
     * Copies a script file to a safe temporary location when the original path contains '@' characters,
     * which have special meaning in SQLPlus.
     *
     * @param sourceScript the original script file
     * @return the path to the copied script file in a safe location
     * @throws IOException if the copy operation fails
     */
    private String copyScriptToSafeTempLocation(File sourceScript) throws IOException {
        String safeTempDirStr = getSafeTempPath(System.getProperty("java.io.tmpdir"));
        Path systemTempDir = Paths.get(safeTempDirStr);

        // Create a unique name for the copied script
        String originalName = sourceScript.getName();
        // The millisecond stamp makes names unique. Files.copy without REPLACE_EXISTING throws if
        // that exact name already exists.
        String safeName = "liquibase-safe-" + System.currentTimeMillis() + "-" + originalName;
        Path safePath = systemTempDir.resolve(safeName);

        // Copy the script to the safe location
        Files.copy(sourceScript.toPath(), safePath);

        // Clean up any previous safe temp script before tracking the new one
        cleanupSafeTempScript();
        
        // Track this file for cleanup
        safeTempScriptFile = safePath.toFile();
        // Also mark for deletion on JVM exit as a final safety net
        safeTempScriptFile.deleteOnExit();

        return safePath.toAbsolutePath().toString();
    }

    /**
     * Tracks a copied safe temp script file so it can be cleaned up after execution.
     */
    private File safeTempScriptFile;

    /**
     * Warns if a path contains SQLPlus special characters (e.g., '@' which marks scripts).
     *
     * @param path the path to check
     * @param context a description of what the path is for (for logging)
     */
    protected void warnIfPathContainsSqlPlusSpecialCharacters(String path, String context) {
        if (path == null) {
            return;
        }
        if (path.contains("@")) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                String.format("The %s path contains '@' character which has special meaning in SQLPlus: %s. " +
                    "The script will be copied to a safe temp location to avoid execution issues.",
                    context, path)
            );
        }
    }

    /**
     * Cleans up the safe temp script file if it was created.
     * Should be called after SQL execution is complete.
     */
    protected void cleanupSafeTempScript() {
        if (safeTempScriptFile != null && safeTempScriptFile.exists()) {
            try {
                Files.deleteIfExists(safeTempScriptFile.toPath());
            } catch (IOException e) {
                Scope.getCurrentScope().getLog(getClass()).warning(
                    "Failed to delete safe temp script: " + e.getMessage()
                );
            } finally {
                // Cleared even if deletion fails, so the same file is not retried. deleteOnExit
                // remains as the last attempt.
                safeTempScriptFile = null;
            }
        }
    }
}
