package com.dradedex.liquibase.ext.flow.action;

import com.dradedex.liquibase.ext.flow.provider.StageGlobalArgsValueProvider;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandFactory;
import liquibase.command.CommandResults;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.DbUrlConnectionArgumentsCommandStep;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.Database;

/**
 * Runs a liquibase command, e.g. "update", as a flow action through its normal command scope.
 */
public class LiquibaseCommandAction extends Action {

    public static final String TYPE = "liquibase";

    /**
     * Output files of the flow's actions, by file name. Actions naming the same file write to one
     * stream; the flow that opened them closes them when it ends.
     */
    public static final Map<String, OutputStream> OPENED_OUTPUT_STREAMS = new LinkedHashMap<>();

    public LiquibaseCommandAction() {
        setType(TYPE);
    }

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

    @Override
    public void execute(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope nestedScope = new CommandScope(getActualCommandName(getCommand()));
        if (getCmdArgs() != null) {
            getCmdArgs().forEach(nestedScope::addArgumentValue);
        }
        // A database handed to the flow (the Spring integration) is passed on to commands that
        // take one, unless the action names its own url.
        Database database = resultsBuilder.getCommandScope().getArgumentValue(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG);
        if (database != null && nestedScope.getCommand().getArgument(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG.getName()) != null
                && (getCmdArgs() == null || !getCmdArgs().containsKey("url"))) {
            nestedScope.addArgumentValue(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG, database);
        }
        nestedScope.setOutput(getOutputStream(resultsBuilder));

        LiquibaseConfiguration liquibaseConfiguration = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class);
        StageGlobalArgsValueProvider globalArgsProvider = new StageGlobalArgsValueProvider(getGlobalArgs());
        liquibaseConfiguration.registerProvider(globalArgsProvider);
        try {
            CommandResults results = nestedScope.execute();
            resultsBuilder.addResult(getCommand().toUpperCase(), results);
        } finally {
            liquibaseConfiguration.unregisterProvider(globalArgsProvider);
        }
    }

    /**
     * The action's outputFile (a globalArg) when it has one, otherwise the flow's own output.
     */
    private OutputStream getOutputStream(CommandResultsBuilder resultsBuilder) {
        Object outputFile = null;
        if (getGlobalArgs() != null) {
            outputFile = getGlobalArgs().getOrDefault("outputFile", getGlobalArgs().get("output-file"));
        }
        if (outputFile == null) {
            return resultsBuilder.getOutputStream();
        }
        return OPENED_OUTPUT_STREAMS.computeIfAbsent(outputFile.toString(), file -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    @Override
    public String toString() {
        return "liquibase command '" + getCommand() + "'";
    }
}
