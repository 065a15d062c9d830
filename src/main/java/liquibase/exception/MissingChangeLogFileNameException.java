/*
 * Unchecked exception classified BUSINESS; it has no message constructor, so
 * LiquibaseErrors.enrich sets the localized message.
 */
package liquibase.exception;

public class MissingChangeLogFileNameException extends LiquibaseUncheckedBusinessException {
    private static final long serialVersionUID = 1L;
}
