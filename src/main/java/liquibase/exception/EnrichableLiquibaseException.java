package liquibase.exception;

import java.util.logging.Level;

/**
 * Holds the structured-error fields ({@code errorCode}, suggestion, localized message) for the
 * checked exception families {@link LiquibaseBusinessException} and {@link LiquibaseSystemException}.
 * The host's {@link LiquibaseException} has no such fields, so they live here and are written by
 * {@link LiquibaseErrors}.
 */
public abstract non-sealed class EnrichableLiquibaseException extends LiquibaseException implements Enrichable {

    private static final long serialVersionUID = 1L;

    private String errorCode;
    private String suggestion;
    private String localizedMessage;

    protected EnrichableLiquibaseException() {
        super();
    }

    protected EnrichableLiquibaseException(String message) {
        super(message);
    }

    protected EnrichableLiquibaseException(String message, Level logLevel) {
        super(message, logLevel);
    }

    protected EnrichableLiquibaseException(String message, Throwable cause) {
        super(message, cause);
    }

    protected EnrichableLiquibaseException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getSuggestion() {
        return suggestion;
    }

    /** Returns the localized message when set, otherwise the superclass message. */
    @Override
    public String getMessage() {
        return (localizedMessage != null) ? localizedMessage : super.getMessage();
    }

    void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    void setLocalizedMessage(String localizedMessage) {
        this.localizedMessage = localizedMessage;
    }
}
