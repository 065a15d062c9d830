package liquibase.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;

import liquibase.Scope;
import liquibase.SingletonObject;

/**
 * Runs every registered {@link ExceptionMessageSanitizer} in sequence so a message passes through
 * all configured redaction rules. A sanitizer failure is contained and logged without blocking the
 * remaining sanitizers. Re-entrant calls under a sanitizer are passed through untouched so a masker
 * cannot recurse. The sanitizers are looked up once and then kept.
 */
public final class ExceptionMessageSanitizerChain implements SingletonObject {

    /**
     * Per-thread flag, so only a call nested on the same thread is passed through; other threads
     * sanitize as normal.
     */
    private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> false);

    private volatile List<ExceptionMessageSanitizer> sanitizers;

    private ExceptionMessageSanitizerChain() {
    }

    /** Sanitize a message string through the current scope's chain; {@code null} stays {@code null}. */
    public static String sanitize(final String message) {
        return message == null ? null : forCurrentScope().apply(message);
    }

    /** The chain instance for the current {@link Scope}. */
    public static ExceptionMessageSanitizerChain forCurrentScope() {
        return Scope.getCurrentScope().getSingleton(ExceptionMessageSanitizerChain.class);
    }

    /** Apply every registered {@link ExceptionMessageSanitizer}; {@code null} stays {@code null}. */
    public String mask(final String value) {
        return value == null ? null : apply(value);
    }

    /** Sanitize the string form of {@code value}; {@code null} stays {@code null}. */
    public static String sanitize(final Object value) {
        return value == null ? null : sanitize(String.valueOf(value));
    }

    String apply(final String message) {
        // A nested call, such as a sanitizer logging, returns the message as is instead of
        // recursing.
        if (ACTIVE.get()) {
            return message;
        }
        ACTIVE.set(true);
        try {
            return applySanitizers(message);
        } finally {
            // remove rather than set(false) leaves no value behind on pooled threads.
            ACTIVE.remove();
        }
    }

    private String applySanitizers(final String message) {
        String current = message;
        for (ExceptionMessageSanitizer sanitizer : registeredSanitizers()) {
            try {
                String sanitized = sanitizer.sanitizeMessage(current);
                if (sanitized != null) {
                    current = sanitized;
                }
            } catch (RuntimeException | LinkageError e) { // NOPMD - one bad sanitizer must not block the rest
                Scope.getCurrentScope().getLog(ExceptionMessageSanitizerChain.class)
                        .fine("ExceptionMessageSanitizer " + sanitizer.getClass().getName()
                                + " failed: " + e.getClass().getName());
            }
        }
        return current;
    }

    /**
     * Render {@code throwable}'s full stack trace and pass it through the chain, so tokens in nested
     * exceptions are masked as well.
     */
    public static String sanitizedStackTrace(final Throwable throwable) {
        StringWriter stackWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackWriter));
        return sanitize(stackWriter.toString());
    }

    private List<ExceptionMessageSanitizer> registeredSanitizers() {
        List<ExceptionMessageSanitizer> cached = sanitizers;
        // Reads the volatile field once; only the first callers take the lock.
        return cached != null ? cached : lookUpSanitizers();
    }

    private synchronized List<ExceptionMessageSanitizer> lookUpSanitizers() {
        if (sanitizers != null) {
            return sanitizers;
        }
        try {
            sanitizers = Scope.getCurrentScope().getServiceLocator().findInstances(ExceptionMessageSanitizer.class);
            return sanitizers;
        } catch (RuntimeException | LinkageError e) { // NOPMD - a lookup fault degrades to no masking
            Scope.getCurrentScope().getLog(ExceptionMessageSanitizerChain.class)
                    .fine("ExceptionMessageSanitizer lookup failed", e);
            // With no sanitizers the message passes through unmasked.
            return Collections.emptyList();
        }
    }
}
