package liquibase.license.pro.tracking;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reduces a raw JDBC URL to a non-reversible asset identifier: keeps the recognized scheme
 * and host form, masks host and resource identity, and masks parameter values while keeping
 * parameter keys. Credentials are stripped as well; a value whose host, path or parameters
 * still contain {@code @} is masked as a whole.
 */
public final class ConnectionIdentityMask {

	/**
	 * Prefixing each input keeps these digests distinct from other SHA-256 uses of the same text.
	 */
	private static final String DOMAIN = "liquibase-connection-part-v1:";
	private static final int HEX_LENGTH = 16;
	private static final String OPAQUE_PREFIX = "opaque:";

	private static final Pattern HOST_FORM = Pattern.compile(
			"^((?:jdbc:)?[a-z][a-z0-9+.-]*(?::[a-z0-9+.-]+)*)://(?:[^@/?;]*@)?([^/?;#\\s]+)(/[^?;#,\\s]*)?", Pattern
					.CASE_INSENSITIVE);
	private static final Pattern HOST_LIST_FORM = Pattern.compile("^[a-z0-9.-]+:\\d{1,5}(?:,[a-z0-9.-]+:\\d{1,5})*$",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern OFFLINE_FORM = Pattern.compile("^offline:[a-z0-9+.-]+", Pattern.CASE_INSENSITIVE);
	/**
	 * Splits off an optional trailing ":port"; the lazy host group lets the port group take the
	 * digits.
	 */
	private static final Pattern AUTHORITY = Pattern.compile("^(.*?)(:\\d{1,5})?$");
	/**
	 * Captures separator, key and value; a value ends at the next separator or '#'.
	 */
	private static final Pattern PARAMETER = Pattern.compile("([?;&])([A-Za-z0-9_.-]+)=([^?;&#]*)");

	private ConnectionIdentityMask() {
	}

	public static String identifier(String jdbcUrl) {
		String value = jdbcUrl == null ? null : jdbcUrl.strip();
		if ((value == null) || value.isEmpty()) {
			return null;
		}
		Matcher offline = OFFLINE_FORM.matcher(value);
		if (offline.lookingAt()) {
			// Only the offline scheme name is kept; anything after it is dropped unhashed.
			return offline.group();
		}
		if (HOST_LIST_FORM.matcher(value).matches()) {
			return maskHostList(value);
		}
		Matcher matcher = HOST_FORM.matcher(value);
		if (!matcher.lookingAt()) {
			return opaque(value);
		}
		String resource = matcher.group(3) == null ? "" : matcher.group(3);
		String suffix = value.substring(matcher.end());
		// An '@' left after userinfo removal may be a credential, so the whole value is hashed
		// instead.
		if ((matcher.group(2) + resource + suffix).contains("@")) {
			return opaque(value);
		}
		// A fragment and any suffix text not matching PARAMETER are dropped from the result.
		return matcher.group(1) + "://" + maskAuthority(matcher.group(2)) + maskPath(matcher.group(3))
				+ maskParameters(suffix);
	}

	public static String part(String value) {
		String normalized = value == null ? null : value.strip();
		return (normalized == null) || normalized.isEmpty() ? null : digest(normalized);
	}

	private static String maskAuthority(String authority) {
		Matcher matcher = AUTHORITY.matcher(authority);
		if (!matcher.matches()) {
			return digest(authority);
		}
		String port = matcher.group(2);
		// Lowercasing makes host case variants hash alike; the port stays in clear, e.g.
		// "db1:5432" becomes digest("db1") + ":5432".
		return digest(matcher.group(1).toLowerCase(Locale.ROOT)) + (port == null ? "" : port);
	}

	private static String maskPath(String path) {
		// No path yields "", and a bare "/" is kept as is.
		if ((path == null) || path.equals("/")) {
			return path == null ? "" : path;
		}
		return "/" + digest(path.substring(1));
	}

	private static String maskParameters(String suffix) {
		StringBuilder result = new StringBuilder();
		Matcher matcher = PARAMETER.matcher(suffix);
		while (matcher.find()) {
			String prefix = matcher.group(1);
			// The first parameter is led by "?" unless its separator was ';', so "&a=1" alone
			// becomes "?a=<digest>".
			result.append(result.isEmpty() && !";".equals(prefix) ? "?" : prefix).append(matcher.group(2)).append("=")
					.append(digest(matcher.group(3)));
		}
		return result.toString();
	}

	private static String maskHostList(String value) {
		StringBuilder result = new StringBuilder();
		for (String entry : value.split(",")) {
			// HOST_LIST_FORM guarantees each entry ends in ":digits", so the last colon splits
			// host from port.
			int colon = entry.lastIndexOf(':');
			result.append(result.isEmpty() ? "" : ",").append(digest(entry.substring(0, colon).toLowerCase(Locale.ROOT)))
					.append(entry.substring(colon));
		}
		return result.toString();
	}

	private static String opaque(String value) {
		return OPAQUE_PREFIX + digest(value);
	}

	private static String digest(String value) {
		return Sha256.hex(DOMAIN + value).substring(0, HEX_LENGTH);
	}

}
