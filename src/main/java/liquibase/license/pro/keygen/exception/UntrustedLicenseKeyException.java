/*
 * Business exception that can carry the fingerprints that were tried; the fluent setter returns
 * the same instance for chaining.
 */
package liquibase.license.pro.keygen.exception;

import java.util.Collections;
import java.util.List;

import liquibase.exception.LiquibaseBusinessException;

public class UntrustedLicenseKeyException extends LiquibaseBusinessException {
	private static final long serialVersionUID = 1L;

	private List<String> triedFingerprints = Collections.emptyList();

	public UntrustedLicenseKeyException withTriedFingerprints(List<String> triedFingerprints) {
		// Keeps an unmodifiable copy, so later changes to the caller's list don't show here;
		// List.copyOf rejects null elements.
		this.triedFingerprints = triedFingerprints == null ? Collections.emptyList() : List.copyOf(triedFingerprints);
		return this;
	}

	public List<String> getTriedFingerprints() {
		return triedFingerprints;
	}
}
