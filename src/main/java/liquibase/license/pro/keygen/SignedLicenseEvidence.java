package liquibase.license.pro.keygen;

import com.dradedex.liquibase.ext.config.KeygenLicenseConfiguration;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Clock;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import liquibase.exception.LiquibaseErrors;
import liquibase.license.pro.keygen.exception.LicenseAccessResponseException;
import liquibase.license.pro.keygen.exception.LicenseFileException;
import liquibase.license.pro.keygen.exception.LicenseVerifyKeyException;
import liquibase.license.pro.keygen.exception.UntrustedLicenseKeyException;

/**
 * The governing licences' verified evidence, and every adjudication over it. An identical license
 * held twice counts once; distinct licenses are granted and summed. Everything is verified, mapped,
 * deduplicated and refusal-checked exactly once, at {@link #from}.
 */
public final class SignedLicenseEvidence {

    private final List<RuntimeLicense> granting;
    private final boolean anyInForce;
    private final String keyFingerprint;
    private final Set<String> contributingKeyFingerprints;
    private final String describedEndpoint;
    private final boolean unlicensedConsolidated;
    private final LocalDate latestExpiry;
    private final LocalDate latestEffectiveEnd;

    private SignedLicenseEvidence(final List<RuntimeLicense> granting,
                                  final boolean anyInForce,
                                  final String keyFingerprint,
                                  final Set<String> contributingKeyFingerprints,
                                  final String describedEndpoint,
                                  final boolean unlicensedConsolidated,
                                  final LocalDate latestExpiry,
                                  final LocalDate latestEffectiveEnd) {
        // Copied so that the caller's working list stays separate from this evidence.
        this.granting = List.copyOf(granting);
        this.anyInForce = anyInForce;
        this.keyFingerprint = keyFingerprint;
        this.contributingKeyFingerprints =
                Collections.unmodifiableSet(new LinkedHashSet<>(contributingKeyFingerprints));
        this.describedEndpoint = describedEndpoint;
        this.unlicensedConsolidated = unlicensedConsolidated;
        this.latestExpiry = latestExpiry;
        this.latestEffectiveEnd = latestEffectiveEnd;
    }

    /**
     * Verifies, maps and consolidates every file — the one place the signature and the term
     * refusal check are enforced.
     *
     * @param files         the array of signed license files
     * @param describedEndpoint the endpoint those bytes came from, named in every refusal
     * @param clock         the runtime clock
     * @param trustedKeys   the hex verify keys the bytes may verify against
     * @throws LicenseAccessResponseException  the payload is empty, does not parse or map, or is refused
     * @throws UntrustedLicenseKeyException    a file verified against no trusted key
     */
    public static SignedLicenseEvidence from(final JsonNode files,
                                             final String describedEndpoint,
                                             final Clock clock,
                                             final List<String> trustedKeys)
            throws LicenseAccessResponseException, UntrustedLicenseKeyException {
        // An absent, non-array or empty payload is refused outright; an empty array must not read
        // as a grant of nothing.
        if (files == null || !files.isArray() || files.isEmpty()) {
            throw LiquibaseErrors.enrich(new LicenseAccessResponseException(),
                    "LB-LIC-0023", describedEndpoint,
                    KeygenLicenseConfiguration.ENDPOINT_URL.getKey());
        }

        final List<RuntimeLicense> granting = new ArrayList<>();
        final Set<String> counted = new LinkedHashSet<>();
        String fingerprint = null;
        final Set<String> contributing = new LinkedHashSet<>();
        boolean anyInForce = false;
        boolean unlicensed = false;
        LocalDate latest = null;
        LocalDate latestCovered = null;
        for (final JsonNode element : files) {
            // Each file is verified before anything is read from it, and the first failure aborts
            // the whole payload.
            final KeygenShLicenseFile file = verified(element, trustedKeys, describedEndpoint);
            // The first verified file's key becomes the reported fingerprint; later keys are only
            // added to the contributing set.
            if (fingerprint == null) {
                fingerprint = file.getKeyFingerprint();
            }
            contributing.add(file.getKeyFingerprint());
            final RuntimeLicense mapped = mapped(file, clock, describedEndpoint);

            // The term check runs on the UTC calendar date, so the day boundary does not depend on
            // the host time zone.
            final String refusal = DevVerifyKey.termRefusal(mapped,
                    LocalDate.ofInstant(clock.instant(), ZoneOffset.UTC));
            // One refused file refuses the entire payload, duplicates included, before any dedup
            // decision.
            if (refusal != null) {
                throw LiquibaseErrors.enrich(new LicenseAccessResponseException(),
                        "LB-LIC-0028", describedEndpoint, refusal);
            }
            // Only the first copy of an identical license is granted, so quantities from the same
            // license held twice are not summed twice.
            if (counted.add(identityOf(file, element))) {
                granting.add(mapped);
            }
            // Checked before the governs filter, so an unlicensed consolidated file is recorded
            // even if its kind does not stand alone.
            if (mapped.kind() == LicenseKind.CONSOLIDATED
                    && mapped.status() == LicenseStatus.UNLICENSED) {
                unlicensed = true;
            }
            // Non-governing kinds still count toward grants above but never affect in-force status
            // or the expiry dates.
            if (!governs(mapped)) {
                continue;
            }
            if (mapped.status() == LicenseStatus.VALID || mapped.status() == LicenseStatus.GRACE) {
                anyInForce = true;
            }
            final LocalDate expiry = expiryOf(mapped);
            // Null expiries are skipped, so latest stays null only when no governing file bounds
            // its term.
            if (expiry != null && (latest == null || expiry.isAfter(latest))) {
                latest = expiry;
            }
            final LocalDate covered = coveredUntil(mapped);
            if (covered != null && (latestCovered == null || covered.isAfter(latestCovered))) {
                latestCovered = covered;
            }
        }
        return new SignedLicenseEvidence(granting, anyInForce, fingerprint, contributing,
                describedEndpoint, unlicensed, latest, latestCovered);
    }

    /**
     * Every request term must appear in the granted set, or the grant is insufficient. Enumerates
     * ALL ungranted terms so a caller who asks for two things is told about both, once.
     *
     * @param claimName the capacity term the request seeks, for the message
     * @param claimed   the requested terms; {@code null} is the silence of no request
     * @param granted   what the licenses between them grant
     */
    public void requireGranted(final String claimName,
                               final Collection<String> claimed,
                               final Set<String> granted) throws LicenseAccessResponseException {
        // Null claimed means no request, so there is nothing to refuse; null entries inside the
        // collection are skipped too.
        if (claimed == null) {
            return;
        }
        final List<String> ungranted = new ArrayList<>();
        for (final String value : claimed) {
            if (value != null && !granted.contains(value)) {
                ungranted.add(value);
            }
        }
        // All missing terms are collected first, so a single exception names every ungranted term,
        // joined by commas.
        if (!ungranted.isEmpty()) {
            throw LiquibaseErrors.enrich(new LicenseAccessResponseException(),
                    "LB-LIC-0025", describedEndpoint, claimName,
                    String.join(", ", ungranted));
        }
    }

    /**
     * The limit caps: a request may ask for no more than the licenses between them grant.
     *
     * @param claimName the capacity term
     * @param claimed   the requested ceiling; {@code null} is the silence of no request
     * @param granted   the summed quantity the licenses grant
     */
    public void requireAtMost(final String claimName,
                              final Integer claimed,
                              final int granted) throws LicenseAccessResponseException {
        // A claim equal to the grant passes. Example: claimed 5, granted 5 is allowed; claimed 6
        // is refused with "6 (the licenses grant 5)".
        if (claimed != null && claimed > granted) {
            throw LiquibaseErrors.enrich(new LicenseAccessResponseException(),
                    "LB-LIC-0025", describedEndpoint, claimName,
                    claimed + " (the licenses grant " + granted + ")");
        }
    }

    /** The capabilities the licenses grant between them. */
    public Set<String> grantedCapabilities() {
        return unionOf(RuntimeLicense::capabilities);
    }

    /** The components the licenses grant between them. */
    public Set<String> grantedComponents() {
        return unionOf(RuntimeLicense::components);
    }

    /** The database types the licenses grant between them. */
    public Set<String> grantedDbTypes() {
        return unionOf(RuntimeLicense::dbTypesList);
    }

    /** The module ids the licenses grant between them. */
    public Set<String> grantedModuleIds() {
        return unionOf(license -> license.modules().keySet());
    }

    /** The tiers the files state between them (nullable fields state nothing). */
    public Set<String> grantedTiers() {
        return statedBy(RuntimeLicense::tier);
    }

    /** The support levels the files state between them. */
    public Set<String> grantedSupports() {
        return statedBy(RuntimeLicense::support);
    }

    /** The database-types cap, summed across the licenses. */
    public int grantedDbTypesTotal() {
        return sumOf(RuntimeLicense::dbTypesCapacity);
    }

    /** The targets cap, summed across the licenses. */
    public int grantedDbTargetsTotal() {
        return sumOf(RuntimeLicense::dbTargetsCapacity);
    }

    public String keyFingerprint() {
        return keyFingerprint;
    }

    /** The fingerprints of the keys that verified the files. */
    public Set<String> contributingKeyFingerprints() {
        return contributingKeyFingerprints;
    }

    /** {@code true} when a governing license is VALID or GRACE. */
    public boolean hasLiveGoverningFile() {
        return anyInForce;
    }

    /** The latest term end among the governing files; {@code null} when none bounds a term. */
    public LocalDate latestExpiry() {
        return latestExpiry;
    }

    /**
     * The latest END OF COVERED SERVICE among the governing files — the term end plus whatever
     * grace each file states; {@code null} when none bounds a term.
     */
    public LocalDate latestEffectiveEnd() {
        return latestEffectiveEnd;
    }

    /** {@code true} when any file is an UNLICENSED consolidated license. */
    public boolean statesUnlicensedConsolidated() {
        return unlicensedConsolidated;
    }

    /** Only kinds that stand alone govern. */
    private static boolean governs(final RuntimeLicense license) {
        // A null kind never governs.
        return license.kind() != null && license.kind().standsAlone();
    }

    private static KeygenShLicenseFile verified(final JsonNode element,
                                                final List<String> trustedKeys,
                                                final String describedEndpoint)
            throws LicenseAccessResponseException, UntrustedLicenseKeyException {
        try {
            // A non-text node reads as an empty string and fails verification rather than throwing
            // a different error.
            return KeygenShLicenseFile.verify(element.asText(""), trustedKeys, describedEndpoint);
        } catch (UntrustedLicenseKeyException e) {
            // The untrusted failure is rethrown with the same tried fingerprints, so the message
            // lists each key that was attempted.
            throw LiquibaseErrors.enrich(new UntrustedLicenseKeyException()
                            .withTriedFingerprints(e.getTriedFingerprints()),
                    "LB-LIC-0024", describedEndpoint,
                    "it verified against none of the trusted keys (tried "
                            + String.join(", ", e.getTriedFingerprints()) + ")",
                    KeygenLicenseConfiguration.ENDPOINT_URL.getKey());
        } catch (LicenseFileException e) {
            throw unreadable(describedEndpoint, e, "it could not be read");
        } catch (LicenseVerifyKeyException e) {
            throw unreadable(describedEndpoint, e,
                    "no usable verify key is available in this Liquibase build to check it against");
        }
    }

    private static RuntimeLicense mapped(final KeygenShLicenseFile file,
                                         final Clock clock,
                                         final String describedEndpoint)
            throws LicenseAccessResponseException {
        try {
            return LicenseFileAdapter.adapt(file, clock, describedEndpoint);
        } catch (LicenseFileException e) {
            throw unreadable(describedEndpoint, e, "Liquibase could not read what it states");
        }
    }

    /**
     * The unreadable paths read identically to a user; only the reason and the cause differ.
     */
    private static LicenseAccessResponseException unreadable(final String describedEndpoint,
                                                             final Throwable cause,
                                                             final String reason) {
        return LiquibaseErrors.enrich(new LicenseAccessResponseException(),
                "LB-LIC-0024", cause, new Object[]{describedEndpoint, reason,
                KeygenLicenseConfiguration.ENDPOINT_URL.getKey()});
    }

    /** The server's record id names a license; fall back to the file bytes only when absent. */
    private static String identityOf(final KeygenShLicenseFile file, final JsonNode element) {
        // A missing id path reads as empty, so the fallback is used; whitespace is stripped so the
        // same bytes with different line wrapping count as one license.
        final String recordId = file.getDataset().path("data").path("id").asText("");
        return recordId.isEmpty() ? element.asText("").replaceAll("\\s", "") : recordId;
    }

    private static LocalDate expiryOf(final RuntimeLicense license) {
        return license.term() == null ? null : license.term().expiresAt();
    }

    /** The day after which the file licenses no more service: the term end plus stated grace. */
    private static LocalDate coveredUntil(final RuntimeLicense license) {
        return license.term() == null
                ? null
                : effectiveEnd(license.term().expiresAt(), license.term().graceDays());
    }

    /**
     * The term end plus stated grace, saturating to {@link LocalDate#MAX} rather than throwing
     * when the arithmetic overflows.
     */
    static LocalDate effectiveEnd(final LocalDate expiresAt, final Integer graceDays) {
        // A missing grace leaves the term end unchanged; a missing term end stays null rather than
        // being invented.
        if (expiresAt == null || graceDays == null) {
            return expiresAt;
        }
        try {
            // Example: 2030-01-31 plus 30 days is 2030-03-02; a negative grace moves the end
            // earlier.
            return expiresAt.plusDays(graceDays);
        } catch (DateTimeException | ArithmeticException e) {
            // Overflowing the date range saturates to the far future instead of failing the whole
            // evidence.
            return LocalDate.MAX;
        }
    }

    private Set<String> unionOf(final Function<RuntimeLicense, Collection<String>> grant) {
        final Set<String> union = new LinkedHashSet<>();
        for (final RuntimeLicense license : granting) {
            final Collection<String> values = grant.apply(license);
            if (values != null) {
                // Null collections and null elements are skipped; insertion order follows the
                // order of the granting files.
                values.stream().filter(Objects::nonNull).forEach(union::add);
            }
        }
        return union;
    }

    private Set<String> statedBy(final Function<RuntimeLicense, String> grant) {
        final Set<String> stated = new LinkedHashSet<>();
        for (final RuntimeLicense license : granting) {
            final String value = grant.apply(license);
            if (value != null) {
                stated.add(value);
            }
        }
        return stated;
    }

    private int sumOf(final Function<RuntimeLicense, RuntimeLicense.Capacity> grant) {
        // Null capacities and null totals add nothing, so an UNSTATED cap counts as zero; the int
        // sum can overflow without any check.
        return granting.stream()
                .map(grant)
                .filter(Objects::nonNull)
                .map(RuntimeLicense.Capacity::total)
                .filter(Objects::nonNull)
                .mapToInt(Integer::intValue)
                .sum();
    }
}
