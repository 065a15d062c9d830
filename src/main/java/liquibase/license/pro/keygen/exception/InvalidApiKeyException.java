/*
 * Declares a LiquibaseUncheckedBusinessException subtype that adds only a serialization id.
 */
package liquibase.license.pro.keygen.exception;

import liquibase.exception.LiquibaseUncheckedBusinessException;

public class InvalidApiKeyException extends LiquibaseUncheckedBusinessException {
	private static final long serialVersionUID = 1L;
}
