package liquibase.license.pro.keygen;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

import liquibase.Scope;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.LiquibaseException;
import liquibase.license.pro.keygen.exception.LicenseAccessResponseException;
import liquibase.license.pro.keygen.exception.LicenseEndpointException;
import liquibase.license.pro.keygen.exception.StaleLicenseDataException;
import liquibase.license.pro.keygen.exception.UntrustedLicenseKeyException;

/**
 * Obtains a {@link RuntimeLicense} from a license endpoint, and falls back to the cached copy from the last good run
 * when the endpoint does not supply one — but only while that copy is still within
 * {@link RuntimeLicense.Freshness#staleAfter()}.
 */
public final class EndpointLicenseSource {

    private final LicenseAccessClient client;
    private final LicenseAccessCache cache;
    private final Clock clock;
    private final List<String> trustedKeys;

    public EndpointLicenseSource(LicenseAccessClient client, LicenseAccessCache cache, Clock clock,
                                 List<String> trustedKeys) {
        this.client = client;
        this.cache = cache;
        this.clock = clock;
        this.trustedKeys = trustedKeys;
    }

    /**
     * Synchronously obtains a license from {@code endpointUrl}.
     * <p>
     * If the fetch fails, or the answer cannot be read or is signed by an untrusted key, the cached licence is used
     * instead; when nothing usable is cached, the endpoint's own failure is reported.
     *
     * @param endpointUrl the URL of the license endpoint
     */
    public RuntimeLicense obtain(String endpointUrl) throws LicenseEndpointException, StaleLicenseDataException,
                                                            LicenseAccessResponseException,
                                                            UntrustedLicenseKeyException {
        // One instant for the whole call, so the freshness checks and the status resolution agree
        // on what "now" is.
        Instant now = clock.instant();
        // Computed once, so every message raised here shows the name rather than the address.
        String named = EndpointUrl.describe(endpointUrl);
        String body;
        try {
            body = client.fetch(endpointUrl);
        } catch (LicenseEndpointException e) {
            // Only endpoint failures fall back to the cache; other runtime failures propagate.
            return fromCache(endpointUrl, named, now, e);
        }

        RuntimeLicense license;
        try {
            // Fetched data stamped in the future is re-anchored rather than refused, unlike cached
            // data.
            license = reanchoredIfStampedInTheFuture(
                    LicenseAccessResponseAdapter.adapt(body, named, clock, trustedKeys), named, now);
        } catch (LicenseAccessResponseException | UntrustedLicenseKeyException e) {
            return fromCache(endpointUrl, named, now, e);
        }

        // The cache is written only after the body is read and verified, so a bad answer never
        // replaces a good cached copy.
        cache.write(body, endpointUrl);
        return withResolvedStatus(license, now);
    }

    /**
     * The network path did not yield a licence, so the cached one is the only one available. It is honoured only while
     * it is present, not stamped past this host's clock, and not yet past its window.
     */
    private RuntimeLicense fromCache(String endpointUrl, String named, Instant now, LiquibaseException unanswered)
            throws LicenseEndpointException, StaleLicenseDataException, LicenseAccessResponseException,
                   UntrustedLicenseKeyException {
        String cached = cache.read(endpointUrl);
        if (cached == null) {
            // If the endpoint answered with an unreadable or untrusted licence, that failure wins
            // over a generic outage.
            rethrowWhatTheEndpointAnswered(unanswered);
            throw noLicenseAvailable(endpointUrl, named, unanswered);
        }
        RuntimeLicense license;
        try {
            license = LicenseAccessResponseAdapter.adapt(cached, named, clock, trustedKeys);
        } catch (LicenseAccessResponseException e) {
            // A cached licence this build does not support is reported as such.
            if (LicenseAccessResponseAdapter.isUnsupportedByItsLicenses(e)) {
                // Surfaces that this build does not support the cached licence, instead of a
                // misleading network error.
                throw e;
            }
            // An otherwise unreadable cache is only logged; the endpoint's failure is what gets reported.
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "The cached license at " + cache.location()
                            + " could not be read, so what the endpoint did is what stopped the run", e);
            rethrowWhatTheEndpointAnswered(unanswered);
            throw noLicenseAvailable(endpointUrl, named, unanswered);
        }
        // Checked before staleness, because a future stamp would make any window check
        // meaningless.
        refuseIfStampedInTheFuture(license, now);
        RuntimeLicense resolved = withResolvedStatus(license, now);

        // A cached licence past its freshness window is refused unless it has already expired.
        RuntimeLicense.Freshness freshness = resolved.freshness();
        // An expired licence skips the staleness refusal so the run reports its expiry rather than
        // staleness.
        if (resolved.status() != LicenseStatus.EXPIRED
                && freshness != null && freshness.isPastItsWindow(now)) {
            throw LiquibaseErrors.enrich(new StaleLicenseDataException(),
                    "LB-LIC-0011", named, freshness.staleAfter(),
                    freshness.obtainedAt(), statedTermEnd(resolved));
        }

        LicenseConsole.warn("Using the cached license from "
                + (freshness == null ? "an earlier run" : freshness.obtainedAt()) + " because " + named
                + " did not supply a license (" + unanswered.getMessage() + ").");
        // Marks the result so callers can tell it came from the cache.
        return resolved.toBuilder().servedFromCache(true).build();
    }

    /**
     * Rethrows the failure if the endpoint answered with a licence that could not be read or was signed by an
     * untrusted key; any other failure is left to the caller.
     */
    private static void rethrowWhatTheEndpointAnswered(LiquibaseException unanswered)
            throws LicenseAccessResponseException, UntrustedLicenseKeyException {
        if (unanswered instanceof LicenseAccessResponseException unreadable) throw unreadable;
        if (unanswered instanceof UntrustedLicenseKeyException untrusted) throw untrusted;
    }

    /**
     * Nothing could be obtained and nothing cached is usable. An endpoint failure that already carries an error code is
     * returned as it is; anything else is wrapped with the address hidden.
     */
    private static LicenseEndpointException noLicenseAvailable(String endpointUrl, String named,
                                                               LiquibaseException outage) {
        // An endpoint failure with a code is already fit to report; wrapping it again would hide
        // that code.
        if (outage instanceof LicenseEndpointException endpointFailure
                && endpointFailure.getErrorCode() != null) {
            return endpointFailure;
        }
        // The cause's message is scrubbed, because client messages may echo the full URL.
        return LiquibaseErrors.enrich(new LicenseEndpointException(), "LB-LIC-0010",
                outage, new Object[]{named, scrubbed(outage, endpointUrl)});
    }

    /**
     * A cached licence stamped past this host's clock is refused.
     */
    private static void refuseIfStampedInTheFuture(RuntimeLicense license, Instant now) throws StaleLicenseDataException {
        RuntimeLicense.Freshness freshness = license.freshness();
        // Without freshness data there is no stamp to compare, so nothing is refused.
        if (freshness == null || !freshness.isFromTheFuture(now)) {
            return;
        }
        // Both instants are named, so the distance between the clocks is visible.
        throw LiquibaseErrors.enrich(new StaleLicenseDataException(), "LB-LIC-0017",
                freshness.obtainedAt(), now);
    }

    /**
     * Freshly fetched data stamped past this host's clock is treated as issued now: its stated window is kept in
     * length and shifted to start at {@code now}, and a warning names both instants.
     */
    private static RuntimeLicense reanchoredIfStampedInTheFuture(RuntimeLicense license, String named, Instant now) {
        RuntimeLicense.Freshness freshness = license.freshness();
        if (freshness == null || !freshness.isFromTheFuture(now)) {
            return license;
        }
        // A missing staleAfter gives a zero window, so the re-anchored data is stale at once.
        Duration stated = freshness.staleAfter() == null
                ? Duration.ZERO : Duration.between(freshness.obtainedAt(), freshness.staleAfter());
        // A backwards window gets no lifetime at all.
        Duration lifetime = stated.isNegative() ? Duration.ZERO : stated;
        Scope.getCurrentScope().getLog(EndpointLicenseSource.class).warning("The license data from " + named
                + " states that it was issued at " + freshness.obtainedAt() + ", which is "
                + Duration.between(now, freshness.obtainedAt()) + " ahead of this host. Check the clock on both; "
                + "until they agree, this run treats the data as issued now.");
        // For example, data stamped at 12:10 with staleAfter 13:10, fetched at 12:00, becomes a
        // window from 12:00 to 13:00.
        return license.toBuilder().freshness(new RuntimeLicense.Freshness(now, now.plus(lifetime))).build();
    }

    /**
     * The cause's message with the endpoint address hidden, or the cause's class name when there is no message.
     */
    private static String scrubbed(Throwable cause, String endpointUrl) {
        String message = cause.getMessage();
        return message == null || message.isBlank()
                ? cause.getClass().getSimpleName() : EndpointUrl.hide(message, endpointUrl);
    }

    /**
     * Re-resolves the licence's status against today's date, so a since-expired licence reports as such.
     */
    private static RuntimeLicense withResolvedStatus(RuntimeLicense license, Instant now) {
        // Dates are taken in UTC, matching how DevVerifyKey derives a consolidated licence's
        // start.
        LocalDate today = LocalDate.ofInstant(now, ZoneOffset.UTC);
        LicenseStatus resolved = LicenseStatusResolver.resolve(
                license.status(), license.kind(), license.term(), today);
        // Returns the same object when nothing changed, to avoid rebuilding it.
        return resolved == license.status()
                ? license : license.toBuilder().status(resolved).build();
    }

    /**
     * The licence's stated end date, or a note that it states none.
     */
    private static Object statedTermEnd(RuntimeLicense license) {
        LocalDate expiresAt = license.term() == null ? null : license.term().expiresAt();
        return expiresAt == null ? "no stated end date" : expiresAt;
    }

}
