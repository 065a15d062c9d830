/*
 * Unchecked business-classified exception with only a default constructor; LiquibaseErrors.enrich
 * fills in its code, message and cause.
 */
package liquibase.exception;

public class InvalidRunOrderException extends LiquibaseUncheckedBusinessException {
    private static final long serialVersionUID = 1L;
}
