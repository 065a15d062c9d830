package liquibase.license.pro.tracking;

import java.util.LinkedHashMap;
import java.util.Map;

import liquibase.license.LicenseTrack;
import liquibase.license.TargetIdGenerator;

/**
 * Non-reversible digest of a database target's identity, computed from the canonical
 * identity built by {@link TargetIdGenerator}, so the raw connection string or database
 * name is not sent. Fixed-length and constant per target.
 */
public final class TargetIdentityHash {

	/**
	 * Domain prefix keeps target digests apart from the other SHA-256 digests in this package.
	 */
	private static final String DOMAIN = "liquibase-target-v1:";

	private TargetIdentityHash() {
	}

	public static String of(LicenseTrack track) {
		// The host's LicenseTrack carries no database name or additional attributes.
		String identity = TargetIdGenerator.canonicalIdentity(
				track.getJdbcUrl(),
				null,
				track.getCatalog(),
				track.getSchema(),
				null);
		// Full-length hex with no truncation, unlike the shorter license handles and URL masks.
		return Sha256.hex(DOMAIN + identity);
	}

	private static LinkedHashMap<String, String> toLinkedHashMap(Map<String, String> attributes) {
		return attributes == null ? null : new LinkedHashMap<>(attributes);
	}

}
