/*
 * Implements a "connect" command that checks a licence, opens a database connection from the URL,
 * catalog and schema arguments, and reports success or failure to the user. run does the licence
 * check and then calls testConnection. testConnection runs the URL connection step itself to get a
 * Database dependency, checks the connection and sends the message built by
 * generateSuccessMessage. buildDbInfoString is called twice: once before connecting, without a
 * database, so a failure message can still name the catalog and schema, and again after connecting
 * to add the product name and version.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.util.Collections;
import java.util.List;

import liquibase.Scope;
import liquibase.command.AbstractCommandStep;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.DbUrlConnectionArgumentsCommandStep;
import liquibase.command.core.helpers.DbUrlConnectionCommandStep;
import liquibase.database.Database;
import liquibase.database.core.DatabaseUtils;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.DatabaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.util.StringUtil;

public class ConnectCommandStep extends AbstractCommandStep {
    public static final String[] COMMAND_NAME = {"connect"};

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        // Only the argument step is declared, so the URL, catalog and schema arguments exist; the
        // connection step itself runs inside testConnection, where its failure is caught and
        // reported.
        return Collections.singletonList(DbUrlConnectionArgumentsCommandStep.class);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        LicenseServiceUtils.checkProLicenseAndThrowException(COMMAND_NAME);
        testConnection(resultsBuilder);
    }

    // Everything after the license check: connects, and reports what the database answers.
    void testConnection(CommandResultsBuilder resultsBuilder) throws Exception {
        DbUrlConnectionCommandStep connectionCommandStep = new DbUrlConnectionCommandStep();

        CommandScope commandScope = resultsBuilder.getCommandScope();
        // The URL is sanitized before it appears in either the success or the failure message.
        String url = JdbcConnection.sanitizeUrl(commandScope.getArgumentValue(DbUrlConnectionArgumentsCommandStep.URL_ARG));
        String catalog = commandScope.getArgumentValue(DbUrlConnectionArgumentsCommandStep.DEFAULT_CATALOG_NAME_ARG);
        String schema = commandScope.getArgumentValue(DbUrlConnectionArgumentsCommandStep.DEFAULT_SCHEMA_NAME_ARG);

        // build db info string w/o database object (in case of connection failure)
        String dbInfo = buildDbInfoString(catalog, schema, null);
        try {
            // Running the connection step here puts the Database on the command scope for the next
            // line; if connecting fails, the catch still sees dbInfo built without a database
            // object.
            connectionCommandStep.run(resultsBuilder);
            // try-with-resources closes the database after the message is sent, including when the
            // check throws.
            try (Database database = (Database) commandScope.getDependency(Database.class)) {
                // check connection
                database.checkDatabaseConnection();
                // rebuild db info string w/ database object (in case of connection success)
                dbInfo = buildDbInfoString(catalog, schema, database);
                Scope.getCurrentScope().getUI().sendMessage(generateSuccessMessage(dbInfo, url, database));
            }
        } catch (Exception e) {
            // Any exception from connecting, checking or reporting becomes this message, with the
            // original kept as the cause; a non-empty dbInfo already ends in a space, so "at url"
            // follows it directly.
            throw new CommandExecutionException("Failure: The database " + dbInfo + "at url '" + url + "' is not accessible with the supplied credentials.", e);
        }
    }


    private static String generateSuccessMessage(String dbInfo, String url, Database database) {
        String message = "Success: The database " + dbInfo + "at url '" + url + "' is accessible with the supplied credentials.";
        String databaseSpecificMessage = database.generateConnectCommandSuccessMessage();
        // The database-specific text goes on its own line, and only when it is non-empty.
        if (StringUtil.isNotEmpty(databaseSpecificMessage)) {
            message = message + System.lineSeparator() + databaseSpecificMessage;
        }
        return message;
    }
    
    /**
     * Example: if the catalog/schema string is "X" and the database reports product "P" with
     * version "1", the result is "'X (P 1)' "; with no catalog, no schema and no database, the
     * result is the empty string.
     */
    private String buildDbInfoString(String catalog, String schema, Database databaseObj) {
        String info = DatabaseUtils.buildCatalogAndSchemaString(catalog, schema);
        if (databaseObj != null) {
          String version = null;
          // A failing version lookup is only logged; the product name is still shown, without a
          // version.
          try {
              version = databaseObj.getDatabaseProductVersion();
          } catch (DatabaseException dbe) {
              Scope.getCurrentScope().getLog(getClass()).warning("Failed to obtain database product version", dbe);
          }
          if (StringUtil.isNotEmpty(info)) {
              info += " ";
          }
          info += "("  + databaseObj.getDatabaseProductName();
          if (version != null) {
              info += " " + version;
          }
          info += ")";
        }
        if (StringUtil.isNotEmpty(info)) {
            // The trailing space lets callers append "at url" directly, while an empty info stays
            // empty, so the message reads "The database at url ...".
            info = "'" + info + "' ";
        } 
        return info;
    }


    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        commandDefinition.setShortDescription(ProStringUtil.markWithPro(
                "Tests the connection properties (url, username, password). " +
                "Returns database's response, if any, with " +
                "success or failure."));
    }

}
