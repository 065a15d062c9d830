package com.dradedex.liquibase.ext.flow.condition.operator;

/**
 * The exact negation of EqualsOperator, with the same quote handling.
 */
public class NotEqualsOperator implements ConditionOperator {

    @Override
    public String getTextualRepresentation() {
        return "!=";
    }

    @Override
    public boolean evaluate(String leftOperand, String rightOperand) {
        return !new EqualsOperator().evaluate(leftOperand, rightOperand);
    }
}
