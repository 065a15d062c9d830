package liquibase.exception;

/**
 * Unchecked-exception base for Liquibase failures with a stable {@code errorCode},
 * localized message and optional suggestion, set through {@link LiquibaseErrors}.
 *
 * <p>Always classified as {@link FailureClassification#BUSINESS}.</p>
 */
public abstract non-sealed class LiquibaseUncheckedBusinessException extends UnexpectedLiquibaseException
        implements Enrichable, ClassifiedFailure {

    private static final long serialVersionUID = 1L;

    private String errorCode;
    private String suggestion;
    private String localizedMessage;

    protected LiquibaseUncheckedBusinessException() {
        // The cast picks the String constructor so the base message is null until
        // setLocalizedMessage supplies one.
        super((String) null);
    }

    protected LiquibaseUncheckedBusinessException(Throwable cause) {
        super(cause);
    }

    @Override
    public FailureClassification getFailureClassification() {
        return FailureClassification.BUSINESS;
    }

    /** Stable error identifier. */
    @Override
    public String getErrorCode() {
        return errorCode;
    }

    /** Operator-facing remediation hint; may be {@code null}. */
    @Override
    public String getSuggestion() {
        return suggestion;
    }

    /** Returns the localized message when set, otherwise the superclass message. */
    @Override
    public String getMessage() {
        // Overriding getMessage means toString and the logs show the enriched text without
        // changing the superclass message.
        return (localizedMessage != null) ? localizedMessage : super.getMessage();
    }

    /**
     * Set the stable errorCode. Package-private: written by {@link LiquibaseErrors}.
     */
    void setErrorCode(String errorCode) {
        // Package-private so only code in this package, such as LiquibaseErrors, can change the
        // code after construction.
        this.errorCode = errorCode;
    }

    /** Set the remediation suggestion. */
    void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    /** Set the localized message (resolved + formatted template). */
    void setLocalizedMessage(String localizedMessage) {
        this.localizedMessage = localizedMessage;
    }
}
