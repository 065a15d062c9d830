/*
 * Builds and runs a psql command that executes a changeset's SQL statements.
 * createFinalCommandArray loads settings from the psql conf properties, then lets
 * PsqlConfiguration values override them, writes the SQL into a temporary script, and appends
 * connection, error-stop and script arguments to the parent's base command. executeCommand stores
 * that array before the parent runs it; processResult then appends stdout and stderr to an
 * optional per-changeset log file and fails on a nonzero code. The password travels only in
 * PGPASSWORD, set by createProcessBuilder, and the connection URI carries just the user name.
 * outFile, logOutputFile, keepTempFile and args are instance state filled while the command array
 * is built and read afterwards, so createFinalCommandArray must run before processResult for the
 * script and log files to exist.
 */
package com.dradedex.liquibase.ext.tools;

import com.dradedex.liquibase.ext.config.PsqlConfiguration;
import com.dradedex.liquibase.ext.database.jvm.ProJdbcConnection;
import com.dradedex.liquibase.ext.exception.NativeExecutorNotFoundException;
import com.dradedex.liquibase.ext.util.NativeRunnerUtil;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.LiquibaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.logging.Logger;
import liquibase.servicelocator.LiquibaseService;
import liquibase.sql.Sql;
import liquibase.structure.core.Schema;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * skip = true keeps Liquibase's service locator from registering this runner on its own.
 */
@LiquibaseService(skip = true)
public class PsqlRunner extends NativeExecutorRunner {

    /**
     * The SQL script written by writeSqlStrings; it stays null when there are no statements, which
     * switches the command to --version and turns off log-file output in processResult.
     */
    private File outFile = null;
    /**
     * Created at most once by createLogFile; a file already set through the setter stops a new one
     * from being generated.
     */
    private File logOutputFile = null;
    /**
     * Starts as false; the null checks elsewhere fall back to PsqlConfiguration.TEMP_KEEP if a
     * conf-file value leaves it null.
     */
    private Boolean keepTempFile = false;
    /**
     * Extra psql arguments split from liquibase.psql.args; each call to handleArgs replaces the
     * list rather than adding to it.
     */
    private List<String> args = new ArrayList<>();
    /**
     * Name and directory hints passed to NativeToolFileCreator when the run script is generated.
     */
    private String tempName;
    private String tempPath;
    /**
     * Directory handed to NativeToolFileCreator for per-changeset log files; a null value means no
     * log file is written.
     */
    private String logFile;
    /**
     * Null unless a conf property or configuration value supplies one, in which case handleTimeout
     * replaces the constructor's default.
     */
    private Integer timeout;
    /**
     * Assigned only after handlePsqlExecutable has checked that the file exists and is executable.
     */
    private File psqlExec;

    private static final String EXECUTABLE_NAME = "psql";

    public PsqlRunner() {
    }

    @Override
    public String getIntegrationDisplayName() {
        return EXECUTABLE_NAME;
    }

    /**
     * Starts with a timeout of "1800", which stays in effect unless handleTimeout later sets
     * another value.
     */
    public PsqlRunner(ChangeSet changeSet, Sql[] sqlStrings) {
        this.changeSet = changeSet;
        this.sqlStrings = sqlStrings;
        setTimeout("1800");
    }

    /**
     * Equality and hashing are left to the parent; none of the fields declared here take part.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    public String getLogFile() {
        return logFile;
    }

    public void setLogFile(String logFile) {
        this.logFile = logFile;
    }

    public File getLogOutputFile() {
        return logOutputFile;
    }

    public void setLogOutputFile(final File logOutputFile) {
        this.logOutputFile = logOutputFile;
    }

    @Override
    protected List<String> createFinalCommandArray(final Database database) {
        // Settings load first, so the executable and timeout from configuration are in place
        // before the parent builds the base array.
        loadPsqlProperties();
        List<String> commandArray = super.createFinalCommandArray(database);
        try {
            // Writing the script sets outFile, which decides below between --file and --version;
            // any failure is rethrown unchecked.
            writeSqlStrings(database);
        } catch (Exception ioe) {
            throw new UnexpectedLiquibaseException(ioe);
        }
        // Guards against a null left by the conf file, so later checks and the finally block in
        // executeCommand see a real value.
        if (keepTempFile == null) {
            keepTempFile = PsqlConfiguration.TEMP_KEEP.getCurrentValue();
        }
        if (!args.isEmpty()) {
            commandArray.addAll(Collections.unmodifiableList(args));
        }
        String connectionString = buildConnectionString(database);
        commandArray.add("--dbname");
        commandArray.add(connectionString);
        // ON_ERROR_STOP=1 makes psql stop at the first failing statement and exit with a nonzero
        // code, which processResult turns into an exception.
        commandArray.add("-v");
        commandArray.add("ON_ERROR_STOP=1");
        if (outFile != null) {
            commandArray.add("--file");
            commandArray.add(outFile.getAbsolutePath());
        } else {
            // With no script, psql only reports its version.
            commandArray.add("--version");
        }
        // The command holds no password (see createProcessBuilder), so it is logged as it is.
        String commandLine = StringUtil.join(commandArray, " ");
        Scope.getCurrentScope().getLog(getClass()).info("psql command:\n" + commandLine);
        return commandArray;
    }

    @Override
    protected void processResult(final int returnCode, final String errorStreamOut, final String infoStreamOut,
            final Database database) {
        // Null and empty streams count alike as no output.
        boolean hasInfoOut = infoStreamOut != null && !infoStreamOut.isEmpty();
        boolean hasErrorOut = errorStreamOut != null && !errorStreamOut.isEmpty();

        // only output to log file if feature is enabled
        if (logOutputFile != null && outFile != null) {
            // Stdout is appended before stderr, and APPEND keeps earlier content, so repeated
            // writes to the same file accumulate.
            try {
                Path logFilePath = logOutputFile.toPath();
                if (hasInfoOut) {
                    Files.write(
                            logFilePath,
                            infoStreamOut.getBytes(),
                            StandardOpenOption.CREATE,
                            StandardOpenOption.APPEND);
                }
                if (hasErrorOut) {
                    Files.write(
                            logFilePath,
                            errorStreamOut.getBytes(),
                            StandardOpenOption.CREATE,
                            StandardOpenOption.APPEND);
                }

                // The location is logged only when something was actually written.
                if (hasInfoOut || hasErrorOut) {
                    Scope.getCurrentScope().getLog(getClass()).info(
                            "psql output for changeset '" + changeSet.getId() + "' written to: "
                                    + logOutputFile.getAbsolutePath());

                }
            } catch (IOException writeException) {
                // An unwritable log path aborts the changeset instead of being ignored.
                String writeExceptionMessage = "Exception thrown when " +
                        "writing log file! Check that your " +
                        "liquibase.psql.logFile directory path is valid.";
                throw new UnexpectedLiquibaseException(writeExceptionMessage, writeException);
            }
        }

        // A nonzero code with stdout fails here with that output in the message; a nonzero code
        // with only stderr falls through to the parent's handling.
        if (returnCode != 0 && hasInfoOut) {
            String returnString = getCommandString() + " returned a code of " + returnCode +
                    "\n" + infoStreamOut;
            throw new UnexpectedLiquibaseException(returnString);
        }

        super.processResult(returnCode, errorStreamOut, infoStreamOut, database);
    }

    @Override
    public void executeCommand(Database database) throws Exception {
        try {
            // The array must be stored before the parent's executeCommand runs, since this
            // override is where it gets built.
            this.finalCommandArray = createFinalCommandArray(database);
            super.executeCommand(database);
        } catch (TimeoutException e) {
            try {
                // Waits ten seconds before cleanup; an interrupt during the wait is re-flagged on
                // the thread, not swallowed.
                Thread.sleep(10*1000);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            // attempt cleanup
            processResult(0, null, null, database);
            // The warning goes both to the UI and to the log, and the timeout is then rethrown as
            // a LiquibaseException.
            String message = e.getMessage() + System.lineSeparator() + "Error: The psql executable failed to return a response with the configured timeout. Please check liquibase.psql.timeout specified in liquibase.psql.conf file, the LIQUIBASE_PSQL_TIMEOUT environment variable, or other config locations. Learn more at https://docs.liquibase.com/pro/integration-guide/use-native-executors-with-postgresql" + System.lineSeparator();
            Scope.getCurrentScope().getUI().sendMessage("WARNING: " + message);
            Scope.getCurrentScope().getLog(PsqlRunner.class).warning(message);
            throw new LiquibaseException(e);
        } catch (Exception e) {
            throw new LiquibaseException(e);
        } finally {
            // The script location is reported only when the file exists and keeping temp files is
            // on; the log-file location is reported whenever that file exists.
            if (outFile != null && outFile.exists() && (keepTempFile != null && keepTempFile)) {
                Scope.getCurrentScope().getLog(getClass()).info(
                        "Psql run script can be located at: " + outFile.getAbsolutePath());
            }
            if (logOutputFile != null && logOutputFile.exists()) {
                Scope.getCurrentScope().getLog(getClass()).info(
                        "Psql output log can be located at: " + logOutputFile.getAbsolutePath());
            }
        }
    }

    /**
     * Order matters: conf-file values are read first and configuration values then override them;
     * the results are recorded in the MDC, the chosen executable is checked again, the timeout is
     * validated and applied, and everything is logged.
     */
    private void loadPsqlProperties() {
        // Starts from the default psql executable; a path from the conf file or configuration
        // replaces it through handlePsqlExecutable.
        this.setExecutable(NativeRunnerUtil.getExecutable("psql"));
        Properties properties = this.getPropertiesFromConf(ConfigFile.PSQL);
        setupConfProperties(properties);
        assignPropertiesFromConfiguration();
        addPropertiesToMdc();
        handlePsqlExecutable(psqlExec);
        handleTimeout(timeout);
        logProperties();
    }

    private void addPropertiesToMdc() {
        Scope.getCurrentScope().addMdcValue("liquibasePsqlKeepTemp",   String.valueOf(keepTempFile));
        Scope.getCurrentScope().addMdcValue("liquibasePsqlKeepTempPath", tempPath);
        Scope.getCurrentScope().addMdcValue("liquibasePsqlKeepTempName", tempName);
        Scope.getCurrentScope().addMdcValue("liquibasePsqlLogFile", logFile);
    }

    /**
     * Returns -1 when the key is absent, though setupConfProperties only calls it after confirming
     * the key exists; a value such as "abc" raises an error naming the property.
     */
    private int determineTimeout(final Properties properties) {
        String timeoutString = properties.getProperty("liquibase.psql.timeout");
        if (timeoutString == null) {
            return -1;
        }
        try {
            return Integer.parseInt(timeoutString);
        } catch (Exception e) {
            throw new UnexpectedLiquibaseException("Invalid value '" + timeoutString + "' for property 'liquibase.psql" +
                    ".timeout'. Must be a valid integer.  Learn more at https://docs.liquibase.com/pro/integration-guide/use-native-executors-with-postgresql");
        }
    }

    /**
     * Only settings that hold a value are logged.
     */
    private void logProperties() {
        if (keepTempFile != null) {
            Scope.getCurrentScope().getLog(getClass()).info("Executing 'psql' with a keep temp file value of '" + keepTempFile + "'");
        }
        if (tempPath != null) {
            Scope.getCurrentScope().getLog(getClass()).info("Executing 'psql' with a keep temp file path value of '" + tempPath + "'");
        }
        if (tempName != null) {
            Scope.getCurrentScope().getLog(getClass()).info("Executing 'psql' with a keep temp file name value of '" + tempName + "'");
        }
        if (logFile != null) {
            Scope.getCurrentScope().getLog(getClass()).info("Executing 'psql' with a log file value of '" + logFile + "'");
        }
    }

    /**
     * Null leaves the current arguments untouched; otherwise the trimmed string is split on
     * spaces, so "-q -X" becomes the two arguments -q and -X.
     */
    private void handleArgs(String argsString) {
        if (argsString != null) {
            argsString = argsString.trim();
            Scope.getCurrentScope().addMdcValue("liquibasePsqlArgs", argsString);
            Scope.getCurrentScope().getLog(getClass()).info("Executing 'psql' with a extra arguments of '" + argsString + "'");
            args = StringUtil.splitAndTrim(argsString, " ");
        }
    }

    /**
     * The MDC value is recorded before validation, so it shows even when validateTimeout rejects
     * the number.
     */
    private void handleTimeout(Integer timeout) {
        if (timeout != null) {
            Scope.getCurrentScope().addMdcValue("liquibasePsqlTimeout", String.valueOf(timeout));
            NativeRunnerUtil.validateTimeout(timeout);
            setTimeout(String.valueOf(timeout));
            Scope.getCurrentScope().getLog(getClass()).info("Executing 'psql' with a timeout of '" + timeout + "'");
        }
    }

    /**
     * A missing file fails with the enriched LB-EXE-0002 error, an existing but non-executable
     * file fails with its own message, and an accepted file is used by its canonical path.
     */
    private void handlePsqlExecutable(File psqlExec) {
        if (psqlExec == null) {
            return;
        }
        Scope.getCurrentScope().addMdcValue("liquibasePsqlPath", psqlExec.toString());
        if (!psqlExec.exists()) {
            throw LiquibaseErrors.enrich(new NativeExecutorNotFoundException(), "LB-EXE-0002", psqlExec.getAbsolutePath());
        } else if (!psqlExec.canExecute()) {
            throw new UnexpectedLiquibaseException(
                    "The 'psql' executable in the liquibase.psql.conf file at " + psqlExec.getAbsolutePath() + " cannot be executed");
        }
        try {
            this.setExecutable(psqlExec.getCanonicalPath());
            Scope.getCurrentScope().getLog(getClass()).info(
                    "Using the 'psql' executable located at: " + " '" + psqlExec.getCanonicalPath() + "'");
            this.psqlExec = psqlExec;
        } catch (IOException ioe) {
            throw new UnexpectedLiquibaseException(ioe);
        }
    }

    /**
     * Only keys present in the properties change a field, so an absent key keeps the current
     * value.
     */
    private void setupConfProperties(final Properties properties) {
        if (properties.containsKey(PsqlConfiguration.ConfigurationKeys.getFullKey("keep.temp"))) {
            keepTempFile = NativeRunnerUtil.getBooleanFromProperties(properties,PsqlConfiguration.ConfigurationKeys.getFullKey("keep.temp"));
        }
        if (properties.containsKey(PsqlConfiguration.ConfigurationKeys.getFullKey("keep.temp.name"))) {
            tempName = properties.getProperty(PsqlConfiguration.ConfigurationKeys.getFullKey("keep.temp.name"));
        }
        if (properties.containsKey(PsqlConfiguration.ConfigurationKeys.getFullKey("keep.temp.path"))) {
            tempPath = properties.getProperty(PsqlConfiguration.ConfigurationKeys.getFullKey("keep.temp.path"));
        }
        if (properties.containsKey(PsqlConfiguration.ConfigurationKeys.getFullKey("logFile"))) {
            logFile = properties.getProperty(PsqlConfiguration.ConfigurationKeys.getFullKey("logFile"));
        }
        if (properties.containsKey("liquibase.psql.path")) {
            this.handlePsqlExecutable(new File(properties.getProperty("liquibase.psql.path")));
        }
        if (properties.containsKey("liquibase.psql.timeout")) {
            this.timeout = determineTimeout(properties);
        }
        if (properties.containsKey("liquibase.psql.args")) {
            this.handleArgs(properties.getProperty("liquibase.psql.args"));
        }
    }

    /**
     * A configuration value replaces the conf-file value only when it is non-null; path and args
     * are handled again, so a configured path or argument string wins over the conf file.
     */
    private void assignPropertiesFromConfiguration() {
        tempName = PsqlConfiguration.TEMP_NAME.getCurrentValue() != null ? PsqlConfiguration.TEMP_NAME.getCurrentValue() : tempName;
        tempPath = PsqlConfiguration.TEMP_PATH.getCurrentValue() != null ? PsqlConfiguration.TEMP_PATH.getCurrentValue() : tempPath;
        logFile = PsqlConfiguration.LOG_FILE.getCurrentValue() != null ? PsqlConfiguration.LOG_FILE.getCurrentValue() : logFile;
        keepTempFile = PsqlConfiguration.TEMP_KEEP.getCurrentValue() != null ? PsqlConfiguration.TEMP_KEEP.getCurrentValue() : keepTempFile;
        this.timeout = PsqlConfiguration.TIMEOUT.getCurrentValue() != null ? PsqlConfiguration.TIMEOUT.getCurrentValue() : this.timeout;
        if (PsqlConfiguration.PATH.getCurrentValue() != null) {
            this.handlePsqlExecutable(new File(PsqlConfiguration.PATH.getCurrentValue()));
        }
        if (PsqlConfiguration.ARGS.getCurrentValue() != null) {
            this.handleArgs(PsqlConfiguration.ARGS.getCurrentValue());
        }
    }

    private void writeSqlStrings(final Database database) throws Exception {
        // With no statements, no script and no log file are created and outFile stays null.
        if (sqlStrings == null || sqlStrings.length == 0) {
            return;
        }
        Logger log = Scope.getCurrentScope().getLog(getClass());
        log.info("Creating the SQL run script");
        // keepTempFile may still be null here, so the configuration default stands in for it.
        NativeToolFileCreator psqlFileCreator = new NativeToolFileCreator(changeSet,
                tempName,
                tempPath,
                true,
                keepTempFile == null ? PsqlConfiguration.TEMP_KEEP.getDefaultValue() : keepTempFile,
                getIntegrationDisplayName(),
                null);

        try {
            this.outFile = psqlFileCreator.generateTemporaryFile(NativeToolFileCreator.FileTypeEnum.sql);
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        }

        // The log file is created only alongside a script, matching processResult, which writes
        // logs only when outFile is set.
        createLogFile();

        //
        //  Write to file
        //
        Path path = Paths.get(this.outFile.getAbsolutePath());
        try (BufferedWriter writer = Files.newBufferedWriter(path)){

            // A default schema adds a SET SEARCH_PATH line first, with the name escaped by the
            // database, so the statements resolve unqualified names against that schema.
            if (StringUtil.isNotEmpty(database.getDefaultSchemaName())) {
                writer.write(String.format("SET SEARCH_PATH TO %s;%n", database.escapeObjectName(database.getDefaultSchemaName(), Schema.class)));
            }
            writeSqlStrings(writer);
            // Ends the script with a semicolon so the last statement is terminated even if it
            // lacked one.
            writer.write(";\n");
        }

    }

    private void createLogFile() {
        // Skipped when no directory is configured or a log file already exists, so each runner
        // makes at most one.
        if (logFile != null && logOutputFile == null) {
            Logger log = Scope.getCurrentScope().getLog(getClass());
            try {
                NativeToolFileCreator logFileCreator = new NativeToolFileCreator(changeSet,
                        null,
                        logFile,
                        true,
                        true,
                        getIntegrationDisplayName(),
                        null);
                logOutputFile = logFileCreator.generateTemporaryFile(NativeToolFileCreator.FileTypeEnum.log);
                log.info("Per-changeset log file created: " + logOutputFile.getAbsolutePath());
            } catch (Exception e) {
                throw new UnexpectedLiquibaseException(
                        "Failed to create per-changeset log file in directory '" + logFile + "'. " +
                        "Check that the liquibase.psql.logFile directory path is valid.", e);
            }
        }
    }

    protected String buildConnectionString(final Database database) {
        if (database == null) {
            return null;
        }
        DatabaseConnection connection = database.getConnection();
        String userName = getUserName(connection);
        // Group 1 is the host, group 2 the optional port, and group 3 the database name up to any
        // query string, which is dropped.
        Pattern pattern = Pattern.compile(".*postgresql://(.*?)(?::(\\d+))?/([^?]+).*");
        Matcher matcher = pattern.matcher(connection.getURL());
        String hostname = "";
        String port = "";
        String databaseName = "";
        if (matcher.matches()) {
            hostname = matcher.group(1);
            port = matcher.group(2) != null ? ":" + matcher.group(2) : "";
            databaseName = matcher.group(3);
            // The password stays out of the URL, which the process list shows; createProcessBuilder
            // hands it to psql in PGPASSWORD.
            return String.format("postgresql://%s@%s%s/%s", userName, hostname, port, databaseName);
        } else {
            throw new UnexpectedLiquibaseException("Could not determine proper postgres connection url.");
        }
    }

    /**
     * A non-empty password reaches psql in PGPASSWORD; without it psql falls back to its own
     * password sources.
     */
    @Override
    protected ProcessBuilder createProcessBuilder(final Database database) {
        // Trimming means a password made only of whitespace is treated as none and PGPASSWORD is
        // not set.
        ProcessBuilder processBuilder = super.createProcessBuilder(database);
        String password = StringUtil.trimToEmpty(getPassword(database.getConnection()));
        if (StringUtils.isNotEmpty(password)) {
            processBuilder.environment().put("PGPASSWORD", password);
        }
        return processBuilder;
    }

    @Override
    protected String getUserName(final DatabaseConnection connection) {
        // A username on a ProJdbcConnection takes precedence; the connection's own user name is
        // used only when that is null.
        String userName = null;
        if (connection instanceof ProJdbcConnection) {
            ProJdbcConnection proJdbcConnection = (ProJdbcConnection) connection;
            userName = proJdbcConnection.getUsername();
        }
        if (userName == null) {
            userName = connection.getConnectionUserName();
        }
        // The trimmed name is passed through ProStringUtil.percentEncodeString before it is placed
        // in the URI's user part.
        return ProStringUtil.percentEncodeString(StringUtil.trimToEmpty(userName), "username");
    }

}
