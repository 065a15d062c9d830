package liquibase.exception;

import java.util.logging.Level;

/**
 * Signals a JDBC infrastructure failure unrelated to the SQL payload:
 * network drop, connection-pool exhaustion, lock-acquisition timeout, etc.
 *
 * <p>Classified as {@link FailureClassification#SYSTEM}, as opposed to
 * {@code liquibase.exception.JdbcUserErrorException}.</p>
 */
public class JdbcInfrastructureException extends LiquibaseSystemException {

    /**
     * The constructors mirror LiquibaseSystemException, so callers get the same choice of message,
     * log level and cause.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Leaves the message null until LiquibaseErrors sets a localized one.
     */
    public JdbcInfrastructureException() {
    }

    public JdbcInfrastructureException(String message) {
        super(message);
    }

    /**
     * The log level is passed up unchanged for the base exception to use when logging.
     */
    public JdbcInfrastructureException(String message, Level logLevel) {
        super(message, logLevel);
    }

    public JdbcInfrastructureException(String message, Throwable cause) {
        super(message, cause);
    }

    public JdbcInfrastructureException(Throwable cause) {
        super(cause);
    }
}
