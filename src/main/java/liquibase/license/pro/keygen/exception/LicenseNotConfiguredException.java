/*
 * Declares a LiquibaseBusinessException subtype that adds only a serialization version id.
 */
package liquibase.license.pro.keygen.exception;

import liquibase.exception.LiquibaseBusinessException;

public class LicenseNotConfiguredException extends LiquibaseBusinessException {
	private static final long serialVersionUID = 1L;
}
