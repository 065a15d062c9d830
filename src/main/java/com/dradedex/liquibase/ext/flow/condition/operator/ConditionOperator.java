package com.dradedex.liquibase.ext.flow.condition.operator;

import liquibase.plugin.Plugin;

/**
 * An operator of a simple "left operator right" condition, used when MVEL cannot compile the
 * condition text. Implementations are found through the service locator and need a public no-arg
 * constructor.
 */
public interface ConditionOperator extends Plugin {

    /**
     * The operator text as written in a condition, e.g. "==".
     */
    String getTextualRepresentation();

    /**
     * Operands are the raw texts on either side of the operator.
     */
    boolean evaluate(String leftOperand, String rightOperand);
}
