package com.dradedex.liquibase.ext.flow.file;

import com.dradedex.liquibase.ext.flow.action.Action;
import com.dradedex.liquibase.ext.flow.action.FlowShellCommandAction;
import com.dradedex.liquibase.ext.flow.action.LiquibaseCommandAction;
import com.dradedex.liquibase.ext.flow.condition.Condition;
import com.dradedex.liquibase.ext.resource.AbsolutePathResourceAccessor;
import com.dradedex.liquibase.ext.util.ResourceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.exception.CommandValidationException;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Reads and checks flow files: their stages, actions, conditions, variables, includes and the flow
 * files their actions run.
 */
public class FlowFileHelper {

    /**
     * These sets are checked only under strict parsing; otherwise unknown keys are ignored.
     */
    private static final Set<String> FLOW_FILE_KEYS = new HashSet<>(Arrays.asList("stages", "endStage", "globalVariables", "include", "userMetadata"));
    private static final Set<String> STAGE_KEYS = new HashSet<>(Arrays.asList("actions", "if", "globalArgs", "stageVariables", "userMetadata"));
    private static final Set<String> ACTION_KEYS = new HashSet<>(Arrays.asList("type", "command", "cmdArgs", "globalArgs", "if", "continueOnError", "userMetadata"));

    private FlowFileHelper() {
    }

    /**
     * The resource of a flow (or included) file: absolute paths from the filesystem, others through
     * the search path.
     */
    public static Resource determineResource(String path) throws IOException {
        // An absolute path skips the search path; the accessor is closed once the resource is
        // fetched.
        if (ResourceUtil.isAbsolute(path)) {
            try (ResourceAccessor accessor = new AbsolutePathResourceAccessor()) {
                return accessor.get(path);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                // The accessor's close may throw any Exception, which is wrapped so callers see
                // only IOException.
                throw new IOException(e);
            }
        }
        return Scope.getCurrentScope().getResourceAccessor().get(path);
    }

    /**
     * Loads and checks a flow file. Every problem found is reported in one validation error.
     */
    public static FlowFileLoad load(String path, boolean strictParsing) throws CommandValidationException {
        List<String> errors = new ArrayList<>();
        // Errors are collected across the whole file and its nested flows, so all problems show up
        // in one message.
        FlowFileLoad load = load(path, strictParsing, errors, new ArrayList<>());
        if (!errors.isEmpty()) {
            throw new CommandValidationException(String.format("Flow file '%s' is not valid:%n  %s", path, String.join(String.format("%n  "), errors)));
        }
        return load;
    }

    private static FlowFileLoad load(String path, boolean strictParsing, List<String> errors, List<String> loading) {
        FlowFileLoad load = new FlowFileLoad();
        load.includes = new LinkedHashMap<>();
        load.globalVariables = new LinkedHashMap<>();
        load.nestedFlowFiles = new LinkedHashMap<>();
        // A file that cannot be read or is not a map leaves an empty load, and its path is never
        // pushed on the loading stack.
        Map<String, Object> yaml = readYaml(path, errors);
        if (yaml == null) {
            return load;
        }
        try {
            load.resource = determineResource(path);
        } catch (IOException e) {
            errors.add(e.getMessage());
        }
        // The loading list holds the chain of files being read, which lets readAction spot a flow
        // that runs itself.
        loading.add(path);
        checkKeys(yaml, FLOW_FILE_KEYS, "flow file", strictParsing, errors);

        FlowFile flowFile = new FlowFile();
        load.flowFile = flowFile;
        flowFile.setUserMetadata(asMap(yaml.get("userMetadata"), "userMetadata", errors));
        Map<String, Object> globalVariables = asMap(yaml.get("globalVariables"), "globalVariables", errors);
        if (globalVariables != null) {
            flowFile.setGlobalVariables(new LinkedHashMap<>(globalVariables));
            // The flow's own variables come first in the stage's variable map; include names are
            // put after them and replace a variable of the same name.
            load.globalVariables.putAll(globalVariables);
        }
        Map<String, Object> include = asMap(yaml.get("include"), "include", errors);
        if (include != null) {
            Map<String, String> includePaths = new LinkedHashMap<>();
            include.forEach((name, includePath) -> {
                includePaths.put(name, String.valueOf(includePath));
                // Only the included file's globalVariables are read; its stages and includes are
                // ignored.
                Map<String, Object> included = readYaml(String.valueOf(includePath), errors);
                if (included != null) {
                    try {
                        load.includes.put(name, determineResource(String.valueOf(includePath)));
                    } catch (IOException e) {
                        errors.add(e.getMessage());
                    }
                    Map<String, Object> includedVariables = asMap(included.get("globalVariables"), "globalVariables of " + includePath, errors);
                    // Stored as one nested map under the include name, e.g. include {common:
                    // common.yaml} with schema: app gives {common: {schema: app}}, read as
                    // ${common.schema}. A file without variables gives an empty map.
                    load.globalVariables.put(name, includedVariables == null ? new LinkedHashMap<>() : includedVariables);
                }
            });
            flowFile.setInclude(includePaths);
        }

        Map<String, Object> stages = asMap(yaml.get("stages"), "stages", errors);
        // A missing and an empty stages map both count as an error.
        if (stages == null || stages.isEmpty()) {
            errors.add("The flow file has no stages.");
        } else {
            stages.forEach((stageName, stage) -> flowFile.getStages().put(stageName,
                    readStage(stageName, stage, load, strictParsing, errors, loading)));
        }
        if (yaml.get("endStage") != null) {
            // The end stage is read like any stage, with "endStage" as its name in messages.
            flowFile.setEndStage(readStage("endStage", yaml.get("endStage"), load, strictParsing, errors, loading));
        }
        // Removed when done, so a file used by two actions in turn is loaded twice, not reported
        // as a cycle.
        loading.remove(path);
        return load;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readYaml(String path, List<String> errors) {
        try {
            Resource resource = determineResource(path);
            if (resource == null || !resource.exists()) {
                errors.add(String.format("Unable to locate flow file '%s'.", path));
                return null;
            }
            try (InputStream stream = resource.openInputStream()) {
                // SafeConstructor builds only standard YAML types (maps, lists, scalars), never
                // arbitrary Java classes.
                Object yaml = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
                if (!(yaml instanceof Map)) {
                    errors.add(String.format("File '%s' does not hold a YAML map.", path));
                    return null;
                }
                return (Map<String, Object>) yaml;
            }
        } catch (Exception e) {
            // Any failure, including a YAML syntax error, becomes an error message and a null
            // result.
            errors.add(String.format("Unable to read '%s': %s", path, e.getMessage()));
            return null;
        }
    }

    private static Stage readStage(String stageName, Object stageYaml, FlowFileLoad load, boolean strictParsing,
                                   List<String> errors, List<String> loading) {
        Stage stage = new Stage();
        Map<String, Object> stageMap = asMap(stageYaml, "stage '" + stageName + "'", errors);
        if (stageMap == null) {
            // A non-map stage is already recorded as an error; an empty stage keeps the remaining
            // stages loading.
            return stage;
        }
        checkKeys(stageMap, STAGE_KEYS, "stage '" + stageName + "'", strictParsing, errors);
        Map<String, Object> stageVariables = asMap(stageMap.get("stageVariables"), "stageVariables of stage '" + stageName + "'", errors);
        stage.setVariables(stageVariables);
        stage.setUserMetadata(asMap(stageMap.get("userMetadata"), "userMetadata of stage '" + stageName + "'", errors));

        // The stage sees the flow's variables (and includes), overridden by its own.
        Map<String, Object> variables = new LinkedHashMap<>(load.globalVariables);
        if (stageVariables != null) {
            variables.putAll(stageVariables);
        }
        stage.setGlobalArgs(FlowVariableExpander.expandVariables(asMap(stageMap.get("globalArgs"), "globalArgs of stage '" + stageName + "'", errors), variables));
        stage.setCondition(readCondition(stageMap.get("if"), variables, "stage '" + stageName + "'", errors));

        List<Action> actions = new ArrayList<>();
        Object actionsYaml = stageMap.get("actions");
        // A missing actions key gives a stage with no actions, not an error.
        if (actionsYaml != null && !(actionsYaml instanceof List)) {
            errors.add(String.format("The actions of stage '%s' must be a list.", stageName));
        } else if (actionsYaml != null) {
            int number = 1;
            // The number counts every list entry, skipped ones too, so messages name the action's
            // position in the file.
            for (Object actionYaml : (List<?>) actionsYaml) {
                Action action = readAction(stageName, number++, actionYaml, variables, load, strictParsing, errors, loading);
                if (action != null) {
                    actions.add(action);
                }
            }
        }
        stage.setActions(actions);
        return stage;
    }

    private static Action readAction(String stageName, int number, Object actionYaml, Map<String, Object> variables, FlowFileLoad load,
                                     boolean strictParsing, List<String> errors, List<String> loading) {
        String where = String.format("action %d of stage '%s'", number, stageName);
        Map<String, Object> actionMap = asMap(actionYaml, where, errors);
        if (actionMap == null) {
            return null;
        }
        checkKeys(actionMap, ACTION_KEYS, where, strictParsing, errors);
        // An action without a type is a liquibase command.
        Object type = actionMap.getOrDefault("type", LiquibaseCommandAction.TYPE);
        Action action;
        if (LiquibaseCommandAction.TYPE.equals(type)) {
            action = new LiquibaseCommandAction();
        } else if (FlowShellCommandAction.TYPE.equals(type)) {
            action = new FlowShellCommandAction();
        } else {
            errors.add(String.format("The type of %s must be '%s' or '%s', not '%s'.", where, LiquibaseCommandAction.TYPE, FlowShellCommandAction.TYPE, type));
            return null;
        }
        // The command is expanded before the blank check, so a variable that expands to blank is
        // reported.
        Object command = FlowVariableExpander.expandVariables(Collections.singletonMap("command", actionMap.get("command")), variables).get("command");
        if (command == null || String.valueOf(command).trim().isEmpty()) {
            errors.add(String.format("%s has no command.", capitalize(where)));
            return null;
        }
        action.setCommand(String.valueOf(command).trim());
        action.setCmdArgs(FlowVariableExpander.expandVariables(asMap(actionMap.get("cmdArgs"), "cmdArgs of " + where, errors), variables));
        action.setGlobalArgs(FlowVariableExpander.expandVariables(asMap(actionMap.get("globalArgs"), "globalArgs of " + where, errors), variables));
        action.setUserMetadata(asMap(actionMap.get("userMetadata"), "userMetadata of " + where, errors));
        // Parsed from text: YAML true or "TRUE" gives true, and anything else, including "yes" or
        // a typo, gives false.
        action.setContinueOnError(Boolean.parseBoolean(String.valueOf(actionMap.getOrDefault("continueOnError", "false"))));
        action.setCondition(readCondition(actionMap.get("if"), variables, where, errors));

        if (action instanceof LiquibaseCommandAction) {
            String[] commandName;
            try {
                commandName = LiquibaseCommandAction.getActualCommandName(action.getCommand());
            } catch (IllegalArgumentException e) {
                errors.add(String.format("Unknown liquibase command '%s' in %s.", action.getCommand(), where));
                // The action is still returned so the remaining checks go on; the error alone
                // fails the load.
                return action;
            }
            // A flow run by this flow is checked too, once: a file that runs itself is an error.
            if (commandName.length == 1 && commandName[0].equals("flow")) {
                Object nestedPath = action.getCmdArgs().getOrDefault("flowFile", action.getCmdArgs().get("flow-file"));
                if (nestedPath != null) {
                    // Paths are compared as written.
                    if (loading.contains(String.valueOf(nestedPath))) {
                        errors.add(String.format("Flow file '%s' runs itself through %s.", nestedPath, where));
                    } else {
                        FlowFileLoad nested = load(String.valueOf(nestedPath), strictParsing, errors, loading);
                        // Maps each nested flow file, including those it runs in turn, to the
                        // stage name of this file that runs it.
                        load.nestedFlowFiles.put(String.valueOf(nestedPath), stageName);
                        load.nestedFlowFiles.putAll(nested.nestedFlowFiles);
                    }
                }
            }
        }
        return action;
    }

    private static Condition readCondition(Object condition, Map<String, Object> variables, String where, List<String> errors) {
        if (condition == null) {
            return null;
        }
        try {
            return Condition.fromString(String.valueOf(condition), variables);
        } catch (RuntimeException e) {
            // A condition that does not parse is reported and left null.
            errors.add(String.format("The condition of %s is not valid: %s", where, e.getMessage()));
            return null;
        }
    }

    private static void checkKeys(Map<String, Object> map, Set<String> allowed, String where, boolean strictParsing, List<String> errors) {
        if (!strictParsing) {
            return;
        }
        for (String key : map.keySet()) {
            if (!allowed.contains(key)) {
                errors.add(String.format("Unknown property '%s' in %s.", key, where));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value, String what, List<String> errors) {
        if (value == null) {
            return null;
        }
        if (!(value instanceof Map)) {
            errors.add(String.format("%s must be a map.", capitalize(what)));
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        ((Map<Object, Object>) value).forEach((key, item) -> map.put(String.valueOf(key), item));
        return map;
    }

    private static String capitalize(String text) {
        // The text must not be empty; every caller passes a fixed label.
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
