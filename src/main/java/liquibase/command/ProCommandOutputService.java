package liquibase.command;

import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import liquibase.Scope;
import liquibase.integration.IntegrationDetails;

/**
 * Implementation of {@link CommandOutputService}. When no integration is set, or the running integration
 * is a known embedded integration, this service returns a warn-on-first-write fallback: writes are discarded,
 * but a single message is logged. Otherwise {@link System#out} is used.
 */
public class ProCommandOutputService implements CommandOutputService {

    /**
     * Integration names that get discarded output instead of System.out; matching is exact and
     * case-sensitive.
     */
    private static final Set<String> KNOWN_EMBEDDED_INTEGRATIONS = Set.of("spring", "maven");

    @Override
    public int getPriority() {
        // Above the usual default of 1, so this service is chosen over a standard one.
        return 10;
    }

    @Override
    public OutputStream getDefaultOutputStream() {
        IntegrationDetails details = Scope.getCurrentScope().get(Scope.Attr.integrationDetails, IntegrationDetails.class);
        String integrationName = details == null ? null : details.getName();
        // A missing integration name is treated like an embedded one, so output is discarded.
        if (integrationName == null || KNOWN_EMBEDDED_INTEGRATIONS.contains(integrationName)) {
            return new WarnOnFirstWriteNullOutputStream();
        }
        return System.out;
    }

    /**
     * Discards every byte and logs a single info message on the first write.
     */
    private static class WarnOnFirstWriteNullOutputStream extends OutputStream {
        private final AtomicBoolean warned = new AtomicBoolean(false);

        @Override
        public void write(int b) {
            warn();
        }

        @Override
        public void write(byte[] b, int off, int len) {
            warn();
        }

        private void warn() {
            // compareAndSet makes the message appear only once, even when several threads write at
            // the same time.
            if (warned.compareAndSet(false, true)) {
                Scope.getCurrentScope().getLog(ProCommandOutputService.class).info(
                        "Command output not explicitly configured; output will be discarded in this embedded context. " +
                                "Call CommandScope.setOutput() to direct output to the desired destination."
                );
            }
        }
    }
}
