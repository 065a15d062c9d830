package com.dradedex.liquibase.ext.tools;

import com.dradedex.liquibase.ext.database.jvm.ProJdbcConnection;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import liquibase.Scope;
import liquibase.change.AbstractSQLChange;
import liquibase.change.Change;
import liquibase.change.core.ExecuteShellCommandChange;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.resource.Resource;
import liquibase.servicelocator.LiquibaseService;
import liquibase.sql.Sql;

/**
 * Runs a changeset's SQL through a database's command-line tool: the runner writes the SQL to a
 * script, builds the tool's command line and reads its result.
 */
@LiquibaseService(skip = true)
public abstract class NativeExecutorRunner extends ExecuteShellCommandChange {

    /**
     * The conf file each tool's settings can be read from, found on the search path.
     */
    public enum ConfigFile {
        /**
         * The constant names the tool. Its file name is looked up on the resource search path.
         */
        PSQL("liquibase.psql.conf"),
        SQLPLUS("liquibase.sqlplus.conf"),
        SQLCMD("liquibase.sqlcmd.conf");

        private final String fileName;

        ConfigFile(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }
    }

    protected ChangeSet changeSet;
    protected Sql[] sqlStrings;

    protected NativeExecutorRunner() {
    }

    protected NativeExecutorRunner(Sql[] sqlStrings) {
        this.sqlStrings = sqlStrings;
    }

    public abstract String getIntegrationDisplayName();

    @Override
    public void executeCommand(Database database) throws Exception {
        // Made public here so the executor can start the run through the runner. The run itself is
        // the inherited one.
        super.executeCommand(database);
    }

    /**
     * Runs the command line the runner built before, so the script is written once; the tool's
     * error output is read with its standard output.
     */
    @Override
    protected ProcessBuilder createProcessBuilder(Database database) {
        List<String> commandArray = finalCommandArray != null ? finalCommandArray : createFinalCommandArray(database);
        ProcessBuilder processBuilder = new ProcessBuilder(commandArray);
        processBuilder.redirectErrorStream(true);
        return processBuilder;
    }

    protected String getUserName(DatabaseConnection connection) {
        // A ProJdbcConnection's own user name wins when set. Otherwise the connection reports the
        // user.
        if (connection instanceof ProJdbcConnection && ((ProJdbcConnection) connection).getUsername() != null) {
            return ((ProJdbcConnection) connection).getUsername();
        }
        return connection.getConnectionUserName();
    }

    protected String getPassword(DatabaseConnection connection) {
        // Only a ProJdbcConnection supplies a password. Any other connection gives null.
        if (connection instanceof ProJdbcConnection) {
            return ((ProJdbcConnection) connection).getPassword();
        }
        return null;
    }

    /**
     * The settings in the tool's conf file, or none when the search path holds no such file.
     */
    protected Properties getPropertiesFromConf(ConfigFile configFile) {
        Properties properties = new Properties();
        try {
            Resource resource = Scope.getCurrentScope().getResourceAccessor().get(configFile.getFileName());
            if (resource != null && resource.exists()) {
                try (InputStream stream = resource.openInputStream()) {
                    properties.load(stream);
                }
                Scope.getCurrentScope().getLog(getClass()).fine("Read " + getIntegrationDisplayName() + " settings from "
                        + resource.getUri());
            }
        } catch (IOException e) {
            // A file that exists but cannot be read is an error; a missing file is not.
            throw new UnexpectedLiquibaseException("Unable to read " + configFile.getFileName() + ": " + e.getMessage(), e);
        }
        return properties;
    }

    /**
     * Writes the statements, each but the last followed by its end delimiter unless it already
     * ends with it; the runner closes the script.
     */
    protected void writeSqlStrings(BufferedWriter writer) throws IOException {
        if (sqlStrings == null) {
            return;
        }
        for (int i = 0; i < sqlStrings.length; i++) {
            Sql sql = sqlStrings[i];
            // A null entry is skipped but still counts in the index. So when the last entry is
            // null, the entry before it gets a delimiter too.
            if (sql == null) {
                continue;
            }
            // Carriage returns are dropped, so CRLF text is written with LF line ends.
            String text = sql.toSql().replace("\r", "");
            writer.write(text);
            String delimiter = delimiterText(sql.getEndDelimiter());
            // The last statement never gets a delimiter added. With delimiter "\nGO", "select 1"
            // is written as "select 1\nGO\n", while "select 1 GO" is left as it is.
            if (i < sqlStrings.length - 1 && !text.stripTrailing().endsWith(delimiter.trim())) {
                writer.write(delimiter);
            }
            writer.write("\n");
        }
    }

    /**
     * The end delimiter of the changeset's SQL change as written in the changelog (e.g. "\n/$"),
     * or null when it names none.
     */
    protected String getEndDelimiter() {
        if (changeSet == null) {
            return null;
        }
        for (Change change : changeSet.getChanges()) {
            // Only the first SQL change of the changeset counts.
            if (change instanceof AbstractSQLChange) {
                return ((AbstractSQLChange) change).getEndDelimiter();
            }
        }
        return null;
    }

    /**
     * The text a delimiter stands for in a script: a trailing regex '$' is dropped and escaped line
     * breaks are made real; one that is no plain delimiter gives ';'.
     */
    private static String delimiterText(String endDelimiter) {
        if (endDelimiter == null) {
            return ";";
        }
        // For example, "\n/$" becomes a line break followed by "/". Only one trailing '$' is
        // removed, and escaped "\r" is dropped entirely.
        String delimiter = endDelimiter.replaceFirst("\\$$", "").replace("\\n", "\n").replace("\\r", "");
        // Only ';', '/', line breaks, word characters, '@' and '-' are allowed. A delimiter
        // holding anything else, such as a regex group, gives ';'.
        if (!delimiter.matches("[;/\n\\w@\\-]+")) {
            return ";";
        }
        // A word delimiter such as GO stands on its own line.
        return delimiter.matches("\\w+") ? "\n" + delimiter : delimiter;
    }
}
