/*
 * Defines the Liquibase "flow" command, which checks a flow file through a nested flow-validate
 * command and then runs the file's stages in file order, followed by an end stage. validate()
 * stores the validation outcome and the loaded flow file in instance fields that run() reads, so
 * validate must be called first on the same instance. run() registers a results provider so
 * earlier command results can be looked up by later actions, and each stage adds two stage-level
 * providers while its actions run. Each action's exit code is recorded in the stage provider. On
 * failure the exit code and message are written to the MDC and the failure is rethrown after the
 * end stage. Output streams opened during the run are closed and the providers are restored in
 * nested finally blocks.
 */
package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.flow.action.Action;
import com.dradedex.liquibase.ext.flow.action.FlowShellCommandAction;
import com.dradedex.liquibase.ext.flow.action.LiquibaseCommandAction;
import com.dradedex.liquibase.ext.flow.condition.Condition;
import com.dradedex.liquibase.ext.flow.condition.FlowStringUtil;
import com.dradedex.liquibase.ext.flow.file.FlowFile;
import com.dradedex.liquibase.ext.flow.file.FlowFileLoad;
import com.dradedex.liquibase.ext.flow.file.Stage;
import com.dradedex.liquibase.ext.flow.provider.CommandResultsValueProvider;
import com.dradedex.liquibase.ext.flow.provider.StageGlobalArgsValueProvider;
import com.dradedex.liquibase.ext.flow.provider.StageValueProvider;
import com.dradedex.liquibase.ext.logging.structured.mdc.customobjects.FlowFileRoot;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.io.OutputStream;
import java.time.Instant;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import liquibase.Scope;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandFailedException;
import liquibase.command.CommandResults;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.configuration.ConfigurationValueProvider;
import liquibase.configuration.ConfiguredValue;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.CommandValidationException;
import liquibase.logging.mdc.MdcObject;
import liquibase.util.CollectionUtil;
import liquibase.util.ExceptionUtil;
import liquibase.util.StringUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;

/**
 * Command step whose instance carries state from validate into run, so one instance serves one
 * validate-then-run sequence at a time.
 */
public class FlowCommandStep extends AbstractFlowCommand {

    /**
     * Used both to build the arguments below and as the only name returned by defineCommandNames.
     */
    public static final String[] COMMAND_NAME = {"flow"};
    public static final CommandArgumentDefinition<String> FLOW_FILE;
    public static final CommandArgumentDefinition<String> FLOW_INTEGRATION;
    public static final CommandArgumentDefinition<Boolean> FLOW_FILE_STRICT_PARSING;
    public static final CommandArgumentDefinition<String> FLOW_SHELL_INTERPRETER;
    public static final CommandArgumentDefinition<Boolean> FLOW_SHELL_KEEP_TEMP_FILES;
    public static final CommandArgumentDefinition<FlowFile> FLOW_FILE_DTO;
    public static final String DEFAULT_FLOW_FILE_NAME = "liquibase.flowfile.yaml";
    /**
     * createBanner wraps messages to two characters less than this line's length and puts this
     * line above and below each message.
     */
    public static final String BANNER =
            "******************************************************************************";

    /**
     * On every path where run returns normally, this result is set to 0. Failures are reported by
     * throwing instead.
     */
    public static final String STATUS_CODE = "statusCode";
    /**
     * Chosen for the flowFileOutcome MDC value whenever a failed stage name is passed to
     * addFlowInfoToMdc; SUCCESS is chosen when that name is null.
     */
    public static final String FAIL = "Fail";
    public static final String SUCCESS = "Success";

    /**
     * Stays null until validate finishes its nested command. run treats null the same as false and
     * does nothing.
     */
    private Boolean validated;
    /**
     * Set by validate and read by run and addFlowInfoToMdc. executeStage saves and restores it
     * around each stage.
     */
    private FlowFileLoad flowFileLoad;

    static {
        // A single builder defines every argument below under the flow command name.
        CommandBuilder commandBuilder = new CommandBuilder(COMMAND_NAME);
        FLOW_FILE = commandBuilder.argument("flowFile", String.class)
                .defaultValue(DEFAULT_FLOW_FILE_NAME)
                .description("The path to the configuration yaml file which contains one or more \'stages\' " +
                        "of commands to be executed in a liquibase flow operation. Defaults to yaml file " +
                        "named \"" + DEFAULT_FLOW_FILE_NAME + "\" in the current working directory." )
                .build();

        // Hidden from help output and defaults to "cli" when no integration name is supplied.
        FLOW_INTEGRATION = commandBuilder.argument("flowIntegration", String.class)
                .hidden()
                .defaultValue("cli")
                .description("Name of the integration that is executing flow")
                .build();

        FLOW_FILE_STRICT_PARSING = commandBuilder.argument("flowFileStrictParsing", Boolean.class)
                .defaultValue(true)
                .description("Parse flow-file YAML to allow only Liquibase flow-file specific properties, indentations, and structure.")
                .build();

        // Has no default, so it is null unless configured. runAction copies whatever value it has
        // into each action's child scope.
        FLOW_SHELL_INTERPRETER = commandBuilder.argument("flowShellInterpreter", String.class)
                .description("The default interpreter used to execute shell commands. EXAMPLES: bash, sh, cmd.")
                .build();

        FLOW_SHELL_KEEP_TEMP_FILES = commandBuilder.argument("flowShellKeepTempFiles", Boolean.class)
                .defaultValue(false)
                .description("Do not delete temporary files created by the shell command execution")
                .build();

        FLOW_FILE_DTO = commandBuilder.argument("flowFileDTO", FlowFile.class)
                .description("An already loaded FlowFile object")
                .hidden()
                .build();
    }

    @Override
    public void validate(CommandScope commandScope) throws CommandValidationException {
        // The parent's checks run before the nested validation command is built.
        super.validate(commandScope);

        try {
            //inner command for flowValidate
            CommandScope validationScope = new CommandScope(FlowValidateCommandStep.COMMAND_NAME);
            // Copies onto the inner flow-validate scope only those of its arguments that the user
            // explicitly set on this command. For example, if flowFile was left at its default,
            // nothing is copied and the inner command applies its own default.
            Map<String, CommandArgumentDefinition<?>> arguments = validationScope.getCommand().getArguments();
            for (Map.Entry<String, CommandArgumentDefinition<?>> validateArgument : arguments.entrySet()) {
                // The lookup uses the inner command's argument definition against this outer
                // scope, so it matches by that definition.
                ConfiguredValue<?> configuredValue = commandScope.getConfiguredValue(validateArgument.getValue());
                if (!configuredValue.wasDefaultValueUsed()) {
                    validationScope.addArgumentValue(validateArgument.getKey(), configuredValue.getValue());
                }
            }
            // The nested validation runs here, and both of its results are read back below.
            CommandResults results = InternalCommandScopeValidationFilter.executeAsNested(validationScope);
            // If the nested command leaves out this result, the cast yields null and run skips
            // execution.
            validated = (Boolean) results.getResult("validated");

        //could contain flow information. storing so that we don't have to go find it again.
            flowFileLoad = (FlowFileLoad) results.getResult(FlowValidateCommandStep.FLOW_FILE_LOAD);
        } catch (CommandExecutionException e) {
            // The execution failure is logged, then rethrown as a validation failure that keeps
            // the original cause.
            Scope.getCurrentScope().getLog(getClass()).severe("Error during validation", e);
            throw new CommandValidationException("Error during validation: " + e.getMessage(), e);
        }
    }

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        // When validation failed or never ran, the command reports status 0 without running any
        // stage.
        if (validated == null || Boolean.FALSE.equals(validated)) {
            resultsBuilder.addResult(STATUS_CODE, 0);
            return;
        }

        FlowFile flowFile;
        // A missing load result or a load without a flow file is handled like a failed validation:
        // status 0 and an immediate return.
        if (flowFileLoad != null) {
            flowFile = flowFileLoad.flowFile;
        } else {
            flowFile = null;
        }

        if (flowFile== null){
            resultsBuilder.addResult(STATUS_CODE, 0);
            return;
        }

        CommandScope commandScope = resultsBuilder.getCommandScope();

        LinkedHashMap<String, Stage> stages = flowFile.getStages();
        // Instant.toString gives an ISO-8601 UTC timestamp. It is passed to the MDC later as the
        // flow start time.
        String startTimeString = Instant.ofEpochMilli(new Date().getTime()).toString();
        // Remains 0 unless the main stage loop fails with an exception that carries a
        // CommandFailedException exit code.
        int maxExitCode = 0;
        CommandExecutionException commandExecutionException = null;
        // Holds the name of the last stage entered, so after a failure it names the stage that
        // failed. The MDC outcome depends on it.
        String currentStageName = null;
        Map<String, Object> userMetadata = flowFile.getUserMetadata();

        // Flow-level metadata is put into the MDC only when there is some. A null map counts as
        // empty.
        if(!CollectionUtil.createIfNull(userMetadata).isEmpty()){
            Scope.getCurrentScope().addMdcValue("userMetadata", userMetadata);
        }

        LiquibaseConfiguration liquibaseConfiguration = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class);
        //remove existing providers at the level of results builder and register results provider
        ConfigurationValueProvider currentProvider = null;
        // A new provider is created for each run, so results from an earlier run are not visible.
        CommandResultsValueProvider resultsValueProvider = new CommandResultsValueProvider();
        Integer exitCode = null;
        String exitMessage = null;
        // Output files an enclosing flow opened stay open when this flow ends.
        Set<String> enclosingOutputFiles = new HashSet<>(LiquibaseCommandAction.OPENED_OUTPUT_STREAMS.keySet());
        try {
            // Any provider returned here is removed for the whole run and registered again in the
            // innermost finally.
            currentProvider = liquibaseConfiguration.getProvider(resultsValueProvider);
            if (currentProvider != null) {
                liquibaseConfiguration.removeProvider(currentProvider);
            }
            liquibaseConfiguration.registerProvider(resultsValueProvider);

            if (stages == null || stages.isEmpty()) {
                Scope.getCurrentScope().getUI().sendMessage("No stages found.");
            } else {
                // stages is a LinkedHashMap, so stages run in the order they appear in the file.
                for (Map.Entry<String, Stage> stageEntry : stages.entrySet()) {
                    currentStageName = stageEntry.getKey();
                    executeStage(stageEntry.getValue(), currentStageName, resultsBuilder, resultsValueProvider, flowFile);
                    //Short circuit on exit code. Use it to build the exit message as well.
                    exitCode = (Integer) resultsBuilder.getResult("exitCode");
                    // An action that sets an exitCode result ends the whole flow. For example,
                    // code 3 with message "bad" becomes "Exit code: 3 - bad", and code 0 with no
                    // message becomes "Exit code: 0".
                    if (exitCode != null) {
                        exitMessage = (String) resultsBuilder.getResult("exitMessage");
                        if (StringUtils.isNotEmpty(exitMessage)) {
                            exitMessage = "Exit code: " + exitCode + " - " + exitMessage;
                        } else {
                            exitMessage = "Exit code: " + exitCode;
                        }
                        if (exitCode != 0) {
                            // A non-zero code is raised as a failure with no results. The catch
                            // below handles it because CommandFailedException is a
                            // CommandExecutionException.
                            throw new CommandFailedException(null, exitCode, exitMessage, true);
                        }
                        // A zero code ends the loop normally. Its message is printed after the
                        // flow summary at the end of run.
                        break;
                    }
                }
            }
        } catch (CommandExecutionException e) {
            // Exceptions that are not CommandExecutionExceptions skip this catch. They still reach
            // the finally, so the end stage runs, and then they propagate.
            maxExitCode = findExitCode(e);

            //Track for return in finally
            commandExecutionException = e;

            // Show exception on console if able
            showExceptionMessageOnConsole(commandExecutionException);

            // This call always throws, so control goes straight to the finally with this failure
            // pending.
            handleCommandExecutionException(flowFile, commandScope, stages, startTimeString, currentStageName, false, e);
        } finally {
            try {
                // The end stage runs after success and after failure alike. A null end stage only
                // prints an "Empty stage" banner.
                executeStage(flowFile.getEndStage(), "endStage", resultsBuilder, resultsValueProvider, flowFile);
            } catch (CommandExecutionException cee) {
                int finallyMaxExitCode = findExitCode(cee);
                // The end stage's failure replaces the earlier one only if its exit code is higher
                // or there was no earlier failure. For example, if the main stages failed with 2
                // and the end stage with 1, the code-2 failure is rethrown and the end-stage
                // message is only printed. With equal codes the earlier failure is kept.
                if(finallyMaxExitCode > maxExitCode || commandExecutionException == null) {
                    commandExecutionException = cee;
                } else {
                    showExceptionMessageOnConsole(cee);
                }
                // The stage name passed here is still the one from the main loop, not "endStage".
                // replaceMessage rewrites the text of a found CommandFailedException to start with
                // "Flow command".
                handleCommandExecutionException(flowFile, commandScope, stages, startTimeString, currentStageName, true, commandExecutionException);
            } finally {
                //Close all opened outputStreams
                OutputStream outputStream;
                String filename;
                // Every stream this flow's command actions opened is closed, including after a
                // failure. A stream that fails to close is only logged, so the rest still get closed.
                for (Map.Entry<String, OutputStream> outputStreamEntry : LiquibaseCommandAction.OPENED_OUTPUT_STREAMS.entrySet()) {
                    outputStream = outputStreamEntry.getValue();
                    filename = outputStreamEntry.getKey();
                    // Streams already open when this run began belong to an enclosing flow and
                    // stay open.
                    if (enclosingOutputFiles.contains(filename)) {
                        continue;
                    }
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        Scope.getCurrentScope().getLog(getClass()).warning("Failed to close output stream for file " + filename, e);
                    }
                }
                // Drops the entries this run added, so the shared static map again holds only the
                // enclosing flow's streams.
                LiquibaseCommandAction.OPENED_OUTPUT_STREAMS.keySet().retainAll(enclosingOutputFiles);

                // Also when the end stage fails, this run's results give way to the provider
                // taken out above.
                liquibaseConfiguration.unregisterProvider(resultsValueProvider);
                // The earlier provider is registered again only if one was removed at the start.
                if (currentProvider != null) {
                    liquibaseConfiguration.registerProvider(currentProvider);
                }
            }
        }

        // Reached only when nothing was thrown. With a null stage name, the MDC outcome is
        // Success.
        addFlowInfoToMdc(flowFile, commandScope, stages, startTimeString, null, null);

        resultsBuilder.addResult(STATUS_CODE, 0);

        // A zero exit code that stopped the flow early has its message printed last.
        if (exitCode != null && exitCode == 0 && exitMessage != null) {
            Scope.getCurrentScope().getUI().sendMessage(String.format("%s%n", exitMessage));
        }
    }

    /**
     * The regular expression is greedy, so it removes everything from the first "liquibase" and
     * "exception" run through the last ": ". For example,
     * "liquibase.exception.CommandExecutionException: liquibase.exception.X: boom" is printed as
     * "ERROR: boom". Messages without that prefix are left unchanged.
     */
    private void showExceptionMessageOnConsole(CommandExecutionException cee) {
        String message = cee.getMessage();

        if (StringUtil.isNotEmpty(message)) {
            message = message.replaceAll("liquibase.exception.*: ", "");
            message = "ERROR: " + message;
            Scope.getCurrentScope().getUI().sendErrorMessage(message);
        }
    }

    /**
     * Walks the cause chain starting with the exception itself and returns the exit code of the
     * first CommandFailedException it finds. It returns 0 if the chain has none.
     */
    private int findExitCode(CommandExecutionException cee) {
        Exception e = cee;
        while (e != null && !(e instanceof CommandFailedException)) {
            e = (Exception) e.getCause();
        }
        if (e != null) {
            return ((CommandFailedException) e).getExitCode();
        }

        return 0;

    }

    /**
     * Writes the failure to the MDC, logs it if ExceptionUtil allows, and then always throws,
     * either a CommandFailedException found in the cause chain or the given exception itself.
     */
    private void handleCommandExecutionException(FlowFile flowFile, CommandScope commandScope, LinkedHashMap<String, Stage> stages, String startTimeString, String currentStageName, boolean replaceMessage, CommandExecutionException cee) throws CommandExecutionException, CommandFailedException {
        addFlowInfoToMdc(flowFile, commandScope, stages, startTimeString, currentStageName, cee.getMessage());
        if (ExceptionUtil.showExceptionInLog(cee)) {
            Scope.getCurrentScope().getLog(FlowCommandStep.class).warning("Exception occurred", cee);
        }

        CommandFailedException returnException = findCommandFailedException(cee);

        if (returnException != null) {
            String message = returnException.getMessage();
            if (replaceMessage) {
                // The lazy group replaces each run of text ending in " command". For example,
                // "Update command failed" becomes "Flow command failed". The exit code and results
                // are kept.
                message = message.replaceAll("(.*?) command", "Flow command");
                throw new CommandFailedException(returnException.getResults(), returnException.getExitCode(), message, true);
            } else {
                throw returnException;
            }
        } else {
            throw cee;
        }
    }

    /**
     * Unlike findExitCode, this starts from the cause and never checks the given exception itself.
     * A top-level CommandFailedException with no such cause therefore yields null.
     */
    private CommandFailedException findCommandFailedException(Exception e) {
        Throwable t;
        while (e != null && e.getCause() != null) {
            t = e.getCause();
            if (t instanceof CommandFailedException) {
                return (CommandFailedException) t;
            }
            e = (Exception) t;
        }

        return null;
    }

    private void addFlowInfoToMdc(FlowFile flowFile, CommandScope commandScope, LinkedHashMap<String, Stage> stages, String startTimeString, String currentStageName, String failureMessage) {
        // When the flow has no stages, the MDC is left as it is and nothing is logged.
        if (stages == null || stages.isEmpty()) {
            return;
        }

        String stopTimeString = Instant.ofEpochMilli(new Date().getTime()).toString();
        // The MDC is cleared first, so earlier values such as userMetadata do not appear on the
        // summary record.
        Scope.getCurrentScope().getMdcManager().clear();

        // The flow file name comes from the flowFile argument, or from its default when none was
        // set.
        String name = (String) commandScope.getConfiguredValue(FLOW_FILE).getValue();
        Stage endStage = flowFile.getEndStage();
        FlowFileRoot flowFileRoot = new FlowFileRoot(name, flowFileLoad, stages, endStage);
        // The MDC values are tied to the single "Flow command complete" log line and are closed
        // when the block ends. A null error object from handleFlowFileError is skipped by
        // try-with-resources.
        try (
                MdcObject flowFileStartTime = Scope.getCurrentScope().addMdcValue("flowStart", startTimeString);
                MdcObject flowFileRootMdc = Scope.getCurrentScope().addMdcValue("flowFileRoot", flowFileRoot);
                MdcObject flowFileStopTime = Scope.getCurrentScope().addMdcValue("flowStop", stopTimeString);
                MdcObject flowFileOutcome = Scope.getCurrentScope().addMdcValue("flowFileOutcome", (currentStageName != null ? FAIL : SUCCESS));
                MdcObject flowFileError = handleFlowFileError(currentStageName, failureMessage);
        ) {
            Scope.getCurrentScope().getLog(getClass()).info("Flow command complete");
        }
    }

    /**
     * On success there is no failed stage, so this returns null and adds no error values.
     */
    private MdcObject handleFlowFileError(String currentStageName, String failureMessage) {
        if (currentStageName == null) {
            return null;
        }

        Scope.getCurrentScope().addMdcValue("flowFileFailedStage", currentStageName);
        return Scope.getCurrentScope().addMdcValue("flowFileFailedMessage", failureMessage);
    }

    /**
     * Runs a stage. A nested flow in it validates through this same step and overwrites flowFileLoad, which is put
     * back whether the stage succeeds or fails, so the summary describes this flow.
     */
    private void executeStage(Stage stage, String stageName, CommandResultsBuilder resultsBuilder, CommandResultsValueProvider resultsValueProvider, FlowFile flowFile) throws Exception {
        // Keeps this flow's load so it can be restored even if the stage throws.
        FlowFileLoad ownFlowFileLoad = flowFileLoad;
        try {
            runStage(stage, stageName, resultsBuilder, resultsValueProvider, flowFile);
        } finally {
            flowFileLoad = ownFlowFileLoad;
        }
    }

    private void runStage(Stage stage, String stageName, CommandResultsBuilder resultsBuilder, CommandResultsValueProvider resultsValueProvider, FlowFile flowFile) throws Exception {
        // Each stage runs inside its own child scope. No extra scope values are added at that
        // level.
        Scope.child(Collections.emptyMap(), () -> {

            // This is hit, for example, when the flow file has no end stage.
            if (stage == null) {
                Scope.getCurrentScope().getUI().sendMessage(createBanner("Empty stage \'" + stageName + "\' found"));
                return;
            }

            // Stage metadata is combined with the flow-level metadata and put into the MDC only
            // when the result is not empty.
            Map<String, Object> userMetadata = stage.getCombinedUserMetadata(flowFile.getUserMetadata());

            if(!CollectionUtil.createIfNull(userMetadata).isEmpty()){
                Scope.getCurrentScope().addMdcValue("userMetadata", userMetadata);
            }

            // When a stage has no actions, the stage returns before its condition is evaluated.
            if (stage.getActions() == null || stage.getActions().isEmpty()) {
                Scope.getCurrentScope().getUI().sendMessage(createBanner("No actions found for Stage: " + stageName));
                return;
            }

            // A stage without a condition always runs.
            if (stage.getCondition() == null || stage.getCondition().evaluate()) {
                //scoping the liquibase configuration providers to enable stage level scoping
                LiquibaseConfiguration liquibaseConfiguration = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class);
                StageGlobalArgsValueProvider globalArgsValueProvider = new StageGlobalArgsValueProvider(stage.getGlobalArgs());
                SortedSet<ConfigurationValueProvider> providers = liquibaseConfiguration.getProviders();
                // Each stage gets a new stage provider that ranks above any stage provider already
                // registered, so an inner stage's values take priority over an outer stage's.
                StageValueProvider stageValueProvider = getStageValueProvider(providers);
                try {
                    liquibaseConfiguration.registerProvider(globalArgsValueProvider);
                    liquibaseConfiguration.registerProvider(stageValueProvider);
                    Scope.getCurrentScope().getUI().sendMessage(createBanner("Executing Stage: " + stageName));
                    for (Action action : stage.getActions()) {
                        runAction(resultsBuilder, action, stage, flowFile, stageValueProvider);
                        //Stop the stage as soon as an exit code result is present
                        Integer exitStatus = (Integer) resultsBuilder.getResult("exitCode");
                        if (exitStatus != null) {
                            // An exit code stops the stage right away. This action's results are
                            // not added to the results provider, and the finally still removes
                            // both providers.
                            return;
                        }
                        // Results are stored under the action's command name in upper case. For
                        // example, an "update" action is stored as "UPDATE".
                        String key = action.getCommand().toUpperCase();
                        resultsValueProvider.addResults(key, (CommandResults) resultsBuilder.getResult(key));
                    }
                } finally {
                    // Both stage providers are removed even when an action throws, so they never
                    // outlast their stage.
                    liquibaseConfiguration.unregisterProvider(globalArgsValueProvider);
                    liquibaseConfiguration.unregisterProvider(stageValueProvider);
                }
            } else {
                Scope.getCurrentScope().getUI().sendMessage(createBanner("Skipping stage: " + stageName + " because condition \'" + stage.getCondition().getRawConditionText() + "\' evaluated to false."));
            }
        });
    }

    //New provider ranks just above the highest existing stage provider
    private static StageValueProvider getStageValueProvider(SortedSet<ConfigurationValueProvider> providers) {
        // The highest precedence among registered stage providers is found, or 251 when there are
        // none. The new provider gets one more than that: 252 for a top-level stage, and 253 for a
        // stage nested under it.
        Integer precedence = providers.stream().filter(provider -> provider instanceof StageValueProvider)
                .map(ConfigurationValueProvider::getPrecedence)
                .max(Comparator.naturalOrder())
                .orElse(251);

        StageValueProvider stageValueProvider = new StageValueProvider(precedence + 1);
        // Starts the stage with an exit code of 0 before any action runs.
        stageValueProvider.addExitCode(0);
        return stageValueProvider;
    }

    /**
     * An action whose condition is false is skipped with a banner, and no exit code is recorded
     * for it.
     */
    protected void runAction(CommandResultsBuilder resultsBuilder, Action action, Stage stage, FlowFile flowFile, StageValueProvider stageValueProvider) throws CommandExecutionException {
        Condition actionCondition = action.getCondition();
        String originalConditionText;
        if (actionCondition != null) {
            //Remove the FlowStringUtil class name prefix from the displayed condition text
            originalConditionText = actionCondition.getOriginalConditionText().replace(FlowStringUtil.class.getSimpleName() + ".", "");
            if (!actionCondition.evaluate()) {
                Scope.getCurrentScope().getUI().sendMessage(createBanner("Skipping action: " + action + " because condition \'" + originalConditionText + "\' evaluated to false."));
                return;
            }
        } else {
            originalConditionText = null;
        }

        try {
            Scope.getCurrentScope().addMdcValue("liquibaseCommandName", "flow");
            //Configure variables via modified scope
            CommandScope commandScope = resultsBuilder.getCommandScope();
            Map<String, Object> scopedValues = new HashMap<>();
            // The shell interpreter argument is copied under its own name into the action's child
            // scope. It is null when the argument was not set.
            scopedValues.put(FlowCommandStep.FLOW_SHELL_INTERPRETER.getName(), commandScope.getArgumentValue(FlowCommandStep.FLOW_SHELL_INTERPRETER));
            Scope.child(scopedValues, () -> {

                Map<String, Object> userMetadata = action.getCombinedUserMetadata(flowFile.getUserMetadata(), stage.getUserMetadata());

                if(!CollectionUtil.createIfNull(userMetadata).isEmpty()){
                    Scope.getCurrentScope().addMdcValue("userMetadata", userMetadata);
                }

                if (actionCondition != null) {
                    Scope.getCurrentScope().getUI().sendMessage(createBanner(String.format("Executing %s because condition \'%s\' evaluated to true.", action, originalConditionText)));
                } else {
                    Scope.getCurrentScope().getUI().sendMessage(createBanner(String.format("Executing %s", action)));
                }
                // Any exception from the action goes to the catch below. The stage's exit code is
                // set to 0 only after a successful execute.
                action.execute(resultsBuilder);
                Scope.getCurrentScope().getUI().sendMessage("");
                stageValueProvider.addExitCode(0);
            });
        } catch (Exception actionException) {
            // The exit code is recorded before deciding whether to continue, so it is stored even
            // when the flow then stops.
            addExitCodeToVariables(action, actionException, stageValueProvider);
            if (action.getContinueOnError()) {
                sendContinueOnErrorMessage(action, actionException);
            } else {
                // Without continueOnError, the failure is wrapped and stops the stage and, through
                // run, the whole flow.
                throw new CommandExecutionException(actionException);
            }
        }

    }

    /**
     * Takes the first exit code that applies: a shell action's process return code, then a
     * CommandFailedException found among the exception's causes, and otherwise 1. For example, a
     * non-shell action throwing a CommandFailedException that has no such cause falls through to
     * 1.
     */
    private void addExitCodeToVariables(Action action, Exception actionException, StageValueProvider stageValueProvider) {
        // A shell action whose script ran reports its own process return code instead of one
        // from an exception; one that could not start has none.
        if (action instanceof FlowShellCommandAction && actionException instanceof CommandFailedException) {
            int exitCode = ((FlowShellCommandAction) action).getCommandReturnCode();
            stageValueProvider.addExitCode(exitCode);
            return;
        }

        CommandFailedException commandFailedException = findCommandFailedException(actionException);
        if (commandFailedException != null) {
            stageValueProvider.addExitCode(commandFailedException.getExitCode());
            return;
        }

        Scope.getCurrentScope().getLog(getClass()).warning("Could not determine action\'s exit code! Liquibase encountered an error so we are defaulting the exit code to \'" + 1 + "\'.");

        stageValueProvider.addExitCode(1);
    }

    /**
     * Prints the action and its exception, surrounded by blank lines, in place of failing the
     * flow.
     */
    private static void sendContinueOnErrorMessage(Action action, Exception e) {
        Scope.getCurrentScope().getUI().sendMessage("");
        Scope.getCurrentScope().getUI().sendErrorMessage(String.format("Error executing %s! Continuing flow execution because continueOnError was set to true.", action), e);
        Scope.getCurrentScope().getUI().sendMessage("");
    }


    /**
     * Only the first wrapped line gets the "* " prefix. The wrap width leaves room for that prefix
     * under the banner line.
     */
    private String createBanner(String message) {
        return String.format("%s%n* %n* %s%n* %n%s%n",
                BANNER,
                WordUtils.wrap(message, BANNER.length() - 2),
                BANNER);
    }

    @Override
    public void adjustCommandDefinition(CommandDefinition commandDefinition) {
        super.adjustCommandDefinition(commandDefinition);

        commandDefinition.setShortDescription(ProStringUtil.markWithPro(
                "Run a series of commands contained in one or more stages," +
                        " as configured in a liquibase flow-file."
        ));
    }
}
