/*
 * Unchecked business exception, constructible only bare; its errorCode, suggestion and message
 * come from LiquibaseErrors.enrich.
 */
package liquibase.exception;

public class UndeterminedResourcePathException extends LiquibaseUncheckedBusinessException {
    private static final long serialVersionUID = 1L;
}
