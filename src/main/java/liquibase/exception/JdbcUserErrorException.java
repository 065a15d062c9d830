package liquibase.exception;

import java.util.logging.Level;

/**
 * Signals a JDBC failure caused by the operator's input or environment configuration —
 * SQL syntax error, missing table/column, type mismatch, unique-key violation,
 * permission-on-object failure, etc.
 *
 * <p>Classified as {@link FailureClassification#BUSINESS}, as opposed to
 * {@code liquibase.exception.JdbcInfrastructureException}.</p>
 */
public class JdbcUserErrorException extends LiquibaseBusinessException {

    /**
     * The constructors mirror LiquibaseBusinessException and differ from the infrastructure
     * variant only in classification.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Leaves the message null until it is enriched.
     */
    public JdbcUserErrorException() {
    }

    public JdbcUserErrorException(String message) {
        super(message);
    }

    /**
     * The log level is passed up unchanged to LiquibaseException.
     */
    public JdbcUserErrorException(String message, Level logLevel) {
        super(message, logLevel);
    }

    public JdbcUserErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    public JdbcUserErrorException(Throwable cause) {
        super(cause);
    }
}
