package liquibase.license.pro.keygen;

import com.dradedex.liquibase.ext.config.KeygenLicenseConfiguration;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Ed25519 public key used to verify the signatures attached to development license files.
 * <p>
 * Some internal license files are signed with a "development" key, which this class adds to the
 * {@link TrustedVerifyKeys} only while {@code TRUST_DEVELOPMENT_KEY} (see {@link KeygenLicenseConfiguration}) is
 * set to {@code true}.
 *
 * @see TrustedVerifyKeys
 */
public final class DevVerifyKey {

    /**
     * The key as hex text; FINGERPRINT and every TrustedKey built from it derive from this string,
     * so changing it changes which licences are recognised as development-signed.
     */
    static final String HEX = "9236c50dc5e77e49d3eabf8bb577ad5b0c08fc502dec3b949d367352cd505e92";

    /**
     * Fingerprint of {@link #HEX}, computed once. Lets callers identify a licence signed by this key, which is held to
     * its exact stated term.
     */
    static final String FINGERPRINT = KeygenShLicenseFile.fingerprint(HEX);

    /**
     * Each flag makes its warning print at most once per JVM, however many times the keys are
     * listed; compareAndSet keeps that true across threads.
     */
    private static final AtomicBoolean WARNED_ENABLED = new AtomicBoolean();
    private static final AtomicBoolean WARNED_MALFORMED = new AtomicBoolean();

    private DevVerifyKey() {
    }

    /**
     * The verify keys this build trusts to sign license files: always the keys in {@link TrustedVerifyKeys}, plus the
     * development key while it is enabled.
     */
    public static List<TrustedVerifyKeys.TrustedKey> trustedKeys() {
        // A fresh list on every call, so adding the development key never changes what
        // TrustedVerifyKeys.all() returns.
        List<TrustedVerifyKeys.TrustedKey> keys = new ArrayList<>(TrustedVerifyKeys.all());
        if (developmentKeyEnabled()) {
            if (WARNED_ENABLED.compareAndSet(false, true)) {
                LicenseConsole.warn("This build trusts the development verify key. Licences it signed are for internal "
                        + "demos and tests only.");
            }
            // Added after the release keys, so they come first in the list.
            keys.add(new TrustedVerifyKeys.TrustedKey(HEX, "development key, enabled by an internal setting"));
        }
        return keys;
    }

    /**
     * Whether {@code TRUST_DEVELOPMENT_KEY} enables the development key. Reads the value fresh each time. A value that
     * is not a boolean enables nothing, and a warning says so once.
     */
    private static boolean developmentKeyEnabled() {
        try {
            // Boolean.TRUE.equals treats a null or unset value as disabled.
            return Boolean.TRUE.equals(KeygenLicenseConfiguration.TRUST_DEVELOPMENT_KEY.getCurrentValue());
        } catch (IllegalArgumentException e) {
            if (WARNED_MALFORMED.compareAndSet(false, true)) {
                LicenseConsole.warn(KeygenLicenseConfiguration.TRUST_DEVELOPMENT_KEY.getKey()
                        + " is not true or false; trusting the release key only.");
            }
            return false;
        }
    }

    /**
     * Why a licence must not be honoured under its own term, or {@code null} if nothing disqualifies it.
     * <p>
     * Only a licence signed by the development key, while that key is enabled, is checked: it must start on the day
     * it is read or earlier, and end, grace included, no later than one calendar month after it starts.
     */
    static String termRefusal(RuntimeLicense licence, LocalDate today) {
        // Licences from any other key, or this key while it is disabled, are never limited here.
        if (!FINGERPRINT.equals(licence.keyFingerprint()) || !developmentKeyEnabled()) {
            return null;
        }
        RuntimeLicense.Term term = licence.term();
        LocalDate start = term == null ? null : term.startsAt();
        // Only a consolidated licence may borrow its start from when it was obtained; any other
        // kind without a start is refused below.
        if (start == null && licence.kind() == LicenseKind.CONSOLIDATED
                && licence.freshness() != null && licence.freshness().obtainedAt() != null) {
            // A consolidated licence without a stated start is taken to start when it was obtained.
            start = LocalDate.ofInstant(licence.freshness().obtainedAt(), ZoneOffset.UTC);
        }
        // A missing term passes null dates and zero grace, which the overload refuses as
        // unbounded.
        return termRefusal(start, term == null ? null : term.expiresAt(),
                term == null ? 0 : term.graceDaysOrZero(), today);
    }

    /**
     * The refusal as a pure function of its inputs: a term must be bounded on both ends, must not open in the future,
     * and must not outlive one month. A {@code null} start or end is a refusal.
     */
    static String termRefusal(LocalDate start, LocalDate expiresAt, int graceDays, LocalDate today) {
        if (start == null || expiresAt == null) {
            return "it states no start or no end date, so its term cannot be bounded";
        }
        // A start of exactly today is allowed; only a later day is refused.
        if (start.isAfter(today)) {
            return "it starts on " + start + ", after today (" + today + ")";
        }
        // Negative grace is clamped to zero, so it can never shorten the term below its stated
        // end.
        LocalDate end = expiresAt.plusDays(Math.max(0, graceDays));
        // plusMonths clamps to the month's last day: a start on 31 January gives a latest end of
        // 28 or 29 February.
        LocalDate latest = start.plusMonths(1);
        // Ending exactly on the latest day passes; for example, a start on 1 March with an end on
        // 25 March and 7 grace days reaches 1 April, which passes, while 8 grace days reach 2
        // April, which is refused.
        if (end.isAfter(latest)) {
            return "grace included it runs to " + end + ", past " + latest + ", one calendar month from its start on "
                    + start;
        }
        return null;
    }

    /**
     * Clears the one-time warnings so tests can observe them firing more than once.
     */
    static void forgetWarnings() {
        // Only tests need this, since the flags otherwise stay set for the life of the JVM.
        WARNED_ENABLED.set(false);
        WARNED_MALFORMED.set(false);
    }

    /**
     * The hex keys this build trusts. Reflects whether the development key is currently trusted.
     */
    public static List<String> hexKeys() {
        List<String> hex = new ArrayList<>();
        // Goes through trustedKeys(), so the same one-time warning and enablement check apply.
        trustedKeys().forEach(key -> hex.add(key.hex()));
        return hex;
    }
}
