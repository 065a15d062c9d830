package liquibase.license.pro.keygen;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The runtime-inspection model: the <em>whole</em> mapped license — capabilities, modules,
 * quantities, term, freshness, renewal and compliance verdict.
 *
 * <p>A model only. Dates are calendar dates ({@link LocalDate}); instants are {@link Instant}.</p>
 */
public final class RuntimeLicense {

    private final LicenseStatus status;
    private final LicenseKind kind;
    private final SourceMode sourceMode;
    private final String tier;
    private final String support;
    private final String product;
    private final Customer customer;
    private final Term term;
    private final Freshness freshness;
    private final Set<String> capabilities;
    private final Map<String, String> modules;
    private final List<String> components;
    private final List<String> dbTypesList;
    private final Capacity dbTypesCapacity;
    private final Capacity dbTargetsCapacity;
    private final String licenseRef;
    private final Boolean secureAutomationEntitled;
    private final Compliance compliance;
    private final Warnings warnings;
    private final TrackingConfig trackingConfig;
    private final Renewal renewal;
    private final Integer schemaVersion;
    private final String keyFingerprint;
    private final Set<String> contributingKeyFingerprints;
    private final boolean servedFromCache;

    private RuntimeLicense(final Builder b) {
        this.status = b.status;
        this.kind = b.kind;
        this.sourceMode = b.sourceMode;
        this.tier = b.tier;
        this.support = b.support;
        this.product = b.product;
        this.customer = b.customer;
        this.term = b.term;
        this.freshness = b.freshness;
        // Defensive copies in insertion order, wrapped read-only, so a builder reused after
        // build() cannot change this instance and callers cannot mutate the set.
        this.capabilities = Collections.unmodifiableSet(new LinkedHashSet<>(b.capabilities));
        // Same copy-then-wrap as capabilities: module order is kept as inserted and the map cannot
        // be changed through the getter.
        this.modules = Collections.unmodifiableMap(new LinkedHashMap<>(b.modules));
        // List.copyOf rejects null elements, so a components list holding a null throws here (or
        // earlier in the builder) rather than later.
        this.components = List.copyOf(b.components);
        this.dbTypesList = List.copyOf(b.dbTypesList);
        this.dbTypesCapacity = b.dbTypesCapacity;
        this.dbTargetsCapacity = b.dbTargetsCapacity;
        this.licenseRef = b.licenseRef;
        this.secureAutomationEntitled = b.secureAutomationEntitled;
        this.compliance = b.compliance;
        this.warnings = b.warnings;
        this.trackingConfig = b.trackingConfig;
        this.renewal = b.renewal;
        this.schemaVersion = b.schemaVersion;
        this.keyFingerprint = b.keyFingerprint;
        // The builder may hold the caller's own set unchanged, so copying here is what detaches
        // this instance from later changes to it.
        this.contributingKeyFingerprints =
                Collections.unmodifiableSet(new LinkedHashSet<>(b.contributingKeyFingerprints));
        this.servedFromCache = b.servedFromCache;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A {@link Builder} seeded with every field of this instance, for derive-and-replace. */
    public Builder toBuilder() {
        // Every field must be listed here; a field added to the class but not here is silently
        // reset to its builder default on each derive-and-replace.
        return new Builder()
                .status(this.status)
                .kind(this.kind)
                .sourceMode(this.sourceMode)
                .tier(this.tier)
                .support(this.support)
                .product(this.product)
                .customer(this.customer)
                .term(this.term)
                .freshness(this.freshness)
                .capabilities(this.capabilities)
                .modules(this.modules)
                .components(this.components)
                .dbTypesList(this.dbTypesList)
                .dbTypesCapacity(this.dbTypesCapacity)
                .dbTargetsCapacity(this.dbTargetsCapacity)
                .licenseRef(this.licenseRef)
                .secureAutomationEntitled(this.secureAutomationEntitled)
                .compliance(this.compliance)
                .warnings(this.warnings)
                .trackingConfig(this.trackingConfig)
                .renewal(this.renewal)
                .schemaVersion(this.schemaVersion)
                .keyFingerprint(this.keyFingerprint)
                .contributingKeyFingerprints(this.contributingKeyFingerprints)
                .servedFromCache(this.servedFromCache);
    }

    public LicenseStatus status() {
        return status;
    }

    public LicenseKind kind() {
        return kind;
    }

    public SourceMode sourceMode() {
        return sourceMode;
    }

    public String tier() {
        return tier;
    }

    public String support() {
        return support;
    }

    public String product() {
        return product;
    }

    public Customer customer() {
        return customer;
    }

    public Term term() {
        return term;
    }

    public Freshness freshness() {
        return freshness;
    }

    public Set<String> capabilities() {
        return capabilities;
    }

    public Map<String, String> modules() {
        return modules;
    }

    public List<String> components() {
        return components;
    }

    public List<String> dbTypesList() {
        return dbTypesList;
    }

    public Capacity dbTypesCapacity() {
        return dbTypesCapacity;
    }

    public Capacity dbTargetsCapacity() {
        return dbTargetsCapacity;
    }

    public String licenseRef() {
        return licenseRef;
    }

    public Boolean secureAutomationEntitled() {
        return secureAutomationEntitled;
    }

    public Compliance compliance() {
        return compliance;
    }

    public Warnings warnings() {
        return warnings;
    }

    public TrackingConfig trackingConfig() {
        return trackingConfig;
    }

    public Renewal renewal() {
        return renewal;
    }

    public Integer schemaVersion() {
        return schemaVersion;
    }

    public String keyFingerprint() {
        return keyFingerprint;
    }

    public Set<String> contributingKeyFingerprints() {
        return contributingKeyFingerprints;
    }

    public boolean servedFromCache() {
        return servedFromCache;
    }

    /** The licensed customer. */
    public record Customer(String customerId, String customerName) {
    }

    /**
     * The term window and post-expiry grace. {@code startsAt}/{@code expiresAt} are
     * <b>nullable</b>: a consumer must not see a fabricated date. A consumer that needs a date
     * substitutes explicitly at the point of use.
     */
    public record Term(LocalDate startsAt, LocalDate expiresAt, Integer graceDays) {

        /** Grace days, or zero when omitted. */
        public int graceDaysOrZero() {
            // Null grace reads as zero days, so an omitted grace and an explicit 0 behave the same
            // for callers of this method.
            return (graceDays == null) ? 0 : graceDays;
        }
    }

    /**
     * When the data was fetched and when it should next be refreshed. Both bounds nullable — see
     * {@link Term}. The canonical staleness predicate lives here ({@link #isStale(Instant)}) so
     * every consumer asks the <em>same</em> question and cannot drift apart.
     */
    public record Freshness(Instant obtainedAt, Instant staleAfter) {

        /** Absorbs benign clock skew before treating a future-dated cached fetch as stale. */
        private static final Duration CLOCK_SKEW_TOLERANCE = Duration.ofMinutes(5);

        /**
         * {@code true} when the cached data must not be trusted: fetched from the future (clock
         * skew or meddling) or past its {@code staleAfter} window. A {@code null} bound is not
         * evidence of staleness.
         */
        public boolean isStale(final Instant now) {
            // Either condition alone makes the data stale; with both bounds null this is always
            // false.
            return isFromTheFuture(now) || isPastItsWindow(now);
        }

        /** {@code true} when the fetch time is after {@code now} beyond the skew tolerance. */
        public boolean isFromTheFuture(final Instant now) {
            // Tolerance example: now 12:00, obtainedAt 12:04 is accepted, 12:06 is stale. Equal to
            // now plus five minutes is not stale because isAfter is strict.
            return obtainedAt != null && obtainedAt.isAfter(now.plus(CLOCK_SKEW_TOLERANCE));
        }

        /** {@code true} when {@code now} is after the {@code staleAfter} refresh window. */
        public boolean isPastItsWindow(final Instant now) {
            // Strict comparison: at exactly staleAfter the data is still fresh.
            return staleAfter != null && now.isAfter(staleAfter);
        }

        /** How long ago the data was fetched, measured against {@code now}. */
        public Duration ageAt(final Instant now) {
            // A missing fetch time reports zero age rather than a huge one; a future obtainedAt
            // yields a negative duration.
            return (obtainedAt == null) ? Duration.ZERO : Duration.between(obtainedAt, now);
        }
    }

    /**
     * One dimension of a metered license. {@code total} is the licensed entitlement; {@code
     * included} is the base inside an add-on and {@code addOn} the increment past it. A
     * <em>flat</em> metered dimension sets only {@code total} — {@code included}/{@code addOn}
     * stay {@code null} (see {@link #ofFlatTotal}).
     */
    public record Capacity(Integer total, Integer included, Integer addOn) {

        /** The state of a metered dimension whose cap the mapper could not determine. */
        public static final Capacity UNSTATED = new Capacity(null, null, null);

        /**
         * A base + add-on dimension's capacity, stated in quantity terms: {@code included = total}
         * and {@code addOn = 0}.
         */
        public static Capacity ofBaseTotal(final Integer total) {
            // Example: ofBaseTotal(10) gives total 10, included 10, addOn 0; a null total gives
            // UNSTATED rather than a capacity of zero.
            return (total == null) ? UNSTATED : new Capacity(total, total, 0);
        }

        /**
         * A <em>flat</em> metered dimension: only {@code total} is licensed, and
         * {@code included}/{@code addOn} stay {@code null}.
         */
        public static Capacity ofFlatTotal(final Integer total) {
            // Example: ofFlatTotal(10) gives total 10 with included and addOn null, which tells it
            // apart from a base total.
            return (total == null) ? UNSTATED : new Capacity(total, null, null);
        }
    }

    /** The compliance verdict as stated by the license. */
    public record Compliance(String status, List<Finding> detail) {
        public Compliance {
            // Null detail becomes an empty list and any list is copied read-only; List.copyOf
            // throws if a finding is null.
            detail = (detail == null) ? List.of() : List.copyOf(detail);
        }

        public record Finding(String code, String severity, String message) {
        }
    }

    /** Thresholds for usage warnings (raw values). */
    public record Warnings(
            Integer dbTargetUtilizationWarnPct,
            Integer dbTargetUtilizationCriticalPct,
            Integer expirationNoticeDays,
            Integer staleReportingDays) {
    }

    /** Tracking configuration as stated by the license. */
    public record TrackingConfig(Boolean enabled, String endpoint, Integer reportIntervalSeconds) {
    }

    /** Renewal metadata, preserved verbatim. */
    public record Renewal(Boolean present, String supersedes, LocalDate startsAt) {
    }

    /**
     * Builder for {@link RuntimeLicense}. Fields are optional; sensible defaults apply.
     */
    public static final class Builder {
        private LicenseStatus status;
        private LicenseKind kind;
        private SourceMode sourceMode;
        private String tier;
        private String support;
        private String product;
        private Customer customer;
        private Term term;
        private Freshness freshness;
        /**
         * Collections default to empty rather than null, so the constructor's copies never see
         * null.
         */
        private Set<String> capabilities = new LinkedHashSet<>();
        private Map<String, String> modules = new LinkedHashMap<>();
        private List<String> components = List.of();
        private List<String> dbTypesList = List.of();
        /**
         * Capacities default to UNSTATED, so getters never return null and sumOf treats an unset
         * cap as contributing nothing.
         */
        private Capacity dbTypesCapacity = Capacity.UNSTATED;
        private Capacity dbTargetsCapacity = Capacity.UNSTATED;
        private String licenseRef;
        private Boolean secureAutomationEntitled;
        private Compliance compliance;
        private Warnings warnings;
        private TrackingConfig trackingConfig;
        private Renewal renewal;
        private Integer schemaVersion;
        private String keyFingerprint;
        /**
         * Stored as given without copying here; the RuntimeLicense constructor makes the copy.
         */
        private Set<String> contributingKeyFingerprints = Set.of();
        private boolean servedFromCache;

        private Builder() {
        }

        public Builder status(final LicenseStatus value) {
            this.status = value;
            return this;
        }

        public Builder kind(final LicenseKind value) {
            this.kind = value;
            return this;
        }

        public Builder sourceMode(final SourceMode value) {
            this.sourceMode = value;
            return this;
        }

        public Builder tier(final String value) {
            this.tier = value;
            return this;
        }

        public Builder support(final String value) {
            this.support = value;
            return this;
        }

        public Builder product(final String value) {
            this.product = value;
            return this;
        }

        public Builder customer(final Customer value) {
            this.customer = value;
            return this;
        }

        public Builder term(final Term value) {
            this.term = value;
            return this;
        }

        public Builder freshness(final Freshness value) {
            this.freshness = value;
            return this;
        }

        public Builder capabilities(final Set<String> value) {
            // Null clears to empty rather than being rejected; a copy is taken so later changes to
            // the caller's set do not leak in.
            this.capabilities = (value == null) ? new LinkedHashSet<>() : new LinkedHashSet<>(value);
            return this;
        }

        public Builder modules(final Map<String, String> value) {
            this.modules = (value == null) ? new LinkedHashMap<>() : new LinkedHashMap<>(value);
            return this;
        }

        public Builder components(final List<String> value) {
            // Null becomes empty; a list holding a null element throws NullPointerException from
            // List.copyOf.
            this.components = (value == null) ? List.of() : List.copyOf(value);
            return this;
        }

        public Builder dbTypesList(final List<String> value) {
            this.dbTypesList = (value == null) ? List.of() : List.copyOf(value);
            return this;
        }

        public Builder dbTypesCapacity(final Capacity value) {
            // Null maps to UNSTATED so the field is never null.
            this.dbTypesCapacity = (value == null) ? Capacity.UNSTATED : value;
            return this;
        }

        public Builder dbTargetsCapacity(final Capacity value) {
            this.dbTargetsCapacity = (value == null) ? Capacity.UNSTATED : value;
            return this;
        }

        public Builder licenseRef(final String value) {
            this.licenseRef = value;
            return this;
        }

        public Builder secureAutomationEntitled(final Boolean value) {
            this.secureAutomationEntitled = value;
            return this;
        }

        public Builder compliance(final Compliance value) {
            this.compliance = value;
            return this;
        }

        public Builder warnings(final Warnings value) {
            this.warnings = value;
            return this;
        }

        public Builder trackingConfig(final TrackingConfig value) {
            this.trackingConfig = value;
            return this;
        }

        public Builder renewal(final Renewal value) {
            this.renewal = value;
            return this;
        }

        public Builder schemaVersion(final Integer value) {
            this.schemaVersion = value;
            return this;
        }

        public Builder keyFingerprint(final String value) {
            this.keyFingerprint = value;
            return this;
        }

        public Builder contributingKeyFingerprints(final Set<String> value) {
            // Unlike the other collection setters this keeps the caller's set itself; the
            // RuntimeLicense constructor copies it on build.
            this.contributingKeyFingerprints = (value == null) ? Set.of() : value;
            return this;
        }

        public Builder servedFromCache(final boolean value) {
            this.servedFromCache = value;
            return this;
        }

        public RuntimeLicense build() {
            return new RuntimeLicense(this);
        }
    }
}
