/*
 * Builds and evaluates "if" conditions in one of two forms. fromString makes an MVEL-form
 * condition: it expands the variables, rewrites bare calls to FlowStringUtil and FlowFileUtil
 * methods into qualified calls, and expands the text twice (once inside a QUOTE_REPLACEMENT scope,
 * once outside). createCondition makes a left-operator-right condition by matching the expanded
 * text against the textual forms of every ConditionOperator the service locator finds. evaluate
 * compiles the raw text with MVEL, resolving names from the variable map first and from Liquibase
 * configuration second. If MVEL cannot compile the text, evaluate parses the unquoted expansion
 * with createCondition and lets the operator decide.
 */
package com.dradedex.liquibase.ext.flow.condition;

import com.dradedex.liquibase.ext.flow.condition.operator.ConditionOperator;
import com.dradedex.liquibase.ext.flow.file.FlowVariableExpander;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.configuration.ConfigurationValueObfuscator;
import liquibase.configuration.LiquibaseConfiguration;

import lombok.Getter;

import org.mvel2.CompileException;
import org.mvel2.MVEL;
import org.mvel2.ParserContext;
import org.mvel2.integration.VariableResolver;
import org.mvel2.integration.VariableResolverFactory;
import org.mvel2.integration.impl.SimpleValueResolver;
import org.mvel2.integration.impl.SimpleVariableResolverFactory;

public class Condition {
    public static final String FLOW_STRING_UTIL = FlowStringUtil.class.getSimpleName();
    public static final String FLOW_FILE_UTIL = FlowFileUtil.class.getSimpleName();
    public static final String CONDITION_VARIABLES = "conditionVariables";

    @Getter
    private final String leftOperand;

    @Getter
    private final ConditionOperator operator;

    @Getter
    private final String rightOperand;

    @Getter
    private final String rawConditionText;

    @Getter
    private final String originalConditionText;

    @Getter
    private final String expandedConditionWithoutQuotes;

    @Getter
    private final Map<String, Object> variables = new LinkedHashMap<>();

    @Getter
    private final ParserContext parserContext;

    /**
     * Every public method of the utility classes, except those inherited from Object, is used
     * to qualify bare calls in condition text.
     */
    private static final List<Method> stringUtilMethods = new ArrayList<>();
    /**
     * Both lists are filled once in the static block and only read afterwards, each time
     * fromString rewrites calls.
     */
    private static final List<Method> fileUtilMethods = new ArrayList<>();

    /**
     * Looked up from the scope that is current when the class loads, then shared by every
     * createCondition call.
     */
    private static final OperatorFactory operatorFactory = Scope.getCurrentScope().getSingleton(OperatorFactory.class);

    static {
        stringUtilMethods.addAll(Arrays.stream(FlowStringUtil.class.getMethods()).filter(m -> m.getDeclaringClass() != Object.class).collect(Collectors.toList()));
        fileUtilMethods.addAll(Arrays.stream(FlowFileUtil.class.getMethods()).filter(m -> m.getDeclaringClass() != Object.class).collect(Collectors.toList()));
    }

    public Condition(String leftOperand, ConditionOperator operator, String rightOperand, String rawConditionText) {
        this.leftOperand = leftOperand;
        this.operator = operator;
        this.rightOperand = rightOperand;
        this.rawConditionText = rawConditionText;
        this.originalConditionText = rawConditionText;
        this.expandedConditionWithoutQuotes = null;
        this.parserContext = new ParserContext();
    }

    public Condition(String rawConditionText,
                     String originalConditionText,
                     Map<String, Object> variables,
                     String expandedConditionWithoutQuotes) {
        this.leftOperand = null;
        this.operator = null;
        this.rightOperand = null;
        this.rawConditionText = rawConditionText;
        this.originalConditionText = originalConditionText;
        this.expandedConditionWithoutQuotes = expandedConditionWithoutQuotes;
        this.variables.putAll(variables);
        this.parserContext = new ParserContext();
        // The imports let MVEL resolve the "FlowStringUtil." and "FlowFileUtil." prefixes that
        // handleMethodCalls inserts.
        this.parserContext.addImport(FlowStringUtil.class);
        this.parserContext.addImport(FlowFileUtil.class);
    }

    public static Condition fromString(final String condition, Map<String, Object> variables) {
        // A null or empty condition gives null rather than a Condition.
        if (FlowStringUtil.isEmpty(condition)) {
            return null;
        }
        if (variables == null) {
            variables = Collections.emptyMap();
        } else {
            // Variables are expanded against themselves, so one variable may refer to another
            // before the condition text is expanded.
            variables = FlowVariableExpander.expandVariables(variables, variables);
        }
       final Map<String, Object> finalVariables = variables;
        // turn Strings called "null" into nulls
        variables.forEach((k,v) -> {
            if (v != null && v.equals("null")) {
                finalVariables.put(k, null);
            }
        });
        AtomicReference<String> editedCondition = new AtomicReference<>(condition);
        // qualify the utility method calls with their class names
        handleMethodCalls(editedCondition);

        final AtomicReference<String> reference = new AtomicReference<>();
        final AtomicReference<Map<String, Object>> referenceMap = new AtomicReference<>(variables);
        try {
            Scope.child("QUOTE_REPLACEMENT", true, () -> {
                final Map<String, Object> expandedCondition = expandVariables(editedCondition, referenceMap);
                final String expandedText = expandedCondition.get("if").toString();
                // Placeholders that contain a dot are let through here because getConditionText
                // unwraps "${a.b}" into the property "a.b". A placeholder without a dot that is
                // still present, such as "${x}", means a variable was never supplied.
                if (expandedText != null && expandedText.contains("${") && expandedText.contains("}") && !expandedText.contains(".")) {
                    throw new RuntimeException("There are unresolved variables.");
                }
                reference.set(expandedText);
            });
        } catch (Exception e) {
            String message = String.format("Unable to create condition for expression '%s': %s", condition, e.getMessage());
            Scope.getCurrentScope().getLog(Condition.class).warning(message);
            throw new RuntimeException(message, e);
        }

        // if not processed by mvel, do not process quotes
        final Map<String, Object> expandedConditionWithoutQuoteReplacement = expandVariables(editedCondition, referenceMap);
        return new Condition(reference.get(), condition, referenceMap.get(), expandedConditionWithoutQuoteReplacement.get("if").toString());
    }

    private static void handleMethodCalls(AtomicReference<String> editedCondition) {
        // FlowStringUtil names are rewritten before FlowFileUtil names, and each lookbehind guards
        // only against its own class prefix.
        editMethodCalls(stringUtilMethods, editedCondition, FLOW_STRING_UTIL);
        editMethodCalls(fileUtilMethods, editedCondition, FLOW_FILE_UTIL);
    }

    private static void editMethodCalls(List<Method> methods, AtomicReference<String> editedCondition, String simpleClassName) {
        methods.forEach(m -> {
            String name = m.getName();
            String c = editedCondition.get();
            // Matching ignores case, and the replacement uses the declared name. For example,
            // "isempty (x)" becomes "FlowStringUtil.isEmpty(x)". The lookbehind skips calls that
            // already carry the prefix.
            String patternString = "(?<!" + simpleClassName + "\\.)(" + name + "[ ]*\\()"; // this handles non-fully qualified calls
            Pattern p = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE);
            Matcher matcher = p.matcher(c);
            if (matcher.find()) {
                c = matcher.replaceAll(Matcher.quoteReplacement(simpleClassName + "." + name + "("));
                editedCondition.set(c);
            }
            c = editedCondition.get();
            // Applied after qualification, this pass finds qualified calls whose name differs in
            // case and replaces that spelling everywhere with the declared name. For example,
            // "FlowStringUtil.ISEMPTY(" becomes "FlowStringUtil.isEmpty(".
            String methodPatternString = ".*\\.(" + name + ")[ ]*\\(" ; // this handles fully qualified calls
            Pattern methodPattern = Pattern.compile(methodPatternString, Pattern.CASE_INSENSITIVE);
            Matcher methodMatcher = methodPattern.matcher(c);
            while (methodMatcher.find()) {
                c = c.replace(methodMatcher.group(1), name);
                editedCondition.set(c);
            }
        });
    }

    private static ConfigurationValueObfuscator<?> createObfuscator(String name) {
        if (name != null && (name.equalsIgnoreCase("password") || name.toLowerCase().contains("licensekey"))) {
            return ConfigurationValueObfuscator.STANDARD;
        } else {
            return null;
        }
    }

    private static Map<String, Object> expandVariables(
        AtomicReference<String> editedCondition,
        AtomicReference<Map<String, Object>> referenceMap) {

        // The text is wrapped under the key "if" because the expander works on maps, and callers
        // read the result back under the same key.
        final Map<String, Object> expandedCondition = FlowVariableExpander.expandVariables(Collections.singletonMap("if", editedCondition.get()), referenceMap.get());
        final AtomicReference<Map<String, Object>> refExpandedCondition = new AtomicReference<>();
        refExpandedCondition.set(expandedCondition);
        try {
            // Shell commands are run while the condition variables are published in the scope
            // under CONDITION_VARIABLES. A failure there is rethrown unchecked, so fromString
            // reports it as a failed condition.
            Scope.child(CONDITION_VARIABLES, referenceMap.get(), () ->
                refExpandedCondition.set(FlowVariableExpander.execShellCommandsToExpand(expandedCondition)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return refExpandedCondition.get();
    }


    public static Condition createCondition(String condition, Map<String, Object> variables) {
        List<ConditionOperator> operators = Scope.getCurrentScope()
                .getServiceLocator()
                .findInstances(ConditionOperator.class);
        // The operator regex is built from these instances, so an empty list would leave nothing
        // to match.
        if (operators.isEmpty()) {
            throw new RuntimeException("No condition operators found.");
        }

        if (variables == null) {
            variables = Collections.emptyMap();
        }
        Map<String, Object> expandedCondition = FlowVariableExpander.expandVariables(Collections.singletonMap("if", condition), variables);
        condition = expandedCondition.get("if").toString();

        // The left operand is greedy, so when the text holds several operators, the last one that
        // still leaves a right operand is chosen. For example, with "==" available, "a == b"
        // yields "a", "==" and "b" after trimming. The operator texts are joined with "|"
        // unescaped, so they are read as regular expressions.
        String regex = String.format("(?<leftOperand>.+)\\s*(?<operator>%s)\\s*(?<rightOperand>.+)", operators.stream()
                .map(ConditionOperator::getTextualRepresentation)
                .collect( Collectors.joining( "|" )));
        Pattern p = Pattern.compile(regex);
        Matcher matcher = p.matcher(condition.trim());
        if (matcher.matches()) {
            String operatorText = matcher.group("operator");
            // The factory returns a fresh instance of the operator whose text matches exactly, or
            // null.
            ConditionOperator operator = operatorFactory.create(operatorText);
            if (operator == null) {
                throw new IllegalArgumentException("Operator '" + operatorText + "' not recognized.");
            }

            return new Condition(
                    matcher.group("leftOperand").trim(),
                    operator,
                    matcher.group("rightOperand").trim(),
                    condition);
        }

        throw new IllegalArgumentException("Condition '" + condition + "' cannot be parsed.");
    }

    /**
     * An MVEL message such as "[Error: could not access: foo; ...]" is cut at the first ";" and
     * its prefix removed, leaving "foo". A message with no ";" is kept whole. The result is logged
     * at fine level and returned so evaluate can attach it to a later failure.
     */
    public static String handleCompileException(CompileException e) {
        String message = e.getMessage();
        if (message != null) {
            String[] parts = message.split(";");
            if (parts.length > 1) {
                message = parts[0].replace("[Error: could not access: ", "");
            }
        }
        message = String.format("%nUnable to resolve MVEL property '%s'.  Evaluating with Liquibase implementation", message);
        Scope.getCurrentScope().getLog(Condition.class).fine(message);
        return message;
    }

    public boolean evaluate() {
        String conditionText = getConditionText();
        try {
            // Names missing from the map are resolved through Liquibase configuration by the
            // factory below.
            VariableResolverFactory resolverFactory = new FlowVariableResolverFactory(this.variables);
            Serializable compiledExpression = MVEL.compileExpression(conditionText, this.parserContext);
            // The cast assumes the expression yields a Boolean.
            return (Boolean)MVEL.executeExpression(compiledExpression, this.variables, resolverFactory);
        } catch(CompileException e) {
            String message = handleCompileException(e);
            Condition condition;
            try {
                // If this text cannot be parsed either, the MVEL message becomes the reported
                // cause.
                condition = createCondition(this.expandedConditionWithoutQuotes, this.variables);
            } catch(IllegalArgumentException iae) {
                throw new RuntimeException(message, iae);
            }
            return condition.getOperator().evaluate(condition.getLeftOperand(), condition.getRightOperand());
        }
    }

    private String getConditionText() {
        String conditionText = getRawConditionText();
        if (conditionText == null) {
            throw new RuntimeException("No condition available to evaluate");
        }
        // Unwrap ${...} placeholders that reference dotted properties so MVEL resolves them directly
        if (conditionText.contains(".")) {
            // The lazy groups unwrap each dotted placeholder on its own. For example, "${a.b} ==
            // ${c.d}" becomes "a.b == c.d".
            conditionText = conditionText.replaceAll("\\$\\{(.*?\\..*?)}", "$1");
        }
        if (conditionText.contains("${") && conditionText.contains("}")) {
            throw new RuntimeException(String.format("%nUnable to evaluate condition '%s'.  There are unresolved variables.", conditionText));
        }
        // Removing the quotes around brackets lets MVEL read "'[1,2]'" as the inline list [1,2]
        // instead of a string.
        conditionText = conditionText.replace("'[", "[").replace("]'", "]");
        return conditionText;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Condition condition = (Condition) o;
        // For an MVEL-form condition, equality compares the condition text and variables of
        // both conditions.
        if (this.leftOperand == null && this.rightOperand == null) {
            return condition.leftOperand == null && condition.rightOperand == null &&
                Objects.equals(this.rawConditionText, condition.rawConditionText) &&
                this.variables.equals(condition.variables);
        } else if (this.leftOperand != null && this.rightOperand != null) {
            // Operators are compared by class because create hands each condition its own
            // instance.
            return this.leftOperand.equals(condition.leftOperand) &&
                this.operator.getClass().equals(condition.operator.getClass()) &&
                this.rightOperand.equals(condition.rightOperand);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.leftOperand, this.operator, this.rightOperand);
    }

    /**
     * The value is fetched from Liquibase configuration each time it is read, using the variable
     * name as the key, so nothing is cached.
     */
    private static class FlowVariableResolver extends SimpleValueResolver {
        private final String name;

        public FlowVariableResolver(final String name) {
            super(null);
            this.name = name;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public Object getValue() {
            return Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class).getCurrentConfiguredValue(
                null, createObfuscator(getName()), getName()).getValue();
        }

    }

    private static class FlowVariableResolverFactory extends SimpleVariableResolverFactory {

        public FlowVariableResolverFactory(final Map<String, Object> variables) {
            super(variables);
        }

        @Override
        public boolean isResolveable(String name) {
            // A name still carrying a placeholder means expansion left a variable unresolved, so
            // evaluation stops with that name in the message.
            if (name != null && name.contains("${") && name.contains("}")) {
                throw new RuntimeException(String.format("%nUnable to evaluate condition '%s'.  There are unresolved variables.", name));
            }
            boolean resolvable = super.isResolveable(name);
            if (!resolvable) {
                // A name counts as resolvable when the variable map lacks it but configuration
                // holds a non-null value for it.
                resolvable = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class)
                            .getCurrentConfiguredValue(null, createObfuscator(name), name).getValue()
                                != null;
            }
            return resolvable;
        }

        @Override
        public VariableResolver getVariableResolver(String name) {
            // Names present in the map use the map's resolver, and all others fall back to a
            // resolver that reads configuration.
            if (!super.isResolveable(name)) {
                return new FlowVariableResolver(name);
            } else {
                return super.getVariableResolver(name);
            }
        }
    }

}
