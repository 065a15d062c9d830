package liquibase.license.pro.tracking;

import java.util.Locale;

import liquibase.util.NetUtil;

/**
 * Non-reversible digest of the local node's operating-system hostname, carried in usage
 * tracking events instead of the raw hostname.
 */
public final class NodeIdentity {

	private static final String DOMAIN = "liquibase-node-v1:";

	private NodeIdentity() {
	}

	public static String hashedHostname(String hostname) {
		// The hostname must not be null; it is stripped and lower-cased in the root locale, so
		// case and padding differences map to one digest.
		return Sha256.hex(DOMAIN + hostname.strip().toLowerCase(Locale.ROOT));
	}

	public static String localHashedHostname() {
		return hashedHostname(NetUtil.getLocalHostName());
	}

}
