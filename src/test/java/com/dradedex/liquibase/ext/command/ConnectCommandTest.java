package com.dradedex.liquibase.ext.command;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import com.dradedex.liquibase.ext.TestDatabases;
import liquibase.Scope;
import liquibase.command.BehindLicenceGate;
import liquibase.command.CommandScope;
import liquibase.exception.CommandExecutionException;
import liquibase.ui.ConsoleUIService;
import org.junit.jupiter.api.Test;

class ConnectCommandTest {

    @Test
    void reportsWhatPostgresAnswers() throws Exception {
        String text = connect(TestDatabases.PASSWORD);
        assertTrue(text.startsWith("Success: The database '(PostgreSQL "), text);
        assertTrue(text.contains("is accessible with the supplied credentials"), text);
    }

    @Test
    void wrongPasswordIsReportedAsNotAccessible() {
        CommandExecutionException e = assertThrows(CommandExecutionException.class, () -> connect("wrong-password"));
        assertTrue(e.getMessage().startsWith("Failure: The database at url '"), e.getMessage());
        assertTrue(e.getMessage().contains("is not accessible with the supplied credentials"), e.getMessage());
    }

    private static String connect(String password) throws Exception {
        ByteArrayOutputStream messages = new ByteArrayOutputStream();
        ConsoleUIService ui = new ConsoleUIService();
        ui.setOutputStream(new PrintStream(messages, true));
        CommandScope scope = new CommandScope("connect").addArgumentValue("url", TestDatabases.PG_URL)
                .addArgumentValue("username", TestDatabases.USER).addArgumentValue("password", password);
        Scope.child(Scope.Attr.ui, ui, () ->
                new ConnectCommandStep().testConnection(BehindLicenceGate.resultsBuilder(scope, new ByteArrayOutputStream())));
        return messages.toString();
    }
}
