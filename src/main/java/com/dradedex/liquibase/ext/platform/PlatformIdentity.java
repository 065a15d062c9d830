package com.dradedex.liquibase.ext.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Looks up who the current auth token belongs to (the {@code /whoami} endpoint) and remembers
 * whether it is a personal access token that is expired or revoked, so callers can refuse with
 * the access-token message.
 *
 * <p>An empty body, a non-200 reply without an inactive-token refusal, or transport trouble all
 * leave the token treated as usable.
 */
public final class PlatformIdentity {

    private static final Duration TIMEOUT = Duration.ofSeconds(5);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Only announcementOnce reads this flag; the recheck path goes by ASKED_TOKEN_HASH and asks
     * again whatever the flag holds.
     */
    private static final AtomicBoolean ASKED = new AtomicBoolean(false);
    /** null = token still usable; otherwise the refusal for an inactive token. */
    private static volatile AccessTokenMessages.Refusal INACTIVE_TOKEN_REFUSAL;
    /** The token's known expiry instant plus how to describe it once it has passed. */
    private static volatile KnownExpiry KNOWN_EXPIRY;
    /** Hash of the token whose answer the fields above hold; null until one has been asked. */
    private static volatile String ASKED_TOKEN_HASH;

    private PlatformIdentity() {
    }

    /** A token's expiry as read from /whoami, enough to rebuild the refusal message. */
    private static final class KnownExpiry {
        private final Instant at;
        private final String raw;
        private final String name;
        private final String prefix;

        private KnownExpiry(final Instant at, final String raw, final String name, final String prefix) {
            this.at = at;
            this.raw = raw;
            this.name = name;
            this.prefix = prefix;
        }
    }

    /**
     * Fetch identity at most once per JVM, cache whether the token is an inactive personal access
     * token, and return the lines to log. Later calls return empty, as does a blank API root or
     * token, or any fetch that finds nothing to say.
     */
    public static List<String> announcementOnce(final String apiRoot, final String authToken, final String warningPrefix,
            final Consumer<String> debug) {
        if (isBlank(apiRoot) || isBlank(authToken)) {
            return Collections.emptyList();
        }
        if (!ASKED.compareAndSet(false, true)) {
            return Collections.emptyList();
        }
        return fetchAnnouncement(apiRoot, authToken, warningPrefix, debug, ZoneId.systemDefault());
    }

    /** The refusal the last fetch found for the token (null until fetched, or for a usable token). */
    public static AccessTokenMessages.Refusal inactiveTokenRefusal() {
        return INACTIVE_TOKEN_REFUSAL;
    }

    /**
     * The verdict for the token in hand: a fresh fetch when the cached answer is for another token
     * or already a refusal, otherwise the cached answer, turned into an expiry refusal once the
     * known expiry has passed.
     */
    public static AccessTokenMessages.Refusal recheckInactiveToken(final String apiRoot, final String authToken,
            final Consumer<String> debug) {
        return recheckInactiveToken(apiRoot, authToken, debug, Instant.now(), ZoneId.systemDefault());
    }

    static AccessTokenMessages.Refusal recheckInactiveToken(final String apiRoot, final String authToken,
            final Consumer<String> debug, final Instant now, final ZoneId zone) {
        if (isBlank(apiRoot) || isBlank(authToken)) {
            return INACTIVE_TOKEN_REFUSAL;
        }
        // A null cached hash never equals a real digest, so the first recheck always fetches.
        if (!hash(authToken).equals(ASKED_TOKEN_HASH)) {
            // The cache holds another token's answer.
            fetchAnnouncement(apiRoot, authToken, "", debug, zone);
            return INACTIVE_TOKEN_REFUSAL;
        }
        // A usable token whose known expiry has since passed is refused without asking again.
        if (INACTIVE_TOKEN_REFUSAL == null) {
            final KnownExpiry known = KNOWN_EXPIRY;
            // The expiry instant itself counts as passed: now equal to at is refused.
            if (known != null && !now.isBefore(known.at)) {
                INACTIVE_TOKEN_REFUSAL =
                        AccessTokenMessages.expired(known.name, known.prefix, known.raw, zone);
            }
            return INACTIVE_TOKEN_REFUSAL;
        }
        // A token already refused is asked about again, so a token that has since become active is
        // cleared.
        fetchAnnouncement(apiRoot, authToken, "", debug, zone);
        return INACTIVE_TOKEN_REFUSAL;
    }

    /** Clear all process-wide state. Test-only. */
    public static void resetForTesting() {
        ASKED.set(false);
        INACTIVE_TOKEN_REFUSAL = null;
        KNOWN_EXPIRY = null;
        ASKED_TOKEN_HASH = null;
    }

    /** Test-only: as though identity had been fetched and found an inactive token. */
    public static void refusedForTesting(final AccessTokenMessages.Refusal refusal) {
        ASKED.set(true);
        INACTIVE_TOKEN_REFUSAL = refusal;
    }

    /** Test-only: mark that identity has been asked, without caching anything. */
    public static void markAskedForTesting() {
        ASKED.set(true);
    }

    static List<String> fetchAnnouncement(final String apiRoot, final String authToken,
            final String warningPrefix, final Consumer<String> debug, final ZoneId zone) {
        // Record the answer, not the asking: a failed fetch leaves the token unchecked.
        INACTIVE_TOKEN_REFUSAL = null;
        KNOWN_EXPIRY = null;
        // Only a SHA-256 hex of the token is held, enough to tell whether a later call brings the
        // same token.
        ASKED_TOKEN_HASH = hash(authToken);
        final String url = PlatformApiRoot.resolve(apiRoot, "/whoami");
        try {
            final HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .GET()
                    .timeout(TIMEOUT)
                    .header("Authorization", "Bearer " + authToken)
                    .header("Accept", "application/json")
                    .build();
            // Redirects are never followed, so the bearer header goes only to the resolved /whoami
            // URL; a 3xx reply counts as non-200.
            final HttpResponse<String> response = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_1_1)
                    .followRedirects(HttpClient.Redirect.NEVER)
                    .connectTimeout(TIMEOUT)
                    .build()
                    .send(request, HttpResponse.BodyHandlers.ofString());
            // Only a refusal that isInactiveToken is cached; other errors such as an outage leave
            // the token usable.
            if (response.statusCode() != 200) {
                debug.accept("Identity lookup at " + PlatformApiRoot.redactCredentials(url)
                        + " returned HTTP " + response.statusCode());
                final AccessTokenMessages.Refusal refusal =
                        AccessTokenMessages.refusal(response.statusCode(), response.body(), zone);
                if (refusal != null && refusal.isInactiveToken()) {
                    INACTIVE_TOKEN_REFUSAL = refusal;
                }
                return Collections.emptyList();
            }
            // The expiry is read from the same 200 body before the announcement lines, and both
            // parses run on their own, so a bad expires_at still lets lines be announced.
            KNOWN_EXPIRY = expiryOf(response.body(), debug);
            return announcement(response.body(), warningPrefix, zone, debug);
        } catch (final IllegalArgumentException e) {
            debug.accept("Identity lookup skipped: the API root or the auth token cannot be sent as a request");
            return Collections.emptyList();
        } catch (final InterruptedException e) {
            // The interrupt flag is restored so the caller's thread still sees it.
            Thread.currentThread().interrupt();
            debug.accept("Identity lookup interrupted");
            return Collections.emptyList();
        } catch (final Exception e) {
            // The URL is redacted because the API root may carry credentials.
            debug.accept("Identity lookup at " + PlatformApiRoot.redactCredentials(url) + " failed: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * The announcement lines for a /whoami response. Only a personal access token's response is
     * announced; an unrecognized shape yields nothing.
     */
    static List<String> announcement(final String responseBody, final String warningPrefix, final ZoneId zone,
            final Consumer<String> debug) {
        final JsonNode root;
        try {
            // A blank body becomes a missing node, whose path lookups give null, so it ends in the
            // empty list, not a parse error.
            root = isBlank(responseBody) ? MAPPER.missingNode() : MAPPER.readTree(responseBody);
        } catch (final Exception e) {
            debug.accept("Identity lookup returned an unreadable body: " + e.getMessage());
            return Collections.emptyList();
        }
        if (root == null || !"personal_access_token".equals(root.path("credential_type").asText(null))) {
            return Collections.emptyList();
        }
        final String ownerEmail = root.path("owner").path("email").asText(null);
        if (isBlank(ownerEmail)) {
            return Collections.emptyList();
        }
        final JsonNode token = root.path("token");
        final String name = token.path("name").asText(null);
        final String prefix = token.path("prefix").asText(null);
        final List<String> lines = new ArrayList<>();
        lines.add(AccessTokenMessages.authenticatedAs(ownerEmail, prefix));
        // The warning needs both the flag and a numeric days_remaining; with days_remaining
        // missing or a string, only the authenticated line is given.
        if (token.path("expiring_soon").asBoolean(false) && token.path("days_remaining").isNumber()) {
            final String[] warning = AccessTokenMessages.expiringSoon(name, prefix,
                    token.path("expires_at").asText(null), token.path("days_remaining").asInt(), zone);
            // expiringSoon's first element gets the caller's prefix and the second goes out as is;
            // refetches pass "" as the prefix.
            lines.add(warningPrefix + warning[0]);
            lines.add(warning[1]);
        }
        return lines;
    }

    /** The token's known expiry from a /whoami response, for rebuilding its refusal once passed. */
    private static KnownExpiry expiryOf(final String responseBody, final Consumer<String> debug) {
        try {
            final JsonNode root = isBlank(responseBody) ? MAPPER.missingNode() : MAPPER.readTree(responseBody);
            if (root == null || !"personal_access_token".equals(root.path("credential_type").asText(null))) {
                return null;
            }
            final JsonNode token = root.path("token");
            final String raw = token.path("expires_at").asText(null);
            if (isBlank(raw)) {
                return null;
            }
            // Instant.parse takes ISO-8601 UTC text such as 2030-01-01T00:00:00Z; an offset or
            // date-only value throws and gives no known expiry.
            return new KnownExpiry(Instant.parse(raw), raw,
                    token.path("name").asText(null), token.path("prefix").asText(null));
        } catch (final Exception e) {
            // Not knowing the expiry only costs the local detection, never the run.
            debug.accept("Identity lookup gave no usable token expiry: " + e.getMessage());
            return null;
        }
    }

    /**
     * String.valueOf turns a null token into the text "null", so hashing never throws on null.
     */
    private static String hash(final String token) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(token).getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder(digest.length * 2);
            for (final byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    private static boolean isBlank(final String text) {
        return text == null || text.trim().isEmpty();
    }
}
