/*
 * Declares a LiquibaseSystemException subtype that adds only a serialization id.
 */
package liquibase.license.pro.keygen.exception;

import liquibase.exception.LiquibaseSystemException;

public class LicenseEndpointException extends LiquibaseSystemException {
	private static final long serialVersionUID = 1L;
}
