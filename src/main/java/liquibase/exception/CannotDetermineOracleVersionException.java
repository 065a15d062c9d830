/*
 * Unchecked exception classified BUSINESS, built empty and given errorCode, message and suggestion
 * by LiquibaseErrors.enrich.
 */
package liquibase.exception;

public class CannotDetermineOracleVersionException extends LiquibaseUncheckedBusinessException {
    private static final long serialVersionUID = 1L;
}
