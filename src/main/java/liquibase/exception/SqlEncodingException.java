/*
 * Unchecked business exception created empty, then given a stable errorCode and localized message
 * by LiquibaseErrors.
 */
package liquibase.exception;

public class SqlEncodingException extends LiquibaseUncheckedBusinessException {
    private static final long serialVersionUID = 1L;
}
