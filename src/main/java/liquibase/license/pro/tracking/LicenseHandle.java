package liquibase.license.pro.tracking;

/**
 * The non-reversible license-key handle sent in usage tracking events. A constant
 * mapping of the license key: no date blinding, no workstation secret, and no stronger
 * guarantee than the key's secrecy itself. Recognizable as a handle by the literal prefix
 * {@code lic_key_}.
 */
public final class LicenseHandle {

	/**
	 * Package-visible so other code here can recognise a handle by its prefix.
	 */
	static final String PREFIX = "lic_key_";

	private static final String DOMAIN = "liquibase-license-key-handle-v1:";

	private LicenseHandle() {
	}

	public static String of(String licenseKey) {
		if ((licenseKey == null) || licenseKey.isBlank()) {
			return null;
		}
		// Stripped before hashing, so surrounding whitespace does not change the handle; only 16
		// hex characters are kept.
		return PREFIX + Sha256.hex(DOMAIN + licenseKey.strip()).substring(0, 16);
	}

}
