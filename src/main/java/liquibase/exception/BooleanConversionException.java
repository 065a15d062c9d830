/*
 * Unchecked, business-classified exception; only the default constructor, so
 * LiquibaseErrors.enrich supplies its code and message.
 */
package liquibase.exception;

public class BooleanConversionException extends LiquibaseUncheckedBusinessException {
    private static final long serialVersionUID = 1L;
}
