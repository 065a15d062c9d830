/*
 * Selects ConditionOperator plugins by their exact textual representation and returns a new
 * instance of the chosen one, so callers never share operator objects.
 */
package com.dradedex.liquibase.ext.flow.condition;

import com.dradedex.liquibase.ext.flow.condition.operator.ConditionOperator;

import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.plugin.AbstractPluginFactory;

public class OperatorFactory extends AbstractPluginFactory<ConditionOperator> {

    @Override
    protected Class<ConditionOperator> getPluginClass() {
        return ConditionOperator.class;
    }

    @Override
    protected int getPriority(ConditionOperator obj, Object... args) {
        // An operator whose text equals the requested string exactly ranks 1, and every other
        // operator ranks -1. Case and whitespace must match.
        boolean equals = obj.getTextualRepresentation().equals(args[0]);
        if (equals) {
            return 1;
        } else {
            return -1;
        }
    }

    public ConditionOperator create(String operator) {
        ConditionOperator plugin = getPlugin(operator);
        if (plugin == null) {
            return null;
        }
        try {
            // A fresh copy is made through the no-argument constructor. A plugin without one fails
            // with an unchecked Liquibase exception.
            return plugin.getClass().getConstructor().newInstance();
        } catch (Exception e) {
            throw new UnexpectedLiquibaseException(e);
        }
    }
}
