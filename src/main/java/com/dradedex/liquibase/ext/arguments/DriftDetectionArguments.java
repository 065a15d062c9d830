package com.dradedex.liquibase.ext.arguments;

import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.util.Collections;
import java.util.List;

import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandBuilder;
import liquibase.command.CommandResultsBuilder;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.AbstractArgumentCommandStep;

import lombok.Getter;

/**
 * The drift detection arguments of diff and diff-changelog: the exit code (severity) each category of drift gives.
 * The step provides an instance of itself, holding the values, under its own class.
 */
@Getter
public class DriftDetectionArguments extends AbstractArgumentCommandStep {

    protected static final String[] COMMAND_NAME = {"driftDetectionArguments"};

    public static final CommandArgumentDefinition<Integer> DRIFT_SEVERITY_ARG;
    public static final CommandArgumentDefinition<Integer> DRIFT_SEVERITY_MISSING_ARG;
    public static final CommandArgumentDefinition<Integer> DRIFT_SEVERITY_UNEXPECTED_ARG;
    public static final CommandArgumentDefinition<Integer> DRIFT_SEVERITY_CHANGED_ARG;

    static {
        CommandBuilder builder = new CommandBuilder(COMMAND_NAME);
        DRIFT_SEVERITY_ARG = builder.argument("driftSeverity", Integer.class)
                .description(ProStringUtil.markWithPro("Exit code (0-4) when any drift is found; turns drift detection on."))
                .build();
        DRIFT_SEVERITY_MISSING_ARG = builder.argument("driftSeverityMissing", Integer.class)
                .description(ProStringUtil.markWithPro("Exit code (0-4) when objects are missing from the target; turns drift detection on."))
                .build();
        DRIFT_SEVERITY_UNEXPECTED_ARG = builder.argument("driftSeverityUnexpected", Integer.class)
                .description(ProStringUtil.markWithPro("Exit code (0-4) when the target holds unexpected objects; turns drift detection on."))
                .build();
        DRIFT_SEVERITY_CHANGED_ARG = builder.argument("driftSeverityChanged", Integer.class)
                .description(ProStringUtil.markWithPro("Exit code (0-4) when objects differ; turns drift detection on."))
                .build();
    }

    /**
     * These fields are filled only on the instance built in run, not on the step itself.
     */
    private boolean enabled;
    private int missingSeverity;
    private int unexpectedSeverity;
    private int changedSeverity;

    @Override
    public String[][] defineCommandNames() {
        return new String[][]{COMMAND_NAME};
    }

    @Override
    public List<Class<?>> providedDependencies() {
        // Dependent steps receive the instance built in run, looked up under this class.
        return Collections.singletonList(DriftDetectionArguments.class);
    }

    @Override
    public void run(CommandResultsBuilder resultsBuilder) throws Exception {
        CommandScope commandScope = resultsBuilder.getCommandScope();
        Integer all = commandScope.getArgumentValue(DRIFT_SEVERITY_ARG);
        Integer missing = commandScope.getArgumentValue(DRIFT_SEVERITY_MISSING_ARG);
        Integer unexpected = commandScope.getArgumentValue(DRIFT_SEVERITY_UNEXPECTED_ARG);
        Integer changed = commandScope.getArgumentValue(DRIFT_SEVERITY_CHANGED_ARG);

        // A new instance holds the values, and the step instance itself keeps no state.
        DriftDetectionArguments arguments = new DriftDetectionArguments();
        // Giving any one of the four arguments turns detection on, even when its value is 0.
        arguments.enabled = all != null || missing != null || unexpected != null || changed != null;
        // driftSeverity fills each category that has no value of its own, and 0 is used when it is
        // absent too. Example: driftSeverity=2 and driftSeverityChanged=4 give missing 2,
        // unexpected 2, changed 4.
        int fallback = all == null ? 0 : all;
        arguments.missingSeverity = missing == null ? fallback : missing;
        arguments.unexpectedSeverity = unexpected == null ? fallback : unexpected;
        arguments.changedSeverity = changed == null ? fallback : changed;
        commandScope.provideDependency(DriftDetectionArguments.class, arguments);
    }
}
