package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.flow.file.FlowFile;
import com.dradedex.liquibase.ext.flow.file.FlowFileHelper;
import com.dradedex.liquibase.ext.flow.file.FlowFileLoad;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.util.LinkedHashMap;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;

/**
 * Checks a flow file (and the files it includes or runs) without running it. The flow command runs
 * it first and takes the loaded file from its results.
 */
public class FlowValidateCommandStep extends AbstractFlowCommand {

    public static final String[] COMMAND_NAME = {"flow", "validate"};

    public static final CommandArgumentDefinition<String> FLOW_FILE;
    public static final CommandArgumentDefinition<String> FLOW_INTEGRATION;
    public static final CommandArgumentDefinition<Boolean> FLOW_FILE_STRICT_PARSING;
    public static final CommandArgumentDefinition<FlowFile> FLOW_FILE_DTO;

    public static final String VALIDATED = "validated";
    public static final String FLOW_FILE_PATH = "flowFilePath";
    public static final String FLOW_FILE_LOAD = "flowFileLoad";

    static {
        // Same argument names as the flow command's, so flow can hand on the values set on it.
        CommandBuilder commandBuilder = new CommandBuilder(COMMAND_NAME);
        // The same default as the flow command's, so both read the same file when none is named.
        FLOW_FILE = commandBuilder.argument("flowFile", String.class)
                .defaultValue(FlowCommandStep.DEFAULT_FLOW_FILE_NAME)
                .description("The path to the flow file to validate.")
                .build();
        // Hidden; "cli" unless the integration running flow sets another name.
        FLOW_INTEGRATION = commandBuilder.argument("flowIntegration", String.class)
                .hidden()
                .defaultValue("cli")
                .description("Name of the integration that is executing flow")
                .build();
        FLOW_FILE_STRICT_PARSING = commandBuilder.argument("flowFileStrictParsing", Boolean.class)
                .defaultValue(true)
                .description("Parse flow-file YAML to allow only Liquibase flow-file specific properties, indentations, and structure.")
                .build();
        // Hidden because callers set it in code; when present the file is not read again.
        FLOW_FILE_DTO = commandBuilder.argument("flowFileDTO", FlowFile.class)
                .description("An already loaded FlowFile object")
                .hidden()
                .build();
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        String flowFilePath = commandScope.getArgumentValue(FLOW_FILE);
        FlowFile flowFileDTO = commandScope.getArgumentValue(FLOW_FILE_DTO);
        FlowFileLoad flowFileLoad;
        if (flowFileDTO != null) {
            // An already loaded file is taken as it is.
            flowFileLoad = new FlowFileLoad();
            flowFileLoad.flowFile = flowFileDTO;
            // A file without global variables gets an empty map, so readers of the load need no
            // null check.
            flowFileLoad.globalVariables = flowFileDTO.getGlobalVariables() == null ? new LinkedHashMap<>() : flowFileDTO.getGlobalVariables();
            // The path is still resolved, so the resource is set on both branches.
            flowFileLoad.resource = FlowFileHelper.determineResource(flowFilePath);
        } else {
            // Only an explicit true parses strictly; a null value parses leniently.
            flowFileLoad = FlowFileHelper.load(flowFilePath, Boolean.TRUE.equals(commandScope.getArgumentValue(FLOW_FILE_STRICT_PARSING)));
        }
        Scope.getCurrentScope().getUI().sendMessage(String.format("Flow file '%s' is valid.", flowFilePath));
        resultsBuilder.addResult(VALIDATED, true);
        resultsBuilder.addResult(FLOW_FILE_PATH, flowFilePath);
        // The flow command takes this load from the results, so it does not read the file a second
        // time.
        resultsBuilder.addResult(FLOW_FILE_LOAD, flowFileLoad);
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        commandDefinition.setShortDescription(ProStringUtil.markWithPro("Validate a liquibase flow-file and any nested flow-files."));
    }
}
