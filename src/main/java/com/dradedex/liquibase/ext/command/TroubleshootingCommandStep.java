package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.config.TroubleshootingConfiguration;
import com.dradedex.liquibase.ext.util.TroubleshootingDataCollector;

import java.util.List;

import liquibase.Scope;
import liquibase.command.CleanUpCommandStep;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.CommandStep;
import liquibase.command.TroubleshootingStep;
import liquibase.exception.CommandValidationException;

/**
 * Command step that collects troubleshooting diagnostic data during command clean-up
 * when troubleshooting mode is enabled.
 */
public class TroubleshootingCommandStep implements CommandStep, CleanUpCommandStep, TroubleshootingStep {

    /**
     * Not returned by defineCommandNames, so this name is never registered as its own command.
     */
    public static final String[] COMMAND_NAME = {"troubleshooting"};

    /**
     * Commands that should be excluded from troubleshooting data collection.
     */
    private static final String[] EXCLUDED_COMMANDS = {
        "init",
        "help",
        "version",
        "flow"
    };

    @Override
    public String[][] defineCommandNames() {
        // Returns null so the step defines no command; it joins pipelines through its
        // troubleshooting role.
        return null;
    }

    @Override
    @Deprecated
    public int getOrder(CommandDefinition commandDefinition) {
        // An early order: 4.33 cleans up only the steps whose run was reached, so a step placed last would
        // miss every failing command. Its run does nothing, and clean-up runs in reverse order, so the
        // data is still collected after every other step's clean-up.
        return 1;
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
    }

    @Override
    public void validate(CommandScope commandScope) throws CommandValidationException {
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        // Diagnostic data collection happens in cleanUp()
        Boolean troubleshootingEnabled = TroubleshootingConfiguration.TROUBLESHOOTING_MODE_ENABLED.getCurrentValue();
        // Has no effect: run returns in every case, and all collection work is done in cleanUp.
        if (!Boolean.TRUE.equals(troubleshootingEnabled)) {
            return;
        }
    }

    @Override
    public void cleanUp(CommandResultsBuilder resultsBuilder) {
        // Checked again here because cleanUp runs on its own and does not depend on run.
        Boolean troubleshootingEnabled = TroubleshootingConfiguration.TROUBLESHOOTING_MODE_ENABLED.getCurrentValue();
        if (!Boolean.TRUE.equals(troubleshootingEnabled)) {
            return;
        }

        CommandScope commandScope = resultsBuilder.getCommandScope();

        // With no scope or command there is no command name to check against the exclusions.
        if (commandScope == null || commandScope.getCommand() == null) {
            return;
        }

        // Get command name components
        String[] commandName = commandScope.getCommand().getName();

        // Skip diagnostic data collection for excluded commands
        // Handle null commandName
        if (commandName == null) {
            Scope.getCurrentScope().getLog(getClass()).fine("Skipping troubleshooting data collection - command name is null");
            return;
        }

        if (shouldExcludeCommand(commandName)) {
            Scope.getCurrentScope().getLog(getClass()).fine("Skipping troubleshooting data collection for excluded command: " + String.join(" ", commandName));
            return;
        }

        // A failure is only logged and shown to the user, so it never hides the command's own
        // result or error.
        try {
            Scope.getCurrentScope().getLog(getClass()).info("Collecting troubleshooting diagnostic data...");
            TroubleshootingDataCollector.collectAndWriteData(commandScope);
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                    "Failed to collect troubleshooting data: " + e.getMessage(), e);
            Scope.getCurrentScope().getUI().sendMessage("WARNING: Failed to collect troubleshooting data: " + e.getMessage());
        }
    }

    /**
     * Determines if diagnostic data collection should be excluded for the given command.
     * Checks against the EXCLUDED_COMMANDS array.
     *
     * @param commandName array of command name components (e.g., ["update"], ["diff"])
     * @return true if diagnostic data collection should be skipped for this command
     */
    private boolean shouldExcludeCommand(String[] commandName) {
        // An empty or null name is not excluded, so data is still collected.
        if (commandName == null || commandName.length == 0) {
            return false;
        }

        // Get the first component of the command name (handles both single and multi-word commands)
        String firstCommandPart = commandName[0];
        if (firstCommandPart == null) {
            return false;
        }
        // The check ignores case, so "HELP" is excluded just like "help"; only the first word
        // counts, so "flow validate" is excluded too.
        firstCommandPart = firstCommandPart.toLowerCase();

        for (String excludedCommand : EXCLUDED_COMMANDS) {
            if (firstCommandPart.equals(excludedCommand)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public List<Class<?>> requiredDependencies() {
        return null;
    }

    @Override
    public List<Class<?>> providedDependencies() {
        return null;
    }

    @Override
    public boolean isInternal() {
        return true;
    }
}
