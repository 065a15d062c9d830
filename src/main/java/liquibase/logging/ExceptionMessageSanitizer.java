package liquibase.logging;

/**
 * SPI that rewrites an exception message before it is logged, for example to mask hosts, URLs or
 * secrets.
 *
 * <p>Implementations are discovered through
 * {@code Scope.getServiceLocator().findInstances(ExceptionMessageSanitizer.class)} and run in turn by
 * {@link ExceptionMessageSanitizerChain}.</p>
 *
 * <p>Contract:</p>
 * <ul>
 *   <li>Return the rewritten message; a {@code null} result leaves the message unchanged.</li>
 *   <li>A sanitizer that throws a {@code RuntimeException} or {@code LinkageError} is skipped for that
 *   call and the remaining sanitizers still run.</li>
 * </ul>
 */
@FunctionalInterface
public interface ExceptionMessageSanitizer {

    /**
     * Receives the message as left by the earlier sanitizers in the chain, not the original.
     */
    String sanitizeMessage(String message);
}
