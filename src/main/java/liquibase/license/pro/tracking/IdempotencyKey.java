package liquibase.license.pro.tracking;

/**
 * Client-side idempotency key composition for a usage tracking event. Deterministic for a
 * given event, so the same inputs always yield the same key. Composed from the license
 * identity, tracking identity, hashed hostname, command, target and the event instant.
 */
public final class IdempotencyKey {

	/**
	 * The v2 domain keeps these keys distinct from digests under other domains.
	 */
	private static final String DOMAIN = "liquibase-usage-event-v2:";

	private IdempotencyKey() {
	}

	public static String of(String licenseIdentity, String trackingId, String hashedHostname, String command,
			String targetId, String eventInstant) {
		// Newline-joined with null mapped to empty, so null and "" give the same key and the field
		// order is fixed.
		String canonical = String.join("\n", nz(licenseIdentity), nz(trackingId), nz(hashedHostname),
				nz(command), nz(targetId), nz(eventInstant));
		return Sha256.hex(DOMAIN + canonical);
	}

	private static String nz(String value) {
		return value == null ? "" : value;
	}

}
