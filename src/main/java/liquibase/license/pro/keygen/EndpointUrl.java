package liquibase.license.pro.keygen;

import com.dradedex.liquibase.ext.config.KeygenLicenseConfiguration;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Renderings of a license endpoint URL that are fit to print.
 * <p>
 * A URL can carry credentials or identifiers in its userinfo, path or query, so the URL leaves this class in one of
 * two shapes: scheme, host and port, or — when no host can be shown — a pointer back to the setting.
 */
public final class EndpointUrl {

    private EndpointUrl() {
    }

    /**
     * The URL reduced to scheme, host and port, or a pointer to the {@link KeygenLicenseConfiguration#ENDPOINT_URL}
     * setting when no host can be shown.
     */
    public static String describe(String url) {
        return describe(url, KeygenLicenseConfiguration.ENDPOINT_URL.getKey());
    }

    /**
     * The URL reduced to scheme, host and port, or a pointer to {@code settingKey} when the URL is blank, cannot be
     * parsed or has no host.
     *
     * @param url         the URL to describe
     * @param settingKey  the setting the URL came from, named in the pointer when no part of the URL can be shown
     */
    public static String describe(String url, String settingKey) {
        if (url == null || url.isBlank()) {
            return settingPointer(settingKey);
        }
        try {
            URI uri = new URI(url);
            // URIs such as mailto: or a bare relative path have no host, so nothing from them is
            // shown.
            if (uri.getHost() == null) {
                return settingPointer(settingKey);
            }
            // Rebuilt from the parsed parts, so userinfo, path and query never appear.
            StringBuilder safe = new StringBuilder();
            if (uri.getScheme() != null) {
                safe.append(uri.getScheme()).append("://");
            }
            safe.append(uri.getHost());
            // -1 means no explicit port, so a default port is not printed.
            if (uri.getPort() != -1) {
                safe.append(':').append(uri.getPort());
            }
            return safe.toString();
        } catch (URISyntaxException e) {
            return settingPointer(settingKey);
        }
    }

    /**
     * An identity for the URL that does not show what is in it: the hex SHA-256 digest of the stripped address
     * ({@code null} counts as empty).
     */
    public static String identity(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((url == null ? "" : url.strip()).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a mandated digest of every Java platform.
            throw new IllegalStateException("This JVM has no SHA-256", e);
        }
    }

    /**
     * {@code text} with every occurrence of the raw {@code url} replaced by {@link #describe(String) its described form}.
     * <p>
     * The URL's tail (path and query) is replaced too, when it is longer than one character, so a message that names
     * only the request path does not leak it either.
     */
    public static String hide(String text, String url) {
        if (text == null || url == null || url.isBlank()) {
            return text;
        }
        String named = describe(url);
        // The full URL is replaced first; replacing the tail first would break the full URL's
        // match.
        String hidden = text.replace(url, named);
        String tail = tailOf(url);
        // A tail of just "/" or "?" is skipped, since replacing it would also replace every slash
        // or question mark in the text.
        return tail.length() > 1 ? hidden.replace(tail, named) : hidden;
    }

    /**
     * What of the address is not its origin: everything from the first {@code /} or {@code ?} after the scheme
     * separator, or an empty string when there is neither.
     */
    private static String tailOf(String url) {
        int authority = url.indexOf("://");
        // Searches from after "://", so the scheme's own slashes are not taken as the path.
        int from = authority < 0 ? 0 : authority + 3;
        int path = url.indexOf('/', from);
        int query = url.indexOf('?', from);
        // Picks whichever of '/' and '?' comes first, ignoring one that is absent (-1).
        int tail = path < 0 ? query : query < 0 ? path : Math.min(path, query);
        return tail < 0 ? "" : url.substring(tail);
    }

    private static String settingPointer(String settingKey) {
        return "(the value of " + settingKey + ")";
    }
}
