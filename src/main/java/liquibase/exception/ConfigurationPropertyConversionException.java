/*
 * Unchecked, BUSINESS-classified exception; being constructible only without arguments, it relies
 * on LiquibaseErrors.enrich for content.
 */
package liquibase.exception;

public class ConfigurationPropertyConversionException extends LiquibaseUncheckedBusinessException {
    private static final long serialVersionUID = 1L;
}
