package liquibase.license.pro.keygen;

import com.dradedex.liquibase.ext.config.KeygenLicenseConfiguration;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Clock;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.exception.LiquibaseErrors;
import liquibase.license.pro.keygen.exception.LicenseAccessResponseException;
import liquibase.license.pro.keygen.exception.UntrustedLicenseKeyException;

/**
 * Translates a license-access endpoint response into the version-agnostic {@link RuntimeLicense}.
 *
 * <p>Version rules:
 * <ul>
 *   <li>an absent or non-integral {@code schemaVersion} is unreadable ({@code LB-LIC-0013});
 *   <li>a {@code schemaVersion} below 1 is a contract mismatch ({@code LB-LIC-0012});
 *   <li>a {@code schemaVersion} greater than {@link #SUPPORTED_SCHEMA_VERSION} is read for exactly the fields this version states, with a
 *       warning that the response was not read in full;
 *   <li>a response whose fields this version cannot coerce to the shape above is unreadable ({@code LB-LIC-0013}).
 * </ul>
 *
 * <p>The restated claims (capabilities, components, database types, modules, tier, support, capacities, term and cover) are
 * cross-checked against the signed license files the response serves; a claim they do not grant is rejected ({@code LB-LIC-0025}).
 */
public final class LicenseAccessResponseAdapter {

    /** The contract version this implementation reads in full. */
    public static final int SUPPORTED_SCHEMA_VERSION = 1;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The error codes that reject a response on the grounds of the licenses it serves rather than its shape. These are passed on
     * unchanged even when a later {@code schemaVersion} was announced.
     */
    private static final Set<String> UNSUPPORTED_BY_ITS_LICENSES = Set.of(
            "LB-LIC-0024",
            "LB-LIC-0025",
            "LB-LIC-0028");

    private LicenseAccessResponseAdapter() {
    }

    /**
     * Parses {@code json} and adapts it. A body that does not read as a JSON object is reported as an unreadable response.
     *
     * @param json     the endpoint's response body
     * @param endpoint the configured endpoint, as described in messages
     * @param clock    the clock used when checking the signed files
     * @param trusted  the configured trusted keys
     * @throws LicenseAccessResponseException when the response is unreadable, states something its licenses do not grant, or names a
     *                                        later contract and cannot be read as this one
     * @throws UntrustedLicenseKeyException   when a signed file the response serves is not trusted
     */
    public static RuntimeLicense adapt(String json, String endpoint, Clock clock, List<String> trusted)
            throws LicenseAccessResponseException, UntrustedLicenseKeyException {
        JsonNode response;
        try {
            // A null body is parsed as empty text, so it is reported as unreadable through the
            // same path as any other body that is not a JSON object.
            response = MAPPER.readTree(json == null ? "" : json);
        } catch (Exception e) {
            throw unreadable(endpoint, "the body is not JSON", e);
        }
        // An empty body parses to null or a missing node rather than throwing, so both cases are
        // rejected here before any field is read.
        if (response == null || !response.isObject()) {
            throw unreadable(endpoint, "the body is not a JSON object");
        }
        return adapt(response, endpoint, clock, trusted);
    }

    /**
     * Adapts one already-parsed JSON response object (the parsing entry point is {@link #adapt(String, String, Clock, List)}).
     *
     * @param response the endpoint's response body, as JSON
     * @param endpoint the configured endpoint, as described in messages
     * @param clock    the clock used when checking the signed files
     * @param trusted  the configured trusted keys
     * @throws LicenseAccessResponseException when the response is unreadable, states something its licenses do not grant, or names a
     *                                        later contract and cannot be read as this one
     * @throws UntrustedLicenseKeyException   when a signed file the response serves is not trusted
     */
    static RuntimeLicense adapt(JsonNode response, String endpoint, Clock clock, List<String> trusted)
            throws LicenseAccessResponseException, UntrustedLicenseKeyException {
        // The version is read before anything else so that a later read failure can be reported
        // against the version the response announced.
        int schemaVersion = readSchemaVersion(response, endpoint);
        try {
            return read(response, endpoint, schemaVersion, clock, trusted);
        } catch (LicenseAccessResponseException unreadable) {
            // A response from a later contract that this version cannot read is reported as a contract mismatch,
            // unless the rejection is about the licenses themselves.
            if (schemaVersion > SUPPORTED_SCHEMA_VERSION && !isUnsupportedByItsLicenses(unreadable)) {
                // The original unreadable failure is kept as the cause, so the field that could
                // not be read stays visible behind the contract mismatch.
                throw LiquibaseErrors.enrich(new LicenseAccessResponseException(), "LB-LIC-0012",
                        unreadable,
                        schemaVersion, SUPPORTED_SCHEMA_VERSION, KeygenLicenseConfiguration.ENDPOINT_URL.getKey(), endpoint);
            }
            // A rejection based on the licenses themselves, or any failure at the supported
            // version, is passed on unchanged.
            throw unreadable;
        }
    }

    /**
     * Whether {@code failure} is one of the rejections in {@link #UNSUPPORTED_BY_ITS_LICENSES}.
     */
    static boolean isUnsupportedByItsLicenses(LicenseAccessResponseException failure) {
        // Only the error code decides the match, so a new license-based rejection code must be
        // added to the set to escape the contract-mismatch wrapping.
        return UNSUPPORTED_BY_ITS_LICENSES.contains(failure.getErrorCode());
    }

    private static RuntimeLicense read(JsonNode response, String endpoint, int schemaVersion, Clock clock, List<String> trusted)
            throws LicenseAccessResponseException, UntrustedLicenseKeyException {
        // path returns a missing node rather than null, so an absent license or effective object
        // reads as empty claims instead of failing here.
        JsonNode license = response.path("license");
        JsonNode effective = response.path("effective");

        // Every restated entitlement must be granted by the signed files the response serves.
        SignedLicenseEvidence evidence = SignedLicenseEvidence.from(
                license.path("files"), endpoint, clock, trusted);

        // Capabilities are cross-checked as a set, so duplicates in the response do not count
        // twice.
        evidence.requireGranted("capabilities", readStringSet(effective.path("capabilities")), evidence.grantedCapabilities());
        evidence.requireGranted("components", readStrings(effective.path("components")), evidence.grantedComponents());
        evidence.requireGranted("dbTypesList", readStrings(effective.path("dbTypesList")), evidence.grantedDbTypes());
        evidence.requireGranted("modules", readModules(effective.path("modules")).keySet(), evidence.grantedModuleIds());
        evidence.requireGranted("tier", stated(effective, "tier"), evidence.grantedTiers());
        evidence.requireGranted("support", stated(effective, "support"), evidence.grantedSupports());

        RuntimeLicense.Capacity dbTypesCapacity = readCapacity(effective.path("dbTypesCapacity"), endpoint);
        RuntimeLicense.Capacity dbTargetsCapacity = readCapacity(effective.path("dbTargetsCapacity"), endpoint);
        // An unstated capacity gives a null total, and requireAtMost decides what that means; the
        // granted totals come only from the signed files.
        evidence.requireAtMost("dbTypesCapacity.total", dbTypesCapacity.total(), evidence.grantedDbTypesTotal());
        evidence.requireAtMost("dbTargetsCapacity.total", dbTargetsCapacity.total(), evidence.grantedDbTargetsTotal());

        RuntimeLicense.Term term = readTerm(license.path("term"), endpoint);
        // Both the end date and the end plus grace days are checked, because a claim can stay
        // within the granted expiry yet stretch its grace past the granted cover.
        requireTermWithin(term, evidence, endpoint);
        requireCoverWithin(term, evidence, endpoint);

        LicenseStatus status = statusOf(license, endpoint);
        // The status is read before this check, so an unknown or absent status is reported as
        // unreadable even when no live file exists.
        if (evidence.statesUnlicensedConsolidated() || !evidence.hasLiveGoverningFile()) {
            // A live status (valid or grace) needs a signed license that is in force on its own.
            requireNotLive(status, endpoint);
        }
        if (evidence.statesUnlicensedConsolidated()) {
            // A consolidated unlicensed statement from the signed files overrides any non-live
            // status the response reported, such as expired.
            status = LicenseStatus.UNLICENSED;
        }

        // A claimed secure automation entitlement must be backed by a granted "automation" component.
        Boolean secureAutomationEntitled = bool(license, "secureAutomationEntitled");
        // A false or absent entitlement needs no backing; only an explicit true is cross-checked.
        if (Boolean.TRUE.equals(secureAutomationEntitled)) {
            evidence.requireGranted("secureAutomationEntitled", List.of("automation"), evidence.grantedComponents());
        }

        return RuntimeLicense.builder()
                .status(status)
                .sourceMode(SourceMode.ENDPOINT)
                .schemaVersion(schemaVersion)
                // The fingerprints come from the verified evidence, not from the response.
                .keyFingerprint(evidence.keyFingerprint())
                .contributingKeyFingerprints(evidence.contributingKeyFingerprints())
                .tier(text(effective, "tier"))
                .support(text(effective, "support"))
                .product(text(license, "product"))
                .customer(readCustomer(license.path("customer")))
                .term(term)
                .freshness(readFreshness(response, endpoint))
                .licenseRef(text(license, "licenseRef"))
                .secureAutomationEntitled(secureAutomationEntitled)
                .capabilities(readStringSet(effective.path("capabilities")))
                .modules(readModules(effective.path("modules")))
                .components(readStrings(effective.path("components")))
                .dbTypesList(readStrings(effective.path("dbTypesList")))
                .dbTypesCapacity(dbTypesCapacity)
                .dbTargetsCapacity(dbTargetsCapacity)
                .renewal(readRenewal(effective.path("renewal"), endpoint))
                .compliance(readCompliance(response.path("compliance")))
                .warnings(readWarnings(response.path("warnings"), endpoint))
                .trackingConfig(readTracking(response.path("tracking"), endpoint))
                .build();
    }

    private static int readSchemaVersion(JsonNode response, String endpoint) throws LicenseAccessResponseException {
        if (!response.hasNonNull("schemaVersion")) {
            throw unreadable(endpoint, "the response states no schemaVersion");
        }
        JsonNode stated = response.path("schemaVersion");
        // Rejects fractions such as 1.5, numeric strings such as "1", and values beyond the int
        // range, so that the version comparisons below act on an exact integer.
        if (!stated.isNumber() || !stated.canConvertToExactIntegral() || !stated.canConvertToInt()) {
            throw unreadable(endpoint, "unreadable integer in schemaVersion ('" + describe(stated) + "')");
        }
        int version = stated.intValue();
        // Zero and negatives are reported as a contract mismatch rather than as an unreadable
        // body.
        if (version < 1) {
            throw LiquibaseErrors.enrich(new LicenseAccessResponseException(), "LB-LIC-0012", version,
                    SUPPORTED_SCHEMA_VERSION, KeygenLicenseConfiguration.ENDPOINT_URL.getKey(), endpoint);
        }
        // A later version is only warned about here; read failures under it are turned into a
        // contract mismatch in adapt.
        if (version > SUPPORTED_SCHEMA_VERSION) {
            Scope.getCurrentScope().getLog(LicenseAccessResponseAdapter.class).warning("The license endpoint " + endpoint
                    + " speaks license-access contract version " + version + " and this Liquibase implements version "
                    + SUPPORTED_SCHEMA_VERSION + ". The fields this version states were read and the rest ignored; upgrade"
                    + " Liquibase to read the whole response.");
        }
        return version;
    }

    private static LicenseStatus statusOf(JsonNode license, String endpoint) throws LicenseAccessResponseException {
        String status = text(license, "status");
        if (status == null) {
            throw unreadable(endpoint, "the response states no license status");
        }
        // Matching is exact and case-sensitive, so "Valid" is an unrecognised status.
        switch (status) {
            case "valid":
                return LicenseStatus.VALID;
            case "grace":
                return LicenseStatus.GRACE;
            case "expired":
                return LicenseStatus.EXPIRED;
            case "unlicensed":
                return LicenseStatus.UNLICENSED;
            default:
                throw unreadable(endpoint, "the response reports an unrecognised license status '" + status + "'");
        }
    }

    /**
     * Checks that the claimed {@code expiresAt} lies within the latest expiry its signed licenses state.
     */
    private static void requireTermWithin(RuntimeLicense.Term term, SignedLicenseEvidence evidence, String endpoint)
            throws LicenseAccessResponseException {
        LocalDate claimed = term.expiresAt();
        if (claimed == null) {
            return; // the response claims no end date to cross-check
        }
        LocalDate granted = evidence.latestExpiry();
        // A claimed end date cannot be backed when the signed licenses are open-ended or state no
        // end at all, so it is rejected.
        if (granted == null) {
            throw ungranted(endpoint, "term.expiresAt", claimed + " (no signed license states an end date)");
        }
        if (claimed.isAfter(granted)) {
            throw ungranted(endpoint, "term.expiresAt", claimed + " (the licenses run to " + granted + ")");
        }
        // An earlier claimed end only shortens the run, so it is accepted.
    }

    /**
     * Checks that the claimed end date plus grace days does not reach past the latest effective end of the signed licenses.
     */
    private static void requireCoverWithin(RuntimeLicense.Term term, SignedLicenseEvidence evidence, String endpoint)
            throws LicenseAccessResponseException {
        // Yields null when the claim states no end date, in which case there is nothing to check.
        LocalDate claimed = SignedLicenseEvidence.effectiveEnd(term.expiresAt(), term.graceDays());
        if (claimed == null) {
            return;
        }
        LocalDate granted = evidence.latestEffectiveEnd();
        // A claimed cover equal to the granted cover is accepted; only a later one is rejected.
        if (granted != null && !claimed.isAfter(granted)) {
            return;
        }
        throw ungranted(endpoint, "term.expiresAt with term.graceDays", "cover to " + claimed
                + (granted == null
                ? " (no signed license states an end date)"
                : " (the licenses cover to " + granted + ")"));
    }

    /**
     * Rejects a live status (valid or grace) that no served license supports on its own.
     */
    private static void requireNotLive(LicenseStatus status, String endpoint) throws LicenseAccessResponseException {
        // Expired and unlicensed statuses pass, since they claim nothing that needs a license in
        // force.
        if (status != LicenseStatus.VALID && status != LicenseStatus.GRACE) {
            return;
        }
        throw ungranted(endpoint, "license.status", status.name().toLowerCase(Locale.ROOT)
                + " (no license it served licenses an installation on its own and is still in force)");
    }

    private static List<String> stated(JsonNode node, String field) {
        String value = text(node, field);
        // An absent or null field yields an empty list, so requireGranted has no claim to check.
        return value == null ? List.of() : List.of(value);
    }

    private static RuntimeLicense.Freshness readFreshness(JsonNode response, String endpoint)
            throws LicenseAccessResponseException {
        Instant issuedAt = instant(response, "issuedAt", endpoint);
        if (issuedAt == null) {
            throw unreadable(endpoint, "no issuedAt stated");
        }
        Integer ttlSeconds = integer(response, "ttlSeconds", endpoint);
        if (ttlSeconds == null) {
            throw unreadable(endpoint, "no ttlSeconds stated");
        }
        // A ttlSeconds pushing past the Instant range fails here.
        try {
            // For example, an issuedAt of 2020-01-01T00:00:00Z with a ttlSeconds of 3600 expires
            // at 01:00:00Z. A negative ttl is not rejected here.
            return new RuntimeLicense.Freshness(issuedAt, issuedAt.plusSeconds(ttlSeconds));
        } catch (DateTimeException | ArithmeticException e) {
            throw unreadable(endpoint, "unreadable issuedAt/ttlSeconds", e);
        }
    }

    private static RuntimeLicense.Term readTerm(JsonNode term, String endpoint) throws LicenseAccessResponseException {
        // Every part of the term may be null; an absent term object yields a term with all parts
        // null.
        return new RuntimeLicense.Term(date(term, "startsAt", endpoint), date(term, "expiresAt", endpoint), integer(term, "graceDays", endpoint));
    }

    private static RuntimeLicense.Customer readCustomer(JsonNode customer) {
        if (!customer.isObject()) {
            return null;
        }
        return new RuntimeLicense.Customer(text(customer, "customerId"), text(customer, "customerName"));
    }

    private static RuntimeLicense.Capacity readCapacity(JsonNode capacity, String endpoint) throws LicenseAccessResponseException {
        if (!capacity.isObject()) {
            // An absent capacity object gives UNSTATED rather than null, so callers can always
            // read total.
            return RuntimeLicense.Capacity.UNSTATED;
        }
        return new RuntimeLicense.Capacity(integer(capacity, "total", endpoint), integer(capacity, "included", endpoint), integer(capacity, "addOn", endpoint));
    }

    private static RuntimeLicense.Renewal readRenewal(JsonNode renewal, String endpoint) throws LicenseAccessResponseException {
        if (!renewal.isObject()) {
            return null;
        }
        return new RuntimeLicense.Renewal(bool(renewal, "present"), text(renewal, "supersedes"), date(renewal, "startsAt", endpoint));
    }

    private static RuntimeLicense.Compliance readCompliance(JsonNode compliance) {
        if (!compliance.isObject()) {
            return null;
        }
        List<RuntimeLicense.Compliance.Finding> findings = new ArrayList<>();
        // Iterating a missing or non-array detail yields no findings rather than failing.
        for (JsonNode finding : compliance.path("detail")) {
            findings.add(new RuntimeLicense.Compliance.Finding(text(finding, "code"), text(finding, "severity"), text(finding, "message")));
        }
        return new RuntimeLicense.Compliance(text(compliance, "status"), findings);
    }

    private static RuntimeLicense.Warnings readWarnings(JsonNode warnings, String endpoint) throws LicenseAccessResponseException {
        if (!warnings.isObject()) {
            return null;
        }
        return new RuntimeLicense.Warnings(
                integer(warnings, "dbTargetUtilizationWarnPct", endpoint),
                integer(warnings, "dbTargetUtilizationCriticalPct", endpoint),
                integer(warnings, "expirationNoticeDays", endpoint),
                integer(warnings, "staleReportingDays", endpoint));
    }

    private static RuntimeLicense.TrackingConfig readTracking(JsonNode tracking, String endpoint) throws LicenseAccessResponseException {
        if (!tracking.isObject()) {
            return null;
        }
        return new RuntimeLicense.TrackingConfig(bool(tracking, "enabled"), text(tracking, "endpoint"), integer(tracking, "reportIntervalSeconds", endpoint));
    }

    private static Map<String, String> readModules(JsonNode modules) {
        Map<String, String> read = new LinkedHashMap<>();
        // Non-text module values are kept in their text form, and a duplicate key keeps the last
        // value the parser reports.
        modules.properties().forEach(entry -> read.put(entry.getKey(), entry.getValue().asText()));
        return read;
    }

    private static Set<String> readStringSet(JsonNode array) {
        return new LinkedHashSet<>(readStrings(array));
    }

    private static List<String> readStrings(JsonNode array) {
        List<String> read = new ArrayList<>();
        // Any non-array node yields an empty list, and objects or numbers inside the array are
        // kept in their text form without a type check.
        array.forEach(node -> read.add(node.asText()));
        return read;
    }

    private static String text(JsonNode node, String field) {
        return node.hasNonNull(field) ? node.path(field).asText() : null;
    }

    private static Boolean bool(JsonNode node, String field) {
        // asBoolean turns any non-boolean value, such as the string "yes", into false rather than
        // failing.
        return node.hasNonNull(field) ? node.path(field).asBoolean() : null;
    }

    private static Integer integer(JsonNode node, String field, String endpoint) throws LicenseAccessResponseException {
        if (!node.hasNonNull(field)) {
            return null;
        }
        JsonNode value = node.path(field);
        // Only integral JSON numbers inside the int range are accepted; 2.0 and "5" are both
        // rejected.
        if (!value.isIntegralNumber() || !value.canConvertToInt()) {
            throw unreadable(endpoint, "unreadable integer in " + field + " ('" + describe(value) + "')");
        }
        return value.intValue();
    }

    private static Instant instant(JsonNode node, String field, String endpoint) throws LicenseAccessResponseException {
        String value = text(node, field);
        if (value == null) {
            return null;
        }
        try {
            return Instant.parse(value);
        } catch (DateTimeParseException e) {
            throw unreadable(endpoint, "unreadable instant in " + field + " ('" + value + "')", e);
        }
    }

    private static LocalDate date(JsonNode node, String field, String endpoint) throws LicenseAccessResponseException {
        String value = text(node, field);
        if (value == null) {
            return null;
        }
        try {
            // Text longer than 10 characters is read as a timestamp with an offset and converted
            // to its UTC day. For example, 2024-03-01T23:00:00-02:00 becomes 2024-03-02. Anything
            // else must be a plain yyyy-MM-dd date.
            return value.length() > 10 ? OffsetDateTime.parse(value).withOffsetSameInstant(ZoneOffset.UTC).toLocalDate() : LocalDate.parse(value);
        } catch (DateTimeParseException e) {
            throw unreadable(endpoint, "unreadable date in " + field + " ('" + value + "')", e);
        }
    }

    /**
     * Value nodes are echoed as their text; containers as their JSON form.
     */
    private static String describe(JsonNode value) {
        // This keeps the message short for scalars while still showing the shape of an array or
        // object.
        return value.isValueNode() ? value.asText() : value.toString();
    }

    private static LicenseAccessResponseException unreadable(String endpoint, String detail) {
        return unreadable(endpoint, detail, null);
    }

    /**
     * A response that states something its signed licenses do not grant ({@code LB-LIC-0025}).
     */
    private static LicenseAccessResponseException ungranted(String endpoint, String claimName, String detail) {
        return LiquibaseErrors.enrich(new LicenseAccessResponseException(),
                "LB-LIC-0025", endpoint, claimName, detail);
    }

    private static LicenseAccessResponseException unreadable(String endpoint, String detail, Throwable cause) {
        return LiquibaseErrors.enrich(new LicenseAccessResponseException(), "LB-LIC-0013",
                cause, endpoint, detail, KeygenLicenseConfiguration.ENDPOINT_URL.getKey());
    }
}
