/*
 * Unchecked exception classified BUSINESS; with only the default constructor,
 * LiquibaseErrors.enrich provides its code and text.
 */
package liquibase.exception;

public class SqlTokenizationException extends LiquibaseUncheckedBusinessException {
    private static final long serialVersionUID = 1L;
}
