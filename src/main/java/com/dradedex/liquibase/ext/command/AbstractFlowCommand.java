package com.dradedex.liquibase.ext.command;

import liquibase.command.AbstractCommandStep;

/**
 * Base of the flow commands (flow, flow validate).
 */
public abstract class AbstractFlowCommand extends AbstractCommandStep {
}
