package liquibase.command;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import liquibase.Scope;

/**
 * Runs a command's pipeline the way {@link CommandScope#execute()} hands it its scope, arguments and results, but only
 * the steps that come after the licence gate: tests begin behind the licence check, which stays in force for the program.
 */
public final class BehindLicenceGate {

    private BehindLicenceGate() {
    }

    public static CommandResults run(CommandScope scope) throws Exception {
        return run(scope, new ByteArrayOutputStream());
    }

    public static CommandResults run(CommandScope scope, OutputStream out) throws Exception {
        CommandResults results = run(scope, new CommandResultsBuilder(scope, out));
        out.flush();
        return results;
    }

    /**
     * Runs with the given results builder, so a test can read what the steps put in it even when the pipeline fails.
     */
    public static CommandResults run(CommandScope scope, CommandResultsBuilder results) throws Exception {
        List<CommandStep> steps = new ArrayList<>();
        for (CommandStep step : scope.getCommand().getPipeline()) {
            if (!isGate(step)) {
                steps.add(step);
            }
        }
        for (CommandStep step : steps) {
            step.validate(scope);
        }
        // As in 4.33, only the steps whose run was reached are cleaned up, in reverse order.
        List<CommandStep> reached = new ArrayList<>();
        try {
            for (CommandStep step : steps) {
                reached.add(step);
                step.run(results);
            }
        } finally {
            Collections.reverse(reached);
            for (CommandStep step : reached) {
                if (step instanceof CleanUpCommandStep) {
                    ((CleanUpCommandStep) step).cleanUp(results);
                }
            }
        }
        return results.build();
    }

    private static boolean isGate(CommandStep step) {
        // A step that joins every pipeline through its order may define no command name.
        return step.defineCommandNames() != null && "licenseCheck".equals(step.defineCommandNames()[0][0]);
    }

    /**
     * Runs body with every command, including ones it nests or an integration builds, built from the steps without the
     * licence gate; the command factory keeps the steps it found in a private field, restored afterwards.
     */
    @SuppressWarnings("unchecked")
    public static void withoutGate(Scope.ScopedRunner<?> body) throws Exception {
        CommandFactory factory = Scope.getCurrentScope().getSingleton(CommandFactory.class);
        factory.getCommandDefinition("update");
        Field stepsField = CommandFactory.class.getDeclaredField("allInstances");
        stepsField.setAccessible(true);
        Collection<CommandStep> steps = (Collection<CommandStep>) stepsField.get(factory);
        stepsField.set(factory, steps.stream().filter(step -> !isGate(step)).collect(Collectors.toList()));
        factory.resetCommandDefinitions();
        try {
            body.run();
        } finally {
            stepsField.set(factory, steps);
            factory.resetCommandDefinitions();
        }
    }

    /**
     * The results builder the pipeline hands its steps, for calling a step's code behind its licence check directly.
     */
    public static CommandResultsBuilder resultsBuilder(CommandScope scope, OutputStream out) {
        return new CommandResultsBuilder(scope, out);
    }
}
