/*
 * Builds the plain-text license status report from a runtime license, a command verdict, the
 * configured source, the trusted keys and a clock. render appends lines to one shared list through
 * a fixed sequence of section helpers, then joins them with the platform line separator, so output
 * order is call order. Labelled values go through add, which drops null or blank values, passes
 * the text through ProducerText.safe and pads the label to a fixed column. With a null license the
 * status, commands, source, endpoint, trusted-key and notice sections still render, while the
 * identity, date, grant and compliance sections return early.
 */
package liquibase.license.pro.keygen;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Renders the self-service license status report.
 *
 * <p>Fields a license does not carry are omitted rather than faked.
 */
public final class LicenseStatusReport {

    /** Label column width. */
    static final int LABEL_WIDTH = 19;

    /**
     * Labels are padded by labelled to LABEL_WIDTH, so "Status:" (7 characters) is followed by 12
     * spaces before its value.
     */
    private static final String STATUS = "Status:";
    private static final String COMMANDS = "Commands:";
    private static final String REASON = "Reason:";
    private static final String CODE = "Code:";
    private static final String WHAT_TO_DO = "What to do:";
    private static final String SOURCE = "Source:";
    private static final String LICENSE_ENDPOINT = "License endpoint:";
    private static final String ISSUED_TO = "Issued to:";
    private static final String PRODUCT = "Product:";
    private static final String TIER = "Tier:";
    private static final String SUPPORT = "Support:";
    private static final String VERIFIED_BY_KEY = "Verified by key:";
    private static final String TERM_STARTS = "Term starts:";
    private static final String LICENSE_EXPIRES = "License expires:";
    private static final String GRACE_PERIOD = "Grace period:";
    private static final String THIS_COPY_EXPIRES = "This copy expires:";
    private static final String FILE_WINDOW_ENDS = "File window ends:";
    private static final String CAPABILITIES = "Capabilities:";
    private static final String MODULES = "Modules:";
    private static final String COMPONENTS = "Components:";
    private static final String DATABASE_TYPES = "Database types:";
    private static final String DB_TYPES = "DB types:";
    private static final String DB_TARGETS = "DB targets:";
    private static final String COMPLIANCE = "Compliance:";
    private static final String LICENSE_SERVICE = "License service:";
    private static final String TRUSTED_VERIFY_KEYS = "Trusted verify keys:";
    private static final String NOTICES = "Notices:";
    private static final String LICENSE_TYPE = "License type:";
    private static final String UNLICENSED = "unlicensed";
    private static final String ALLOWED = "allowed";
    private static final String REFUSED = "refused";
    private static final String NONE_CONFIGURED = "none configured";
    private static final String NO_TRUSTED_KEYS = "(none built into this Liquibase build)";
    private static final String UNREADABLE_KEY = "(the build's key could not be read)";
    private static final String UNKNOWN_CUSTOMER = "unknown";
    private static final String NO_STATED_END_DATE = "no stated end date";
    private static final String COMPLIANCE_PENDING = "pending";
    private static final String TEST_LICENSE = "TEST license - for internal demos and tests, not for production use";
    /**
     * Shown as the Code line when a refusal has a null error code, which is what Refusal.untyped
     * produces.
     */
    private static final String UNTYPED_REFUSAL_CODE = "LB-LIC-0003";

    // Provenance qualifiers for the Source line.
    private static final String FROM_ENDPOINT = "license-access endpoint %s";
    /**
     * Used for a file-sourced license whose note does not already start like a path, giving "local
     * license file (from X)".
     */
    private static final String FROM_FILE = "local license file (from %s)";
    private static final String FROM_PRE_6_KEY = "pre-6 license key (from %s)";
    private static final String FROM_KEY = "license key (from %s)";
    /**
     * Appends ", pre-6 format" to a note that already reads as a license file path, for legacy
     * licenses read in key mode.
     */
    private static final String PRE_6_PATH = "%s, pre-6 format";

    private static final String GRACE_DAYS = "%d days after expiry";

    /**
     * Filled as total, included, add-on; a capacity of 10 with 8 included and 2 add-on renders "10
     * (8 included + 2 add-on)".
     */
    private static final String CAPACITY_SPLIT = "%d (%d included + %d add-on)";
    /**
     * Module, key and notice rows are appended directly rather than through add, so they are
     * indented by two spaces and not padded to the label column.
     */
    private static final String MODULE_ROW = "  %s: %s";
    private static final String KEY_ROW = "  %s - %s";
    private static final String NOTICE_ROW = "  [%s] %s";

    // Freshness: the sentence answers "what do I do about this?" for the source it was read from.
    private static final String REFRESH_FILE =
            "download the license file again then; the license term is unaffected";
    /**
     * Chosen when the clock is already past the file's freshness window, so the advice drops the
     * word "then".
     */
    private static final String REFRESH_FILE_ALREADY_STALE =
            "download the license file again; the license term is unaffected";
    /**
     * Chosen when the endpoint license was served from cache; REFRESH_ENDPOINT covers a live
     * endpoint read.
     */
    private static final String REFRESH_CACHE = "refreshes once the endpoint next supplies a license";
    private static final String REFRESH_ENDPOINT = "refreshed automatically from the endpoint";

    private static final String INDENT = "  ";
    private static final String LIST_SEPARATOR = ", ";

    /**
     * All members are static; the class is never instantiated.
     */
    private LicenseStatusReport() {
    }

    /**
     * Render the report for a resolved license.
     *
     * @param licence          the runtime license the engine enforces
     * @param verdict          the command-time verdict (status, notices, refusal)
     * @param source           the display-worthy source of the launch preference (path, URL, or free note)
     * @param sourceMode       the mode the launch preference selected
     * @param endpointFallback the endpoint fallback, if any
     * @param trustedKeys      the verify keys this build trusts
     * @param now              the clock at the time of the read
     */
    public static String render(RuntimeLicense licence, LicenseVerdict verdict, String source, SourceMode sourceMode,
                                String endpointFallback, List<TrustedVerifyKeys.TrustedKey> trustedKeys, Instant now) {
        List<String> lines = new ArrayList<>();

        addVerdict(licence, verdict, lines);
        addTestLicense(licence, lines);
        addSource(licence, source, sourceMode, lines);
        // The endpoint line appears only when the fallback description is non-blank, since add
        // drops null or blank values.
        add(lines, LICENSE_ENDPOINT, LicenseProvenance.fellBackToNode(endpointFallback));
        addIdentity(licence, lines);
        addDates(licence, verdict, now, lines);
        addGrants(licence, lines);
        addCompliance(licence, lines);
        addTrustedKeys(trustedKeys, lines);
        addNotices(verdict, lines);

        // Joining rather than appending separators leaves no trailing line break.
        return String.join(System.lineSeparator(), lines);
    }

    private static void addVerdict(RuntimeLicense licence, LicenseVerdict verdict, List<String> lines) {
        LicenseStatus status = verdict == null ? null : verdict.status();
        // A null license forces "unlicensed" even when the verdict carries a status; otherwise the
        // enum name is lowercased, so VALID prints "valid".
        add(lines, STATUS, licence == null || status == null ? UNLICENSED : status.name().toLowerCase(Locale.ROOT));
        // A missing verdict is reported as refused, because only a verdict with no refusal counts
        // as allowed.
        add(lines, COMMANDS, verdict != null && verdict.allowed() ? ALLOWED : REFUSED);
        LicenseVerdict.Refusal refusal = verdict == null ? null : verdict.refusal();
        if (refusal != null) {
            add(lines, REASON, refusal.message());
            // A cause that arrived untyped has no code of its own: surface the generic
            // license code rather than dropping the line.
            add(lines, CODE, refusal.errorCode() == null ? UNTYPED_REFUSAL_CODE : refusal.errorCode());
            add(lines, WHAT_TO_DO, refusal.suggestion());
        }
    }

    private static void addTestLicense(RuntimeLicense licence, List<String> lines) {
        // Marked as a test license when either the signing key or any contributing key matches the
        // development key's fingerprint.
        if (licence != null
                && (DevVerifyKey.FINGERPRINT.equals(licence.keyFingerprint())
                || licence.contributingKeyFingerprints().contains(DevVerifyKey.FINGERPRINT))) {
            add(lines, LICENSE_TYPE, TEST_LICENSE);
        }
    }

    private static void addSource(RuntimeLicense licence, String source, SourceMode sourceMode, List<String> lines) {
        if (licence == null) {
            // With no license read, the source is described from the launch preference's mode
            // instead of the license's own mode.
            add(lines, SOURCE, isStated(source) ? described(sourceMode, source) : NONE_CONFIGURED);
            return;
        }
        // A blank or null source becomes "none configured" so the Source line is always present
        // for a read license.
        String named = isStated(source) ? source : NONE_CONFIGURED;
        if (licence.sourceMode() == SourceMode.LOCAL_FILE) {
            // A note starting with "License file '" is shown unchanged; any other note is wrapped
            // as a local license file.
            add(lines, SOURCE, isPath(named) ? named : String.format(FROM_FILE, named));
        } else if (licence.sourceMode() == SourceMode.KEY) {
            boolean legacy = licence.kind() == LicenseKind.LEGACY;
            if (isPath(named)) {
                add(lines, SOURCE, legacy ? String.format(PRE_6_PATH, named) : named);
            } else {
                // Key sources that are not path notes are described as a license key, with the
                // pre-6 wording for legacy licenses.
                String keyDescriptor = legacy ? String.format(FROM_PRE_6_KEY, named) : String.format(FROM_KEY, named);
                add(lines, SOURCE, keyDescriptor);
            }
        } else if (licence.sourceMode() == SourceMode.ENDPOINT) {
            String cached = LicenseProvenance.servedFromCache(licence);
            // When a cache description is returned, it is appended in parentheses after the
            // endpoint text.
            add(lines, SOURCE, String.format(FROM_ENDPOINT, named)
                    + (cached == null ? "" : " (" + cached + ")"));
        } else {
            // Any other source mode shows the source note as given.
            add(lines, SOURCE, named);
        }
    }

    /** How a source named before any license was read is described. */
    private static String described(SourceMode sourceMode, String source) {
        if (sourceMode == SourceMode.ENDPOINT) {
            return String.format(FROM_ENDPOINT, source);
        }
        if (sourceMode == SourceMode.KEY) {
            return String.format(FROM_KEY, source);
        }
        // For a local-file mode a path note is returned as is; any other mode, including null,
        // returns the source unchanged.
        return sourceMode == SourceMode.LOCAL_FILE && !isPath(source) ? String.format(FROM_FILE, source) : source;
    }

    /**
     * Whether a {@code Source} note opens with a license file path.
     */
    private static boolean isPath(String source) {
        // A plain prefix check; a null source is never a path.
        return source != null && source.startsWith("License file '");
    }

    private static void addIdentity(RuntimeLicense licence, List<String> lines) {
        if (licence == null) {
            return;
        }
        // Identity fields that are null or blank are omitted by add, except the customer, which
        // falls back to "unknown".
        add(lines, ISSUED_TO, customerOf(licence));
        add(lines, PRODUCT, licence.product());
        add(lines, TIER, licence.tier());
        add(lines, SUPPORT, licence.support());
        add(lines, VERIFIED_BY_KEY, licence.keyFingerprint());
    }

    private static void addDates(RuntimeLicense licence, LicenseVerdict verdict, Instant now, List<String> lines) {
        if (licence == null) {
            return;
        }
        RuntimeLicense.Term term = licence.term();
        if (term != null && term.startsAt() != null) {
            add(lines, TERM_STARTS, term.startsAt().toString());
        }
        // Unlike the start date, the expiry line is always present, reading "no stated end date"
        // when the term or its expiry is missing.
        add(lines, LICENSE_EXPIRES, term == null || term.expiresAt() == null ? NO_STATED_END_DATE
                : term.expiresAt().toString());
        if (term != null && term.graceDays() != null) {
            add(lines, GRACE_PERIOD, String.format(GRACE_DAYS, term.graceDays()));
        }
        RuntimeLicense.Freshness freshness = licence.freshness();
        // No freshness line is shown without a stale-after instant.
        if (freshness == null || freshness.staleAfter() == null) {
            return;
        }
        String label;
        // Only file and endpoint sources have a freshness window worth reporting; key-sourced
        // licenses stop here.
        if (licence.sourceMode() == SourceMode.LOCAL_FILE) {
            label = FILE_WINDOW_ENDS;
        } else if (licence.sourceMode() == SourceMode.ENDPOINT) {
            label = THIS_COPY_EXPIRES;
        } else {
            return;
        }
        // An expired license gets the date without refresh advice.
        if (verdict == null || verdict.status() != LicenseStatus.EXPIRED) {
            // A null verdict is not treated as expired, so it still gets refresh advice.
            add(lines, label, day(freshness.staleAfter()) + " (" + refreshAdvice(licence, freshness, now) + ")");
        } else {
            add(lines, label, day(freshness.staleAfter()));
        }
    }

    private static String refreshAdvice(RuntimeLicense licence, RuntimeLicense.Freshness freshness, Instant now) {
        if (licence.sourceMode() == SourceMode.LOCAL_FILE) {
            // Reached only for file or endpoint licenses, because addDates returns before calling
            // this for other modes.
            return freshness.isPastItsWindow(now) ? REFRESH_FILE_ALREADY_STALE : REFRESH_FILE;
        }
        // The remaining mode here is the endpoint, where advice depends on whether this copy came
        // from cache.
        return licence.servedFromCache() ? REFRESH_CACHE : REFRESH_ENDPOINT;
    }

    private static void addGrants(RuntimeLicense licence, List<String> lines) {
        if (licence == null) {
            return;
        }
        // Capabilities are copied into a new list because addList takes a List.
        addList(lines, CAPABILITIES, new ArrayList<>(licence.capabilities()));
        addModules(licence.modules(), lines);
        addList(lines, COMPONENTS, licence.components());
        // The listed database types and the database-type capacity are separate lines; either may
        // be absent.
        addList(lines, DATABASE_TYPES, licence.dbTypesList());
        addCapacity(lines, DB_TYPES, licence.dbTypesCapacity());
        addCapacity(lines, DB_TARGETS, licence.dbTargetsCapacity());
    }

    private static void addModules(Map<String, String> modules, List<String> lines) {
        if (modules == null || modules.isEmpty()) {
            return;
        }
        // The header is added only when there is at least one module, followed by one row per
        // entry in the map's iteration order.
        lines.add(MODULES);
        modules.forEach((id, edition) -> lines.add(String.format(MODULE_ROW, ProducerText.safe(id), ProducerText.safe(edition))));
    }

    /** Omitted entirely when the producer stated no ceiling, not shown as "unlimited". */
    private static void addCapacity(List<String> lines, String label, RuntimeLicense.Capacity capacity) {
        // A capacity with no total is omitted even if its included or add-on parts are stated.
        if (capacity == null || capacity.total() == null) {
            return;
        }
        // The breakdown is only shown when there is a positive add-on.
        boolean split = capacity.included() != null && capacity.addOn() != null && capacity.addOn() > 0;
        // Without a positive add-on only the total is printed, so 10 with 0 add-on shows just
        // "10".
        add(lines, label, split
                ? String.format(CAPACITY_SPLIT, capacity.total(), capacity.included(), capacity.addOn())
                : String.valueOf(capacity.total()));
    }

    private static void addCompliance(RuntimeLicense licence, List<String> lines) {
        if (licence == null || licence.sourceMode() != SourceMode.ENDPOINT) {
            // Compliance is only reported for endpoint-sourced licenses
            return;
        }
        RuntimeLicense.Compliance compliance = licence.compliance();
        String status = compliance == null ? null : compliance.status();
        // A status that LicenseNotices does not accept as a stated compliance value, including
        // null, is shown as "pending".
        add(lines, COMPLIANCE, LicenseNotices.statesCompliance(status) ? status : COMPLIANCE_PENDING);
    }

    private static void addTrustedKeys(List<TrustedVerifyKeys.TrustedKey> trustedKeys, List<String> lines) {
        // The header is always present, so the report states when no keys are built in.
        lines.add(TRUSTED_VERIFY_KEYS);
        if (trustedKeys == null || trustedKeys.isEmpty()) {
            lines.add(INDENT + NO_TRUSTED_KEYS);
            return;
        }
        for (TrustedVerifyKeys.TrustedKey key : trustedKeys) {
            String fingerprint = key.fingerprint();
            // A key whose fingerprint is null is listed with a fixed note instead, keeping one row
            // per key.
            lines.add(String.format(KEY_ROW, fingerprint == null ? UNREADABLE_KEY : fingerprint, key.source()));
        }
    }

    private static void addNotices(LicenseVerdict verdict, List<String> lines) {
        // A null verdict yields no notices section at all.
        List<LicenseNotice> notices = verdict == null ? List.of() : verdict.notices();
        if (notices.isEmpty()) {
            return;
        }
        lines.add(NOTICES);
        for (LicenseNotice notice : notices) {
            // The level's enum name is lowercased inside brackets, so a level named X prints as "
            // [x] text".
            lines.add(String.format(NOTICE_ROW, notice.level().name().toLowerCase(Locale.ROOT), notice.text()));
        }
    }

    /**
     * Render the short report when there is no runtime license to describe: it states the
     * license service, whether commands are allowed, and why.
     */
    public static String renderWithoutRuntimeLicense(String serviceName, boolean allowed, String reason) {
        // Always three lines, built with labelled directly, so none of these lines is dropped or
        // passed through ProducerText.safe.
        return String.join(
                System.lineSeparator(),
                labelled(LICENSE_SERVICE, serviceName),
                labelled(COMMANDS, allowed ? ALLOWED : REFUSED),
                labelled(REASON, reason));
    }

    private static String customerOf(RuntimeLicense licence) {
        RuntimeLicense.Customer customer = licence.customer();
        // The customer name is preferred, then the customer id; if both are null or blank,
        // "unknown" is shown.
        if (customer == null) {
            return UNKNOWN_CUSTOMER;
        }
        if (isStated(customer.customerName())) {
            return customer.customerName();
        }
        return isStated(customer.customerId()) ? customer.customerId() : UNKNOWN_CUSTOMER;
    }

    private static void addList(List<String> lines, String label, List<String> values) {
        if (values != null && !values.isEmpty()) {
            // Values are joined with ", " in list order; a null or empty list adds no line.
            add(lines, label, String.join(LIST_SEPARATOR, values));
        }
    }

    private static void add(List<String> lines, String label, String value) {
        // The value is made safe before padding, so producer text cannot add line breaks or markup
        // to the report.
        if (isStated(value)) {
            lines.add(labelled(label, ProducerText.safe(value)));
        }
    }

    private static String labelled(String label, String value) {
        // The width is built into the format, giving "%-19s%s"; a label of 19 characters or more
        // gets no padding.
        return String.format("%-" + LABEL_WIDTH + "s%s", label, value);
    }

    /** Show the instant as its UTC calendar day. */
    private static String day(Instant instant) {
        // The day is taken in UTC, so an instant late in the evening in a zone west of UTC can
        // show the following day.
        return LocalDate.ofInstant(instant, ZoneOffset.UTC).toString();
    }

    private static boolean isStated(String value) {
        // Whitespace-only text counts as not stated, the same as null.
        return value != null && !value.isBlank();
    }
}
