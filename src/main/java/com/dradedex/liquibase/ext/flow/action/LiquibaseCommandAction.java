package com.dradedex.liquibase.ext.flow.action;

import java.util.Locale;

import liquibase.Scope;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandFactory;

/**
 * A flow action that runs a Liquibase command.
 */
public class LiquibaseCommandAction {

    /**
     * The name of the command that the given name or alias stands for, in any of the forms
     * "update-sql", "update sql", "updateSql" or "updatesql".
     */
    public static String[] getActualCommandName(String commandName) {
        String wanted = normalize(commandName);
        for (CommandDefinition definition : Scope.getCurrentScope().getSingleton(CommandFactory.class).getCommands(true)) {
            if (normalize(String.join("", definition.getName())).equals(wanted)
                    || definition.getAliases().stream().anyMatch(alias -> normalize(String.join("", alias)).equals(wanted))) {
                return definition.getName();
            }
        }
        throw new IllegalArgumentException("Unknown command '" + commandName + "'");
    }

    private static String normalize(String name) {
        return name.replace("-", "").replace(" ", "").toLowerCase(Locale.ROOT);
    }
}
