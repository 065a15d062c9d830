package liquibase.exception;

import java.util.logging.Level;

/**
 * Checked-exception base for infrastructure or transient failures — network
 * blips, connection timeouts, lock-acquisition contention, transient JDBC errors,
 * remote-service availability issues.
 *
 * <p>Always classified as {@link FailureClassification#SYSTEM}; its sibling
 * {@link LiquibaseBusinessException} is classified as {@link FailureClassification#BUSINESS}.</p>
 */
public abstract class LiquibaseSystemException extends EnrichableLiquibaseException implements ClassifiedFailure {

    @Override
    public FailureClassification getFailureClassification() {
        return FailureClassification.SYSTEM;
    }


    private static final long serialVersionUID = 1L;

    protected LiquibaseSystemException() {
        super();
    }

    protected LiquibaseSystemException(String message) {
        super(message);
    }

    protected LiquibaseSystemException(String message, Level logLevel) {
        super(message, logLevel);
    }

    protected LiquibaseSystemException(String message, Throwable cause) {
        super(message, cause);
    }

    protected LiquibaseSystemException(Throwable cause) {
        super(cause);
    }
}
