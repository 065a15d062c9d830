/*
 * Builds and runs a sqlcmd command line that executes a changeset's SQL against a SQL Server
 * database. Settings come from the sqlcmd conf file first, and any non-null Liquibase
 * configuration value then replaces them. The SQL is written to a temporary script, with an
 * optional :OUT log redirect and USE statement, and the arguments are assembled around it.
 * executeCommand builds the argument list and hands it to the parent runner, turning timeouts and
 * other failures into Liquibase exceptions; where a log file is set, its contents become the error
 * message. The fields carry per-run state from settings loading through script writing to error
 * handling, so createFinalCommandArray must run before anything reads them.
 */
package com.dradedex.liquibase.ext.tools;

import com.dradedex.liquibase.ext.config.SqlcmdConfiguration;
import com.dradedex.liquibase.ext.database.jvm.ProJdbcConnection;
import com.dradedex.liquibase.ext.exception.NativeExecutorNotFoundException;
import com.dradedex.liquibase.ext.util.NativeRunnerUtil;
import com.dradedex.liquibase.ext.util.ResourceUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.change.core.ExecuteShellCommandChange;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.core.MSSQLDatabase;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.LiquibaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.logging.Logger;
import liquibase.servicelocator.LiquibaseService;
import liquibase.sql.Sql;
import liquibase.util.FileUtil;
import liquibase.util.FilenameUtil;
import liquibase.util.StringUtil;

@LiquibaseService(skip = true)
public class SqlcmdRunner extends NativeExecutorRunner {

    /**
     * Script file written by writeSql; it stays null when there is no SQL, and then no -i argument
     * is added.
     */
    private File outFile = null;
    /**
     * Boxed because a conf-file boolean may come back null; readers check for null or fall back to
     * the configuration default.
     */
    private Boolean keepTempFile = false;
    private Boolean tempOverwrite = true;
    /**
     * Extra sqlcmd arguments split on spaces by handleArgs and appended last. A later handleArgs
     * call replaces the list rather than extending it.
     */
    private List<String> args = new ArrayList<>();
    private String tempName;
    private String tempPath;
    /**
     * Bare or absolute log file name. writeSql rewrites it with the changeset author and id, and
     * executeCommand looks up that rewritten name after a failure.
     */
    private String logFile;
    private String catalogName;
    private Integer timeout;


    /**
     * Set from a conf-file or configuration path; when present it replaces the default executable
     * found on the system.
     */
    private File sqlcmdExec;
    private static final String EXECUTABLE_NAME = "sqlcmd";

    public SqlcmdRunner(ChangeSet changeSet, Sql[] sqlStrings) {
        super(sqlStrings);
        this.changeSet = changeSet;
        // Default timeout, applied before any settings are read; handleTimeout replaces it only
        // when a timeout is configured.
        setTimeout("1800");
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    @Override
    protected List<String> createFinalCommandArray(Database database) {
        // Must run first, because the script file, temp settings and extra args used below are all
        // filled in here.
        loadSqlcmdProperties();
        List<String> commandArray = super.createFinalCommandArray(database);

        // An explicit catalog wins over the connection's default catalog, which may itself be
        // null.
        String useCatalogName = ((getCatalogName() != null) ? getCatalogName() : database.getDefaultCatalogName());

        try {
            // Azure databases get no USE statement in the script; the catalog is passed as -d
            // further down instead.
            if (useCatalogName != null && !((MSSQLDatabase) database).isAzureDb()) {
                writeSql(useCatalogName);
            } else {
                writeSql(null);
            }
        } catch (Exception ioe) {
            throw new UnexpectedLiquibaseException(ioe);
        }

        // Reached only if the conf file gave a null boolean and no configuration value replaced
        // it.
        if (keepTempFile == null) {
            keepTempFile = SqlcmdConfiguration.TEMP_KEEP.getCurrentValue();
        }

        // always required for sqlcmd
        commandArray.add("-S");
        // Produces "tcp:host,port"; see getDatabaseHostname for how the port is chosen.
        commandArray.add(getDatabaseHostname(database));

        String userName = "";
        String password = "";

        DatabaseConnection connection = database.getConnection();

        // Credentials are read only from this connection type; any other connection leaves both
        // values empty and falls back to -E.
        if (connection instanceof ProJdbcConnection) {
            ProJdbcConnection proJdbcConnection = (ProJdbcConnection) connection;

            userName = proJdbcConnection.getUsername();
            if (userName == null) {
                userName = connection.getConnectionUserName();
            }
            userName = StringUtil.trimToEmpty(userName);

            password = proJdbcConnection.getPassword();
            password = StringUtil.trimToEmpty(password);
            // A username without a password is dropped, so addCredentials takes the
            // integrated-security branch.
            if (password.equals("")) {
                userName = "";
            }
        }

        addCredentials(commandArray, userName, password);

        // if this is Azure, override the default catalog
        if (((MSSQLDatabase) database).isAzureDb()) {
            Scope.getCurrentScope().getLog(SqlcmdRunner.class)
                    .fine("database is AzureDB");
            commandArray.add("-d");
            // useCatalogName may be null here, because the branch does not check it.
            commandArray.add(useCatalogName);
        }

        if (isActiveDirectoryAuthentication(database)) {
            commandArray.add("-G");
        }

        // Null when writeSql returned early with no SQL, so sqlcmd then reads no input file.
        if (outFile != null) {
            commandArray.add("-i");
            commandArray.add(outFile.getAbsolutePath());
        }

        // -b and -e always precede the extra args, so those args come last on the command line.
        commandArray.add("-b");
        commandArray.add("-e");

        if (!this.args.isEmpty()) {
            commandArray.addAll(Collections.unmodifiableList(args));
        }

        String commandLine = StringUtil.join(commandArray, " ");
        //mask the username and password
        commandLine = commandLine.replaceAll("^(.*?) (.*?) -U (.*?) -P (.*?) (.*)", "$1 $2 -U ****** -P ****** $5");
        Scope.getCurrentScope().getLog(getClass()).info("SQLCMD command:\n" + commandLine);

        return commandArray;
    }

    /**
     * Needs both values non-empty to send -U and -P. Otherwise it adds -E, sqlcmd's
     * trusted-connection flag.
     */
    private void addCredentials(List<String> commandArray, String userName, String password) {
        if (!StringUtil.isEmpty(userName) && !StringUtil.isEmpty(password)) {
            Scope.getCurrentScope().getLog(SqlcmdRunner.class).fine("database connection has both username and password. Adding -U and -P to commandArray.");
            commandArray.add("-U");
            commandArray.add(userName);
            commandArray.add("-P");
            commandArray.add(password);
        } else {
            Scope.getCurrentScope().getLog(SqlcmdRunner.class).fine("database connection is missing username and/or password. Assuming integratedSecurity.");
            commandArray.add("-E");
        }
    }

    @Override
    public void executeCommand(Database database) throws Exception {
        try {
            // The arguments are built here rather than by the caller, so the parent runner always
            // sees a freshly loaded configuration and a freshly written script.
            this.finalCommandArray = createFinalCommandArray(database);
            super.executeCommand(database);
        } catch (TimeoutException e) {
            try {
                // Waits ten seconds, then runs the parent's result handling with code 0 and no
                // output, before the timeout warning is shown and thrown.
                Thread.sleep(10000);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            processResult(0, null, null, database);
            String message = e.getMessage() + System.lineSeparator() + System.lineSeparator()
                    + "The sqlcmd executable failed to return a response within the configured timeout.\n"
                    + "Please check liquibase.sqlcmd.timeout specified in liquibase.sqlcmd.conf file, "
                    + "the LIQUIBASE_SQLCMD_TIMEOUT Environment variable, or other config locations.\n"
                    + "Learn more at https://docs.liquibase.com/pro/integration-guide/use-the-sqlcmd-integration-with-multiple-databases."
                    + System.lineSeparator();
            Scope.getCurrentScope().getUI().sendMessage("WARNING: " + message);
            Scope.getCurrentScope().getLog(SqlcmdRunner.class).warning(message);
            throw new LiquibaseException(e);
        } catch (IllegalArgumentException iae) {
            throw iae;
        } catch (Exception e) {
            // When no temp path is set, the log file is looked up in java.io.tmpdir.
            String tempDirectoryPath = this.tempPath;
            String message = e.getMessage();
            try {
                if (this.logFile != null) {
                    if (tempDirectoryPath == null) {
                        tempDirectoryPath = System.getProperty("java.io.tmpdir");
                    }

                    File file = new File(tempDirectoryPath, this.logFile);
                    if (file.exists()) {
                        // The whole sqlcmd log replaces the exception text as the message; if the
                        // file is missing, the original message stays.
                        message = FileUtil.getContents(file);
                    }
                }
            } catch (Exception e1) {
                Scope.getCurrentScope().getLog(SqlcmdRunner.class)
                        .warning("Error reading logfile '" + new File(tempDirectoryPath, this.logFile) + "' " + e1.getMessage());
            }

            throw new DatabaseException(message, e);
        } finally {
            // Only logs the script location; the file's cleanup depends on the keep-temp setting
            // passed to NativeToolFileCreator.
            if (this.outFile != null && this.outFile.exists() && (this.keepTempFile != null) && this.keepTempFile) {
                Scope.getCurrentScope().getLog(getClass()).info("SQLCMD run script can be located at: " + this.outFile.getAbsolutePath());
            }
        }
    }

    @Override
    protected void processResult(int returnCode, String errorStreamOut, String infoStreamOut, Database database) {
        // A non-zero code with empty standard output falls through to the parent, as does any
        // code-zero run.
        if (returnCode != 0 && !StringUtil.isEmpty(infoStreamOut)) {
            // Example: code 1 with output "Msg 208..." gives the command string, " returned a code
            // of 1", a newline and that output.
            String returnString = this.getCommandString() + " returned a code of " + returnCode + "\n" + infoStreamOut;
            throw new UnexpectedLiquibaseException(returnString);
        } else {
            super.processResult(returnCode, errorStreamOut, infoStreamOut, database);
        }
    }

    @Override
    protected ExecuteShellCommandChange.StreamGobbler createErrorGobbler(InputStream processStream, OutputStream errorStream) {
        // Passes the calling thread along with the streams to the gobbler.
        return new ExecuteShellCommandChange.StreamGobbler(processStream, errorStream, Thread.currentThread());
    }

    private boolean isActiveDirectoryAuthentication(Database database) {
        // Checks are case-insensitive substrings of the JDBC URL. The third check matches
        // "activedirectoryintegrated" anywhere, without the "authentication=" prefix.
        String url = database.getConnection().getURL();
        return url.toLowerCase().contains("authentication=activedirectorypassword")
                ||  url.toLowerCase().contains("authentication=activedirectorymsi")||
                url.toLowerCase().contains("activedirectoryintegrated");
    }

    private String getDatabaseHostname(Database database) {
        String url = database.getConnection().getURL();
        String hostname;
        String port;

        Pattern pattern = Pattern.compile(".*?//(.*?):(\\d+);.*");
        Matcher matcher = pattern.matcher(url);
        if (matcher.matches()) {
            hostname = matcher.group(1);
            port = matcher.group(2);
        } else {
            hostname = url.replaceFirst(".*?//", "").replaceFirst(":.*", "").replaceFirst(";.*", "");
            port = "1433";
        }
        return "tcp:" + hostname + "," + port;
    }

    /**
     * The order matters: conf-file values are set first, configuration values then override them,
     * and only after that are the executable and timeout validated and applied.
     */
    private void loadSqlcmdProperties() {
        // set the default executable
        this.setExecutable(NativeRunnerUtil.getExecutable(EXECUTABLE_NAME));
        Properties properties = getPropertiesFromConf(ConfigFile.SQLCMD);
        setupConfProperties(properties);
        assignPropertiesFromConfiguration();
        addPropertiesToMdc();
        handleSqlcmdExecutable(sqlcmdExec);
        handleTimeout(this.timeout);
        logProperties();
    }


    private void handleArgs(String argsString) {
        // handle the sqlcmd arguments
        if (argsString != null) {
            argsString = argsString.trim();
            Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdArgs", argsString);
            Scope.getCurrentScope().getLog(this.getClass()).info("Executing 'sqlcmd' with a extra arguments of '" + argsString + "'");
            // Splits on single spaces, so a quoted argument that contains spaces becomes several
            // arguments.
            this.args = StringUtil.splitAndTrim(argsString, " ");
        }
    }

    private void handleTimeout(Integer timeout) {
        if (timeout != null) {
            Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdTimeout", String.valueOf(timeout));
            // Validation comes after the MDC value is recorded, so an invalid timeout is still
            // logged to the MDC before it is rejected.
            NativeRunnerUtil.validateTimeout(timeout);
            this.setTimeout(String.valueOf(timeout));
            Scope.getCurrentScope().getLog(this.getClass()).info("Executing 'sqlcmd' with a timeout of '" + timeout + "'");
        }
    }

    private void handleSqlcmdExecutable(File sqlcmdExec) {
        if (sqlcmdExec != null) {
            checkSqlcmdExecutable(sqlcmdExec);
            try {
                // The canonical path is what gets executed; the MDC records the path as it was
                // given.
                this.setExecutable(sqlcmdExec.getCanonicalPath());
                Scope.getCurrentScope().getLog(this.getClass()).info("Using the 'sqlcmd' executable located at:  '" + sqlcmdExec.getCanonicalPath() + "'");
                Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdPath", sqlcmdExec.toString());
                this.sqlcmdExec = sqlcmdExec;
            } catch (IOException ioe) {
                throw new UnexpectedLiquibaseException(ioe);
            }
        }
    }

    /**
     * Each setting keeps its conf-file or default value unless the configuration supplies a
     * non-null one, which then wins.
     */
    private void assignPropertiesFromConfiguration() {
        keepTempFile = SqlcmdConfiguration.TEMP_KEEP.getCurrentValue() != null ? SqlcmdConfiguration.TEMP_KEEP.getCurrentValue() : this.keepTempFile;
        tempName = SqlcmdConfiguration.TEMP_NAME.getCurrentValue() != null ? SqlcmdConfiguration.TEMP_NAME.getCurrentValue() : this.tempName;
        tempPath = SqlcmdConfiguration.TEMP_PATH.getCurrentValue() != null ? SqlcmdConfiguration.TEMP_PATH.getCurrentValue() : this.tempPath;
        tempOverwrite = SqlcmdConfiguration.TEMP_OVERWRITE.getCurrentValue() != null ? SqlcmdConfiguration.TEMP_OVERWRITE.getCurrentValue() : this.tempOverwrite;
        logFile = SqlcmdConfiguration.LOG_FILE.getCurrentValue() != null ? SqlcmdConfiguration.LOG_FILE.getCurrentValue() : this.logFile;
        catalogName = SqlcmdConfiguration.CATALOG_NAME.getCurrentValue() != null ? SqlcmdConfiguration.CATALOG_NAME.getCurrentValue() : this.catalogName;
        timeout = SqlcmdConfiguration.TIMEOUT.getCurrentValue() != null ? SqlcmdConfiguration.TIMEOUT.getCurrentValue() : this.timeout;

        if (SqlcmdConfiguration.PATH.getCurrentValue() != null) {
            this.sqlcmdExec = new File(SqlcmdConfiguration.PATH.getCurrentValue());
        }
        if (SqlcmdConfiguration.ARGS.getCurrentValue() != null) {
            // Replaces any args list already set from the conf file.
            handleArgs(SqlcmdConfiguration.ARGS.getCurrentValue());
        }
    }

    private void logProperties() {
        if (keepTempFile != null) {
            Scope.getCurrentScope().getLog(getClass()).info("Executing 'sqlcmd' with a keep temp file value of '" + keepTempFile + "'");
        }

        if (tempPath != null) {
            Scope.getCurrentScope().getLog(getClass()).info("Executing 'sqlcmd' with a keep temp file path value of '" + tempPath + "'");
        }

        if (tempOverwrite != null) {
            Scope.getCurrentScope().getLog(getClass()).info("Executing 'sqlcmd' with a keep temp file overwrite value of '" + tempOverwrite + "'");
        }

        if (tempName != null) {
            Scope.getCurrentScope().getLog(getClass()).info("Executing 'sqlcmd' with a keep temp file name value of '" + tempName + "'");
        }

        if (logFile != null) {
            Scope.getCurrentScope().getLog(getClass()).info("Executing 'sqlcmd' with a log file value of '" + logFile + "'");
        }
    }

    private void checkSqlcmdExecutable(File sqlcmdExec) {
        if (!sqlcmdExec.exists()) {
            // A missing file raises the enriched not-found error; a file that exists but cannot be
            // executed gets a plain message.
            throw LiquibaseErrors.enrich(new NativeExecutorNotFoundException(), "LB-EXE-0004", sqlcmdExec.getAbsolutePath());
        } else if (!sqlcmdExec.canExecute()) {
            throw new UnexpectedLiquibaseException("The 'sqlcmd' executable located at '" + sqlcmdExec.getAbsolutePath() + "' cannot be executed");
        }
    }

    private void addPropertiesToMdc() {
        // String.valueOf turns a null boolean into the text "null" rather than failing.
        Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdKeepTemp", String.valueOf(keepTempFile));
        Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdKeepTempPath", this.tempPath);
        Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdKeepTempName", this.tempName);
        Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdLogFile", this.logFile);
        Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdTempOverwrite", String.valueOf(this.tempOverwrite));
        Scope.getCurrentScope().addMdcValue("liquibaseSqlcmdCatalogName", this.catalogName);
    }

    /**
     * Returns -1 when the key has no string value. A non-integer such as "30s" throws instead of
     * being ignored.
     */
    private int determineTimeout(Properties properties) {
        String timeoutString = properties.getProperty("liquibase.sqlcmd.timeout");
        if (timeoutString == null) {
            return -1;
        }
        try {
            return Integer.parseInt(timeoutString);
        } catch (Exception e) {
            throw new UnexpectedLiquibaseException("Invalid value '" + timeoutString +"' for timeoutString 'liquibase.sqlcmd.timeout'. Must be a valid integer.  " +
                    "Learn more at https://docs.liquibase.com/pro/integration-guide/use-the-sqlcmd-integration-with-multiple-databases");
        }
    }

    /**
     * Reads only the keys that are present, so absent keys leave the current field values,
     * including the constructor defaults, in place.
     */
    private void setupConfProperties(Properties properties) {

        // keep temp file
        if (properties.containsKey(SqlcmdConfiguration.ConfigurationKeys.getFullKey("keep.temp"))) {
            // Key text built by hand; it matches the getFullKey("keep.temp") key checked just
            // above it.
            keepTempFile = NativeRunnerUtil.getBooleanFromProperties(properties, "liquibase.sqlcmd.keep.temp");
        }

        // temp prefix
        if (properties.containsKey(SqlcmdConfiguration.ConfigurationKeys.getFullKey("keep.temp.name"))) {
            tempName = properties.getProperty(SqlcmdConfiguration.ConfigurationKeys.getFullKey("keep.temp.name"));
        }

        if (properties.containsKey(SqlcmdConfiguration.ConfigurationKeys.getFullKey("keep.temp.overwrite"))) {
            tempOverwrite = NativeRunnerUtil.getBooleanFromProperties(properties, SqlcmdConfiguration.ConfigurationKeys.getFullKey("keep.temp.overwrite"));
        }

        if (properties.containsKey(SqlcmdConfiguration.ConfigurationKeys.getFullKey("keep.temp.path"))) {
            tempPath = properties.getProperty(SqlcmdConfiguration.ConfigurationKeys.getFullKey("keep.temp.path"));
        }

        if (properties.containsKey(SqlcmdConfiguration.ConfigurationKeys.getFullKey("logFile"))) {
            logFile = properties.getProperty(SqlcmdConfiguration.ConfigurationKeys.getFullKey("logFile"));
        }

        if (properties.containsKey("liquibase.sqlcmd.path")) {
            sqlcmdExec = new File(properties.getProperty("liquibase.sqlcmd.path"));
        }

        if (properties.containsKey("liquibase.sqlcmd.timeout")) {
            timeout = determineTimeout(properties);
        }

        if ( properties.containsKey("liquibase.sqlcmd.args")) {
            handleArgs(properties.getProperty("liquibase.sqlcmd.args"));
        }

        if (properties.containsKey("liquibase.sqlcmd.catalogName")) {
            // The presence check uses the literal key, but the value is read through
            // getFullKey("catalogName").
            catalogName = properties.getProperty(SqlcmdConfiguration.ConfigurationKeys.getFullKey("catalogName"));
        }
    }

    private void writeSql(String useCatalogName) throws Exception {
        // Without SQL no script is made, outFile stays null, and the command gets no -i argument.
        if (sqlStrings == null || sqlStrings.length == 0) {
            return;
        }

        Logger log = Scope.getCurrentScope().getLog(getClass());
        log.info("Creating the SQL run script");
        // A null overwrite or keep flag falls back to the configuration default values here.
        NativeToolFileCreator sqlcmdFileCreator = new NativeToolFileCreator(
                changeSet,
                tempName,
                tempPath,
                tempOverwrite == null ? SqlcmdConfiguration.TEMP_OVERWRITE.getDefaultValue() : tempOverwrite,
                keepTempFile == null ? SqlcmdConfiguration.TEMP_KEEP.getDefaultValue() : keepTempFile,
                this.getIntegrationDisplayName(),
                SqlcmdConfiguration.ConfigurationKeys.getFullKey("keep.temp.overwrite")
        );

        try {
            this.outFile = sqlcmdFileCreator.generateTemporaryFile(NativeToolFileCreator.FileTypeEnum.sql);
        } catch (IOException e) {
            throw new UnexpectedLiquibaseException(e);
        }

        // warn on OUT instances
        for (Sql sql : sqlStrings ) {
            // Stops after the first SQL containing an :OUT line, so at most one warning is logged
            // per run.
            if (warnOnOutStatements(sql)) {
                break;
            }
        }

        String lineSeparator = System.lineSeparator();
        // Files.newBufferedWriter opens with create and truncate by default, so any previous
        // contents of the generated file are replaced.
        Path path = Paths.get(outFile.getAbsolutePath());

        try (BufferedWriter writer = Files.newBufferedWriter(path)) {
            // The :OUT line is written before everything else, so sqlcmd sends all the script's
            // output to the log file.
            if (logFile != null) {
                String logFilePath = null;
                try {
                    // modify the log file name to append the change set author and id
                    Pattern p = Pattern.compile("(.*?)(\\..*)$");
                    Matcher m = p.matcher(logFile);
                    String changeSetString = FilenameUtil.sanitizeFileName("-" + changeSet.getAuthor() + "-" + changeSet.getId());
                    if (m.matches()) {
                        logFile = m.group(1) + changeSetString + m.group(2);
                    } else {
                        // A name with no dot gets the changeset suffix plus ".log", so "run"
                        // becomes "run-alice-42.log".
                        logFile += changeSetString + ".log";
                    }
                    Scope.getCurrentScope().getLog(SqlcmdRunner.class).info("Using log file name '" + logFile + "'");
                    // check if an absolute path was provided
                    if (ResourceUtil.isAbsolute(logFile)){
                        logFilePath = logFile;
                    } else {
                        // create temporary logFile name
                        NativeToolFileCreator logFileCreator = new NativeToolFileCreator(
                                changeSet,
                                tempName,
                                tempPath,
                                tempOverwrite == null ? SqlcmdConfiguration.TEMP_OVERWRITE.getDefaultValue() : tempOverwrite,
                                keepTempFile == null ? SqlcmdConfiguration.TEMP_KEEP.getDefaultValue() : keepTempFile,
                                this.getIntegrationDisplayName(),
                                SqlcmdConfiguration.ConfigurationKeys.getFullKey("keep.temp.overwrite")
                        );
                        // A throwaway log file made only to learn the temp directory; the log path
                        // is that directory plus the rewritten name.
                        File logFileObject = logFileCreator.generateTemporaryFile(NativeToolFileCreator.FileTypeEnum.log, false);
                        logFilePath = logFileObject.getParent() + "/" + logFile;
                        // Collapses the double slash produced when the parent directory already
                        // ends with one.
                        logFilePath = logFilePath.replace("//", "/"); // handle invalid path
                        // cleanup the temporary logFile file
                        if (!Files.deleteIfExists(logFileObject.toPath())) {
                            Scope.getCurrentScope().getLog(SqlcmdRunner.class)
                                    .warning("Unable to clean up temporary file '" + logFileObject.getAbsolutePath() + "'");
                        }
                    }
                    Scope.getCurrentScope().getLog(SqlcmdRunner.class).info("Full log file path is '" + logFilePath + "'");
                } catch (IOException e) {
                    throw new UnexpectedLiquibaseException(e);
                }

                // Spaces are swapped for underscores, so the path written after :OUT has none.
                logFilePath = logFilePath.replace(" ", "_");

                String outFileText = "\n:OUT " + logFilePath + lineSeparator;
                writer.write(outFileText);
            }

            if (useCatalogName != null) {
                // The catalog name is wrapped in brackets; GO ends the batch, so the switch
                // happens before the user's SQL runs.
                writer.write("USE [" + useCatalogName + "];" + lineSeparator);
                writer.write("GO" + lineSeparator);
            }
            // A lone ";" is written before the SQL whether or not a USE statement came first.
            writer.write(";" + lineSeparator);

            writeSqlStrings(writer);

            String endDelimiter = this.getEndDelimiter();
            // Only the exact end delimiter "\n/$" adds a closing "/" line before the final GO.
            if (endDelimiter != null && endDelimiter.equals("\n/$")) {
                writer.write("/\n");
            }
            writer.write("GO\n");
        }
    }

    private boolean warnOnOutStatements(Sql sql) {
        String[] lines = sql.toSql().split("\n");
        for (String line : lines) {
            // Case-insensitive and allows leading whitespace, so "  :OUT x.txt" matches. Lines are
            // split on "\n" only, so a "\r" stays on the end of the line and is matched by ".*".
            if (line.matches("(?im)^\\s*:out .*")) {
                Scope.getCurrentScope().getLog(SqlcmdRunner.class)
                        .warning("OUT statements were detected in your script for changeset " + this.changeSet.getId() + "::" + this.changeSet.getAuthor()
                                + ".\nThis may prevent SQLCMD output from being included in the Liquibase logs");
                return true;
            }
        }
        return false;
    }

    @Override
    public String getIntegrationDisplayName() {
        return "SQLCMD";
    }
}
