/*
 * Unchecked exception with BUSINESS classification; LiquibaseErrors.enrich sets its errorCode and
 * localized message after construction.
 */
package liquibase.exception;

public class UnserializableChangeLogEntryException extends LiquibaseUncheckedBusinessException {
    private static final long serialVersionUID = 1L;
}
