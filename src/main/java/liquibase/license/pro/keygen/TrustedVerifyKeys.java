package liquibase.license.pro.keygen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import liquibase.Scope;

/**
 * The verify keys a signed {@code .lic} may be verified against. Only the key baked into the
 * build is trusted.
 */
public final class TrustedVerifyKeys {

    /**
     * One trusted verify key: its hex, its {@link #fingerprint()}, and where it came from.
     */
    public static final class TrustedKey {
        private final String hex;
        private final String source;

        TrustedKey(final String hex, final String source) {
            this.hex = hex;
            this.source = source;
        }

        public String hex() {
            return hex;
        }

        public String source() {
            return source;
        }

        /**
         * The stable identifier a failure names; {@code null} for an unparseable key.
         */
        public String fingerprint() {
            // Computed on each call rather than cached, so every call on an unparseable key logs
            // again.
            try {
                return KeygenShLicenseFile.fingerprint(hex);
            } catch (IllegalArgumentException e) {
                // Unparseable key: no fingerprint identifies it, so log at fine level only.
                Scope.getCurrentScope().getLog(TrustedVerifyKeys.class)
                        .fine("A trusted verify key could not be read: " + e.getMessage(), e);
                // Callers naming a failure must handle a null fingerprint.
                return null;
            }
        }
    }

    /** The verify key built into this build. */
    private static final List<String> BAKED = List.of("d3773468527b0bf13291f809b4a7f2cc71f75e74a76f85d4461bb5ef5a4ddd6b");

    private TrustedVerifyKeys() {}

    /**
     * The trusted keys, in the order they are tried. Duplicates (the same key presented twice)
     * collapse to a single entry, first occurrence (and its source) winning.
     */
    public static List<TrustedKey> all() {
        final List<TrustedKey> keys = new ArrayList<>();
        final Set<String> seen = new LinkedHashSet<>();
        for (final String baked : BAKED) {
            // Deduplication compares keys case-insensitively, but the key is kept with its
            // original case, as first seen.
            if (seen.add(baked.toLowerCase(Locale.ROOT))) {
                keys.add(new TrustedKey(baked, "built into this Liquibase build"));
            }
        }
        return keys;
    }

    /**
     * The hex forms {@link KeygenShLicenseFile#verify} consumes, in try order.
     */
    public static List<String> hexKeys() {
        final List<String> hex = new ArrayList<>();
        // Order follows all(), which is the order verify tries the keys in.
        all().forEach(key -> hex.add(key.hex()));
        return hex;
    }
}
