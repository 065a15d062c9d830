package com.dradedex.liquibase.ext.flow.condition;

import com.dradedex.liquibase.ext.flow.condition.operator.ConditionOperator;

/**
 * A placeholder whose evaluate() always fails. It shows that a condition was built without its
 * real text.
 */
public class ExceptionThrowingCondition extends Condition {
    
    public ExceptionThrowingCondition() {
        super((String) null, (ConditionOperator) null, (String) null, (String) null);
    }

    @Override
    public boolean evaluate() {
        throw new RuntimeException("If this exception is being thrown, it means that an implementation of Action did not use the correct constructor in the fromAction method.");
    }

}
