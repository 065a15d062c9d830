package liquibase.license.pro.tracking;

/**
 * The license reference sent in usage tracking events: an opaque, non-reversible digest
 * of the account-and-license identity (recognizable by the literal prefix
 * {@code lic_ref_}); it is constant for a given license and carries no recency
 * information.
 */
public final class LicenseRefs {

	/**
	 * Package-visible so other code here can recognise a reference by its prefix.
	 */
	static final String PREFIX = "lic_ref_";

	private static final String DOMAIN = "liquibase-license-ref-v1:";

	private LicenseRefs() {
	}

	public static String of(String customerId, String keygenLicenseId) {
		// Both parts are required; a null or blank one yields no reference at all rather than a
		// partial digest.
		if ((customerId == null) || customerId.isBlank() || (keygenLicenseId == null) || keygenLicenseId.isBlank()) {
			return null;
		}
		// The ":" separator keeps the two identifiers apart inside the hashed text.
		return PREFIX + Sha256.hex(DOMAIN + customerId + ":" + keygenLicenseId).substring(0, 16);
	}

}
