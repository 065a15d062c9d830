package com.dradedex.liquibase.ext.flow.action;

import com.dradedex.liquibase.ext.flow.provider.StageGlobalArgsValueProvider;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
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
import liquibase.util.StringUtil;

/**
 * Runs a liquibase command, e.g. "update", as a flow action through its normal command scope.
 */
public class LiquibaseCommandAction extends Action {

    public static final String TYPE = "liquibase";

    /**
     * Output files of the flow's actions, by file name. Actions naming the same file write to one
     * stream; the flow closes them all when it ends.
     */
    public static final Map<String, OutputStream> OPENED_OUTPUT_STREAMS = new LinkedHashMap<>();

    public LiquibaseCommandAction() {
        setType(TYPE);
    }

    /**
     * Resolves a command written with dashes, spaces or camel case, or as an alias, to the name of
     * the command's definition, e.g. "update-sql" to {"updateSql"} and "flow validate" to
     * {"flow", "validate"}. A name no command has comes back in camel case.
     */
    public static String[] getActualCommandName(String commandName) {
        String[] words = commandName.trim().split("\\s+");
        for (int i = 0; i < words.length; i++) {
            words[i] = StringUtil.toCamelCase(words[i]);
        }
        for (CommandDefinition definition : Scope.getCurrentScope().getSingleton(CommandFactory.class).getCommands(true)) {
            if (sameName(definition.getName(), words)) {
                return definition.getName();
            }
            for (String[] alias : definition.getAliases()) {
                if (sameName(alias, words)) {
                    return definition.getName();
                }
            }
        }
        return words;
    }

    private static boolean sameName(String[] name, String[] words) {
        if (name.length != words.length) {
            return false;
        }
        for (int i = 0; i < name.length; i++) {
            if (!name[i].equalsIgnoreCase(words[i])) {
                return false;
            }
        }
        return true;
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
