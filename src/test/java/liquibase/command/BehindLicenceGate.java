package liquibase.command;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
            // A step that joins every pipeline through its order may define no command name.
            if (step.defineCommandNames() == null || !"licenseCheck".equals(step.defineCommandNames()[0][0])) {
                steps.add(step);
            }
        }
        for (CommandStep step : steps) {
            step.validate(scope);
        }
        try {
            for (CommandStep step : steps) {
                step.run(results);
            }
        } finally {
            Collections.reverse(steps);
            for (CommandStep step : steps) {
                if (step instanceof CleanUpCommandStep) {
                    ((CleanUpCommandStep) step).cleanUp(results);
                }
            }
        }
        return results.build();
    }

    /**
     * The results builder the pipeline hands its steps, for calling a step's code behind its licence check directly.
     */
    public static CommandResultsBuilder resultsBuilder(CommandScope scope, OutputStream out) {
        return new CommandResultsBuilder(scope, out);
    }
}
