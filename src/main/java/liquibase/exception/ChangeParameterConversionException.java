/*
 * Unchecked business failure with no constructor arguments; its errorCode, message and suggestion
 * are written by LiquibaseErrors.enrich.
 */
package liquibase.exception;

public class ChangeParameterConversionException extends LiquibaseUncheckedBusinessException {
    private static final long serialVersionUID = 1L;
}
