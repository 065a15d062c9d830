package liquibase.license.pro.keygen;

import com.dradedex.liquibase.ext.config.KeygenLicenseConfiguration;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Clock;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.exception.LiquibaseErrors;
import liquibase.license.pro.keygen.exception.LicenseFileException;
import liquibase.license.pro.tracking.LicenseRefs;

/**
 * Adapts a {@link KeygenShLicenseFile} into the provider-neutral {@link RuntimeLicense}.
 *
 * <p>A consolidated file may state {@code status:"unlicensed"}, which is honoured; any other status is
 * left to the {@link LicenseStatusResolver}.</p>
 */
public final class LicenseFileAdapter {

    private LicenseFileAdapter() {}

    /**
     * @param file     the license file to adapt
     * @param clock    the run clock the status is judged against
     * @param where    the configured location, for error messages
     * @throws LicenseFileException when a stated date or integer is unreadable
     */
    public static RuntimeLicense adapt(KeygenShLicenseFile file, Clock clock, String where) throws LicenseFileException {
        // A missing "metadata" yields a missing node whose lookups return null, so an absent block
        // adapts to an all-unstated license rather than failing.
        JsonNode metadata = file.getLicenseAttributes().path("metadata");
        JsonNode grants = grantsOf(metadata);

        RuntimeLicense.Term term = readTerm(metadata, where);
        LicenseKind kind = LicenseKind.fromWire(text(metadata, "kind"));
        // The status is resolved here against the run clock's date; only the consolidated
        // unlicensed case is passed in as reported.
        LicenseStatus status = LicenseStatusResolver.resolve(reportedStatus(metadata, kind), kind, term, LocalDate.now(clock));

        // Components are read once and reused, because the automation entitlement below depends on
        // the same list.
        List<String> components = readStrings(grants.path("components"));
        RuntimeLicense.Customer customer = readCustomer(metadata.path("customer"));

        return RuntimeLicense.builder()
            .status(status)
            .kind(kind)
            .sourceMode(SourceMode.LOCAL_FILE)
            .tier(firstStated(text(metadata, "tier"), text(grants, "tier")))
            .support(text(metadata, "support"))
            .product(text(metadata, "product"))
            .customer(customer)
            .term(term)
            .licenseRef(LicenseRefs.of(customer.customerId(), text(file.getDataset().path("data"), "id")))
            .freshness(new RuntimeLicense.Freshness(file.getFileWindowStart(), file.getFileWindowEnd()))
            .capabilities(file.getEntitlementCodes())
            .modules(readModules(grants.path("modules"), where))
            .components(components)
            .dbTypesList(readStrings(grants.path("dbTypesList")))
            .dbTypesCapacity(capacity(kind, grants, "dbTypesCapacity", where))
            .dbTargetsCapacity(capacity(kind, grants, "dbTargetsCapacity", where))
            // An empty component list leaves the automation entitlement unstated.
            .secureAutomationEntitled(components.isEmpty() ? null : components.contains("automation"))
            .keyFingerprint(file.getKeyFingerprint())
            .contributingKeyFingerprints(file.getKeyFingerprint() == null ? Set.of() : Set.of(file.getKeyFingerprint()))
            .build();
    }

    /**
     * {@link #adapt}, refusing a license whose kind does not stand alone (LB-LIC-0008).
     */
    public static RuntimeLicense adaptStandalone(KeygenShLicenseFile file, Clock clock, String where) throws LicenseFileException {
        RuntimeLicense runtime = adapt(file, clock, where);
        LicenseKind kind = runtime.kind();
        // A null kind (absent or unrecognised wire name) is refused like an add-on.
        if (kind != null && kind.standsAlone()) {
            return runtime;
        }

        throw LiquibaseErrors.enrich(new LicenseFileException(), "LB-LIC-0008",
            kind == null ? "none" : kind.wireName(), KeygenLicenseConfiguration.ENDPOINT_URL.getKey());
    }

    /**
     * Only a consolidated file stating itself unlicensed reports a status; otherwise none is reported.
     */
    private static LicenseStatus reportedStatus(JsonNode metadata, LicenseKind kind) {
        // A status other than "unlicensed", or on another kind, is ignored and left to the
        // resolver.
        return kind == LicenseKind.CONSOLIDATED && "unlicensed".equals(text(metadata, "status"))
            ? LicenseStatus.UNLICENSED : null;
    }

    private static JsonNode grantsOf(JsonNode metadata) {
        // Prefer the "effective" grants object; otherwise fall back to "grants".
        JsonNode effective = metadata.path("effective");
        // An "effective" value that is present but not an object is skipped, not merged.
        return effective.isObject() ? effective : metadata.path("grants");
    }

    private static String firstStated(String preferred, String fallback) {
        // Only null falls through; an empty string from the preferred source wins.
        return preferred != null ? preferred : fallback;
    }

    private static RuntimeLicense.Term readTerm(JsonNode metadata, String where) throws LicenseFileException {
        JsonNode term = metadata.path("term");
        LocalDate startsAt = date(term, "startsAt", where);
        LocalDate expiresAt = date(term, "expiresAt", where);
        // The term block takes precedence; top-level validUntil and graceDays are read only when
        // the term does not state them, so each field falls back on its own.
        if (expiresAt == null) {
            expiresAt = date(metadata, "validUntil", where);
        }
        Integer graceDays = integer(term, "graceDays", where);
        if (graceDays == null) {
            graceDays = integer(metadata, "graceDays", where);
        }
        return new RuntimeLicense.Term(startsAt, expiresAt, graceDays);
    }

    private static RuntimeLicense.Customer readCustomer(JsonNode customer) {
        // The customer may be a bare id string; the object form carries id and name.
        if (customer.isTextual()) {
            return new RuntimeLicense.Customer(customer.asText(), null);
        }
        // Any non-text shape, including a missing node, yields a customer whose id and name may
        // both be null.
        return new RuntimeLicense.Customer(text(customer, "customerId"), text(customer, "customerName"));
    }

    private static Map<String, String> readModules(JsonNode modules, String where) {
        Map<String, String> read = new LinkedHashMap<>();
        // A 'modules' value that is not an object of module id to edition grants no modules; log it.
        if (!modules.isMissingNode() && !modules.isNull() && !modules.isObject()) {
            Scope.getCurrentScope().getLog(LicenseFileAdapter.class).fine("The license file in "
                + where + " states 'modules' as " + modules.getNodeType() + " rather than an object of "
                + "module id to edition, so it grants no modules here.");
            return read;
        }
        // Key order is kept, and a non-text edition becomes its textual form.
        modules.properties().forEach(entry -> read.put(entry.getKey(), entry.getValue().asText()));
        return read;
    }

    private static List<String> readStrings(JsonNode array) {
        List<String> read = new ArrayList<>();
        // A non-array node contributes no elements, so a missing list reads as empty.
        array.forEach(node -> read.add(node.asText()));
        return read;
    }

    /**
     * A consolidated file's capacities are flat totals; every other kind uses the base channel.
     */
    private static RuntimeLicense.Capacity capacity(LicenseKind kind, JsonNode grants, String field, String where)
        throws LicenseFileException {
        Integer total = integer(grants, field, where);
        // A null total is still wrapped, so an unstated capacity stays distinguishable by kind.
        return kind == LicenseKind.CONSOLIDATED
            ? RuntimeLicense.Capacity.ofFlatTotal(total)
            : RuntimeLicense.Capacity.ofBaseTotal(total);
    }

    /**
     * An integer that is present but unreadable makes the license file invalid; an absent one stays
     * absent.
     */
    private static Integer integer(JsonNode node, String field, String where) throws LicenseFileException {
        if (!node.hasNonNull(field)) {
            return null;
        }
        JsonNode value = node.path(field);
        // Fractional numbers, numeric strings and values beyond int range, such as 3000000000, are
        // all rejected.
        if (value.isIntegralNumber() && value.canConvertToInt()) {
            return value.intValue();
        }
        throw LiquibaseErrors.enrich(new LicenseFileException(), "LB-LIC-0006", where,
            "unreadable integer in " + field + " ('" + describe(value) + "')");
    }

    private static String describe(JsonNode value) {
        // Objects and arrays are shown as JSON so the message reveals what was stated.
        return value.isValueNode() ? value.asText() : value.toString();
    }

    private static String text(JsonNode node, String field) {
        // A JSON null counts as absent; a number or boolean is returned as its text.
        return node.hasNonNull(field) ? node.path(field).asText() : null;
    }

    /**
     * A stated date that cannot be read means the term cannot be judged, which is an invalid license
     * rather than an unstated one.
     */
    private static LocalDate date(JsonNode node, String field, String where) throws LicenseFileException {
        String value = text(node, field);
        if (value == null) {
            return null;
        }
        try {
            // Anything longer than a bare yyyy-MM-dd is read as an offset date-time and converted
            // to its UTC date, e.g. 2030-01-01T02:00+05:00 becomes 2029-12-31.
            return value.length() > 10
                ? OffsetDateTime.parse(value).withOffsetSameInstant(ZoneOffset.UTC).toLocalDate()
                : LocalDate.parse(value);
        } catch (DateTimeParseException e) {
            throw LiquibaseErrors.enrich(new LicenseFileException(), "LB-LIC-0006", e,
                where, "unreadable date in " + field + " ('" + value + "')");
        }
    }
}
