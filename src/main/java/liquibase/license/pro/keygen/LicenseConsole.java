package liquibase.license.pro.keygen;

import liquibase.Scope;

/**
 * The console warning surface for the license feature. Messages are cleared of control characters through
 * {@link ProducerText} before they are sent.
 */
final class LicenseConsole {

    // The prefix every warning is sent with.
    static final String WARNING = "WARNING: ";

    /** Whether the current invocation runs from the command line. */
    static private volatile boolean commandLine;

    private LicenseConsole() {
    }

    /**
     * Sets the command-line flag and returns its previous value.
     */
    static boolean swapCommandLine(boolean running) {
        // This lets a caller restore the earlier state after a scoped change. The read and the
        // write are not one atomic step.
        boolean was = commandLine;
        commandLine = running;
        return was;
    }

    static void warn(String message) {
        // The prefix is cleaned together with the message, so the text that is sent is always the
        // cleaned whole.
        Scope.getCurrentScope().getUI().sendMessage(ProducerText.safe(WARNING + message));
    }

    static boolean isCommandLine() {
        return commandLine;
    }

    static void markCommandLine() {
        commandLine = true;
    }
}
