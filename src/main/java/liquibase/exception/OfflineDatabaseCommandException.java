/*
 * Checked exception classified BUSINESS with only a default constructor; LiquibaseErrors.enrich
 * fills its errorCode and message.
 */
package liquibase.exception;

public class OfflineDatabaseCommandException extends LiquibaseBusinessException {
    private static final long serialVersionUID = 1L;
}
