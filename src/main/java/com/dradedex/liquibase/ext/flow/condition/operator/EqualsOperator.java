package com.dradedex.liquibase.ext.flow.condition.operator;

import java.util.Objects;

/**
 * Compares the two operands as text, after removing one pair of matching quotes.
 */
public class EqualsOperator implements ConditionOperator {

    @Override
    public String getTextualRepresentation() {
        return "==";
    }

    @Override
    public boolean evaluate(String leftOperand, String rightOperand) {
        // Two null operands are equal; null and any text are not.
        return Objects.equals(unquote(leftOperand), unquote(rightOperand));
    }

    /**
     * Operands come from condition text, so a value written in quotes compares by its content.
     */
    static String unquote(String operand) {
        // Only a matching pair is removed: "'abc'" gives "abc", but "'abc\"" and a lone quote stay
        // as written.
        if (operand != null && operand.length() >= 2
                && (operand.startsWith("\"") && operand.endsWith("\"") || operand.startsWith("'") && operand.endsWith("'"))) {
            return operand.substring(1, operand.length() - 1);
        }
        return operand;
    }
}
