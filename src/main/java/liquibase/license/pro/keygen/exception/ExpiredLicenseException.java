/*
 * Declares a LiquibaseBusinessException subtype that adds only a serialization id.
 */
package liquibase.license.pro.keygen.exception;

import liquibase.exception.LiquibaseBusinessException;

public class ExpiredLicenseException extends LiquibaseBusinessException {
	private static final long serialVersionUID = 1L;
}
