package liquibase.exception;

import java.util.logging.Level;

/**
 * Checked-exception base for operator or configuration errors — failures whose root cause
 * sits in the operator's input, configuration, or domain state.
 *
 * <p>Always classified as {@link FailureClassification#BUSINESS}; its sibling
 * {@link LiquibaseSystemException} is classified as {@link FailureClassification#SYSTEM}.</p>
 */
public abstract class LiquibaseBusinessException extends EnrichableLiquibaseException implements ClassifiedFailure {

    /**
     * Fixed for the whole subtree; ProExceptionMdcEnrichmentService checks the type directly
     * rather than calling this method.
     */
    @Override
    public FailureClassification getFailureClassification() {
        return FailureClassification.BUSINESS;
    }

    private static final long serialVersionUID = 1L;

    /**
     * The constructors are protected because the class is abstract and is only built through
     * concrete subclasses.
     */
    protected LiquibaseBusinessException() {
        super();
    }

    protected LiquibaseBusinessException(String message) {
        super(message);
    }

    /**
     * Forwards an explicit log level for LiquibaseException to use when logging.
     */
    protected LiquibaseBusinessException(String message, Level logLevel) {
        super(message, logLevel);
    }

    protected LiquibaseBusinessException(String message, Throwable cause) {
        super(message, cause);
    }

    protected LiquibaseBusinessException(Throwable cause) {
        super(cause);
    }
}
