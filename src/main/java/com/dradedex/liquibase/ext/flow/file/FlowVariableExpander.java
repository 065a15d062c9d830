package com.dradedex.liquibase.ext.flow.file;

import com.dradedex.liquibase.ext.flow.action.FlowShellCommandAction;
import com.dradedex.liquibase.ext.flow.condition.Condition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;

/**
 * Expands ${name} placeholders (and ${include.name} for included files' variables) and $(command)
 * shell substitutions in flow file values.
 */
public class FlowVariableExpander {

    /**
     * Scope key: when true, quotes inside substituted values are escaped, so a value placed inside
     * a quoted string of an MVEL condition stays one string.
     */
    public static final String QUOTE_REPLACEMENT = "QUOTE_REPLACEMENT";

    /**
     * Group 1 runs up to the first "}", so braces don't nest: "${a${b}}" matches "${a${b}" with
     * name "a${b", which is unknown and is left as written.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");
    /**
     * The command runs up to the first ")"; "$()" still matches, with an empty command.
     */
    private static final Pattern SHELL_COMMAND = Pattern.compile("\\$\\(([^)]*)\\)");

    /**
     * Returns a new, changeable map with the values of toExpand expanded. Unknown placeholders are
     * left as written. A value that is a single placeholder takes the variable's value as it is.
     */
    public static Map<String, Object> expandVariables(Map<String, Object> toExpand, Map<String, Object> variables) {
        Map<String, Object> expanded = new LinkedHashMap<>();
        // Null input gives an empty map, not null.
        if (toExpand == null) {
            return expanded;
        }
        // Null variables act as an empty map, so every placeholder stays as written.
        Map<String, Object> lookup = variables == null ? Collections.emptyMap() : variables;
        toExpand.forEach((key, value) -> expanded.put(key, expandValue(value, lookup)));
        return expanded;
    }

    @SuppressWarnings("unchecked")
    private static Object expandValue(Object value, Map<String, Object> variables) {
        if (value instanceof String) {
            return expandString((String) value, variables);
        }
        if (value instanceof Map) {
            return expandVariables((Map<String, Object>) value, variables);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<Object>) value).forEach(item -> list.add(expandValue(item, variables)));
            return list;
        }
        return value;
    }

    private static Object expandString(String text, Map<String, Object> variables) {
        Matcher whole = VARIABLE.matcher(text);
        // A lone placeholder keeps the variable's type: "${count}" with count = 3 gives Integer 3,
        // not "3". A defined null gives null. A String value falls through to the replacement
        // below, which yields the same text.
        if (whole.matches()) {
            Object[] found = lookup(whole.group(1).trim(), variables);
            if (found != null && !(found[0] instanceof String)) {
                return found[0];
            }
        }
        // Read once per string. Only Boolean.TRUE turns escaping on; a missing key or false leaves
        // quotes as they are.
        boolean replaceQuotes = Boolean.TRUE.equals(Scope.getCurrentScope().get(QUOTE_REPLACEMENT, Boolean.class));
        Matcher matcher = VARIABLE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            Object[] found = lookup(matcher.group(1).trim(), variables);
            // Unknown names keep their original placeholder text.
            String replacement = matcher.group();
            if (found != null) {
                // Inside longer text, a defined null becomes "null".
                replacement = String.valueOf(found[0]);
                if (replaceQuotes) {
                    // e.g. say "hi" becomes say \"hi\", and it's becomes it\'s.
                    replacement = replacement.replace("\"", "\\\"").replace("'", "\\'");
                }
            }
            // quoteReplacement keeps "$" and "\" in values literal instead of being read as group
            // references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Returns a one-element array holding the value (which may be null), or null when the name is
     * not defined. "a.b" looks up b in the map held by a.
     */
    private static Object[] lookup(String name, Map<String, Object> variables) {
        // An exact key wins over a dotted path, so a key "a.b" is found before b inside a.
        if (variables.containsKey(name)) {
            return new Object[]{variables.get(name)};
        }
        int dot = name.indexOf('.');
        // dot > 0 skips names that start with a dot. Only the first dot splits: "a.b.c" looks up
        // "b.c" in a's map.
        if (dot > 0 && variables.get(name.substring(0, dot)) instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> nested = (Map<String, Object>) variables.get(name.substring(0, dot));
            return lookup(name.substring(dot + 1), nested);
        }
        return null;
    }

    /**
     * Replaces each $(command) in the string values with the command's trimmed output. The
     * condition variables in scope (Condition.CONDITION_VARIABLES) are handed to the command as
     * environment variables.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> execShellCommandsToExpand(Map<String, Object> toExpand) {
        // Read once, so every command in this call gets the same variables.
        Map<String, Object> conditionVariables = Scope.getCurrentScope().get(Condition.CONDITION_VARIABLES, Map.class);
        Map<String, Object> expanded = new LinkedHashMap<>();
        // Unlike expandVariables, this needs a non-null toExpand.
        toExpand.forEach((key, value) -> {
            // Only top-level strings are run. Nested maps, lists and other values pass through
            // unchanged.
            if (value instanceof String) {
                Matcher matcher = SHELL_COMMAND.matcher((String) value);
                StringBuffer result = new StringBuffer();
                while (matcher.find()) {
                    String output = FlowShellCommandAction.runForOutput(matcher.group(1), conditionVariables);
                    // Trimmed, so a trailing newline from the command's output doesn't end up in
                    // the value.
                    matcher.appendReplacement(result, Matcher.quoteReplacement(output.trim()));
                }
                matcher.appendTail(result);
                value = result.toString();
            }
            expanded.put(key, value);
        });
        return expanded;
    }
}
