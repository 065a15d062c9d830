package liquibase.license.pro.keygen;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import liquibase.Scope;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.license.pro.keygen.exception.LicenseFileException;
import liquibase.license.pro.keygen.exception.LicenseVerifyKeyException;
import liquibase.license.pro.keygen.exception.UntrustedLicenseKeyException;

/**
 * A signed Keygen.sh license file (signing scheme `base64+ed25519`).
 *
 * <p>The armored file carries a base64-encoded JSON envelope holding the base64-encoded
 * JSON-API dataset (`data`, `included`, `meta`) and the base64-encoded Ed25519 signature
 * over the message `license/<enc>`. The envelope must state `alg` as `base64+ed25519`, and
 * the signature is verified against the keys chosen by the caller. The caller hands in the
 * complete list of trusted keys and the file is genuine when ANY of them verifies it. One
 * trusted key and several trusted keys take the same path.
 *
 * <pre>{@code
 * -----BEGIN LICENSE FILE-----
 * <base64 of {"alg": "base64+ed25519", "enc": "<base64 JSON dataset>", "sig": "<base64>"}>
 * -----END LICENSE FILE-----
 * }</pre>
 *
 * <p>The verification runs with {@code Signature.getInstance("Ed25519")}.
 *
 * <p>Verification keys arrive as the 32 raw Ed25519 public key bytes in hex. Each is wrapped
 * into an SPKI structure with the constant prefix {@link #ED25519_SPKI_PREFIX} before it is
 * loaded as a verification key or fingerprinted.
 */
public final class KeygenShLicenseFile {

    /**
     * The armor markers are matched exactly, case and dashes included, after the content is
     * stripped.
     */
    private static final String HEADER = "-----BEGIN LICENSE FILE-----";
    private static final String FOOTER = "-----END LICENSE FILE-----";

    /**
     * Any other alg value is refused before any signature work, even one that is otherwise well
     * formed.
     */
    private static final String SUPPORTED_ALG = "base64+ed25519";
    /**
     * The signed message is this prefix plus the enc text exactly as it appears in the envelope,
     * not its decoded bytes, so enc must never be re-encoded before verifying.
     */
    private static final String SIGNING_PREFIX = "license/";

    // Fields a signed license file must state as non-blank text.
    private static final List<String> REQUIRED_ENVELOPE_FIELDS = List.of("enc", "sig", "alg");

    // A raw Ed25519 public key is the 32 bytes of the encoded curve point.
    private static final int ED25519_RAW_KEY_BYTES = 32;

    /**
     * The byte order mark that may precede the armored file.
     */
    private static final String BYTE_ORDER_MARK = "\uFEFF";

    /**
     * The DER prefix every Ed25519 SubjectPublicKeyInfo starts with: the AlgorithmIdentifier
     * (SEQUENCE, algorithm id-Ed25519) followed by the BIT STRING header. Constant for every
     * Ed25519 public key, it wraps the 32 raw key bytes into the SPKI structure the JDK key
     * factory consumes.
     */
    private static final byte[] ED25519_SPKI_PREFIX =
            HexFormat.of().parseHex("302a300506032b6570032100");

    /**
     * Shared across calls; reading a tree through a configured ObjectMapper does not change its
     * state.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JsonNode dataset;
    private final Set<String> entitlementCodes;
    private final Instant fileWindowStart;
    private final Instant fileWindowEnd;
    private final String keyFingerprint;

    private KeygenShLicenseFile(JsonNode dataset, Set<String> entitlementCodes,
                                Instant fileWindowStart, Instant fileWindowEnd,
                                String keyFingerprint) {
        this.dataset = dataset;
        // Wrapped read-only so the set returned by getEntitlementCodes cannot be changed by
        // callers.
        this.entitlementCodes = Collections.unmodifiableSet(entitlementCodes);
        this.fileWindowStart = fileWindowStart;
        this.fileWindowEnd = fileWindowEnd;
        this.keyFingerprint = keyFingerprint;
    }

    /**
     * Whether the content starts with the license file header, after surrounding whitespace
     * and an optional byte order mark.
     */
    public static boolean isLicenseFile(String content) {
        // Null is answered false rather than thrown, so callers can probe any content.
        return content != null && unarmoredStart(content).startsWith(HEADER);
    }

    /** The stripped content with a leading byte order mark removed. */
    private static String unarmoredStart(String content) {
        // Stripped before and after removing the mark, so whitespace on either side of it is
        // tolerated.
        String stripped = content.strip();
        return stripped.startsWith(BYTE_ORDER_MARK)
                ? stripped.substring(BYTE_ORDER_MARK.length()).strip()
                : stripped;
    }

    /**
     * Verifies the armored file against the trusted keys and decodes its dataset.
     *
     * <p>The trusted keys are the complete list of keys the calling context trusts. Each
     * entry is one raw 32-byte Ed25519 public key, hex-encoded. The file is genuine when the
     * signature verifies with at least one of the trusted keys; how many keys are listed
     * changes nothing about that rule.
     *
     * @param locationName the artifact location, named in the reason a file is refused
     * @throws IllegalArgumentException when no trusted key is listed
     * @throws LicenseFileException when the input is absent, not a license file, or
     *                              malformed; {@code LB-LIC-0005} or {@code LB-LIC-0006}
     * @throws UntrustedLicenseKeyException when no trusted key verifies the signature.
     *                              The exception carries the fingerprints that were tried;
     *                              {@code LB-LIC-0004}
     * @throws LicenseVerifyKeyException when none of the listed keys yielded one usable
     *                              verification key; {@code LB-LIC-0009}
     */
    public static KeygenShLicenseFile verify(String armoredFile, List<String> trustedPublicKeysHex,
                                             String locationName)
            throws LicenseFileException, UntrustedLicenseKeyException, LicenseVerifyKeyException {
        // An empty list is a caller error rather than an untrusted file, so it is not reported
        // with a license error code.
        if (trustedPublicKeysHex == null || trustedPublicKeysHex.isEmpty()) {
            throw new IllegalArgumentException("At least one trusted verification key is required");
        }
        // Resolve each listed key to a verification key and its fingerprint. An entry that is
        // not a usable key is reported and left out, and the keys behind it are still tried.
        List<PublicKey> trustedKeys = new ArrayList<>();
        List<String> fingerprints = new ArrayList<>();
        // Keys and fingerprints are added together, so index i of both lists always refers to the
        // same listed key.
        for (String keyHex : trustedPublicKeysHex) {
            try {
                byte[] raw = decodeRawPublicKey(keyHex);
                trustedKeys.add(loadEd25519PublicKey(raw));
                fingerprints.add(fingerprintOf(raw));
            } catch (IllegalArgumentException e) {
                Scope.getCurrentScope().getLog(KeygenShLicenseFile.class).warning(
                        "Ignoring an unusable license verify key: " + e.getMessage()
                                + " The remaining keys are still tried.");
            }
        }
        // Checked before the file is parsed, so a list with no usable key is reported even when
        // the file is also broken.
        if (trustedKeys.isEmpty()) {
            throw LiquibaseErrors.enrich(new LicenseVerifyKeyException(), "LB-LIC-0009");
        }
        JsonNode envelope = parseEnvelope(armoredFile, locationName);

        // parseEnvelope already guarantees non-blank text for alg, enc and sig, so asText never
        // yields a missing-node default here.
        String alg = envelope.path("alg").asText();
        if (!SUPPORTED_ALG.equals(alg)) {
            throw LiquibaseErrors.enrich(new LicenseFileException(), "LB-LIC-0005", alg);
        }

        String enc = envelope.path("enc").asText();
        byte[] signature = decodeSignature(envelope.path("sig").asText(), locationName);
        // For example enc "eyJ9" is verified as the UTF-8 bytes of "license/eyJ9".
        byte[] signedBytes = (SIGNING_PREFIX + enc).getBytes(StandardCharsets.UTF_8);

        // Any one trusted key verifying the signature is enough; when none does, every
        // fingerprint that was tried is named in the error.
        for (int i = 0; i < trustedKeys.size(); i++) {
            // The first key that verifies wins, and its fingerprint is the one recorded on the
            // result.
            if (signatureVerifies(trustedKeys.get(i), signedBytes, signature, fingerprints.get(i))) {
                // The dataset is decoded only after the signature has been checked, so no unsigned
                // content is ever parsed.
                return decodeDataset(enc, fingerprints.get(i), locationName);
            }
        }
        // Reached both when every signature check fails and when every key threw during the check.
        throw LiquibaseErrors.enrich(new UntrustedLicenseKeyException().withTriedFingerprints(fingerprints),
                "LB-LIC-0004", locationName, String.join(", ", fingerprints));
    }

    /**
     * The fingerprint a listed key yields: the lowercase-hex SHA-256 of the lowercase hex
     * text of its SubjectPublicKeyInfo.
     *
     * @throws IllegalArgumentException when the key is not valid hex of 32 bytes
     */
    public static String fingerprint(String publicKeyHex) {
        return fingerprintOf(decodeRawPublicKey(publicKeyHex));
    }

    /** The entitlement codes enabled by the file. */
    public Set<String> getEntitlementCodes() {
        return entitlementCodes;
    }

    /** The fingerprint of the trusted key that verified the file. */
    public String getKeyFingerprint() {
        return keyFingerprint;
    }

    /** The decoded JSON-API dataset. */
    public JsonNode getDataset() {
        return dataset;
    }

    /** The decoded `data.attributes` of the license object, or a missing node when absent. */
    public JsonNode getLicenseAttributes() {
        return dataset.path("data").path("attributes");
    }

    /** The `meta.issued` instant of the file, or null when the file states no window. */
    public Instant getFileWindowStart() {
        return fileWindowStart;
    }

    /** The `meta.expiry` instant of the file, or null when the file states no window. */
    public Instant getFileWindowEnd() {
        return fileWindowEnd;
    }

    private static JsonNode parseEnvelope(String armoredFile, String locationName) throws LicenseFileException {
        String content = armoredFile == null ? "" : unarmoredStart(armoredFile);
        // The length check rejects content too short to hold both markers without overlapping
        // them.
        if (!content.startsWith(HEADER) || !content.endsWith(FOOTER)
                || content.length() < HEADER.length() + FOOTER.length()) {
            throw LiquibaseErrors.enrich(new LicenseFileException(), "LB-LIC-0006", locationName,
                    "missing BEGIN/END LICENSE FILE markers");
        }
        // All whitespace, including line breaks inside the body, is dropped before decoding, since
        // the basic decoder rejects it.
        String base64 = content.substring(HEADER.length(), content.length() - FOOTER.length())
                .replaceAll("\\s", "");
        JsonNode envelope;
        try {
            envelope = MAPPER.readTree(Base64.getDecoder().decode(base64));
        } catch (IOException | IllegalArgumentException e) {
            throw LiquibaseErrors.enrich(new LicenseFileException(), "LB-LIC-0006", e,
                    new Object[]{locationName, "the payload is not base64-encoded JSON"});
        }
        // A field that is present but numeric, null or blank is refused the same way as one that
        // is missing.
        for (String field : REQUIRED_ENVELOPE_FIELDS) {
            if (!envelope.hasNonNull(field)
                    || !envelope.path(field).isTextual()
                    || envelope.path(field).asText().isBlank()) {
                throw LiquibaseErrors.enrich(new LicenseFileException(), "LB-LIC-0006", locationName,
                        "the payload states no '" + field + "'");
            }
        }
        return envelope;
    }

    private static byte[] decodeSignature(String sigBase64, String locationName) throws LicenseFileException {
        try {
            // The basic decoder is strict: URL-safe characters or embedded line breaks make this
            // fail.
            return Base64.getDecoder().decode(sigBase64);
        } catch (IllegalArgumentException e) {
            throw LiquibaseErrors.enrich(new LicenseFileException(), "LB-LIC-0006", e,
                    new Object[]{locationName, "the signature is not standard base64"});
        }
    }

    /**
     * True exactly when the signature verifies with this key. A key that cannot be used for
     * the check is logged and counts as not verifying, so the remaining keys are still tried.
     */
    private static boolean signatureVerifies(PublicKey publicKey, byte[] signedBytes, byte[] signature,
                                             String fingerprint) {
        // A fresh Signature per key, since a Signature object holds state between initVerify and
        // verify.
        Signature verifier = newEd25519Verifier();
        try {
            verifier.initVerify(publicKey);
            verifier.update(signedBytes);
            return verifier.verify(signature);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Scope.getCurrentScope().getLog(KeygenShLicenseFile.class).fine(
                    "The license verify key " + fingerprint + " could not be used to check the"
                            + " signature; the remaining keys are still tried", e);
            return false;
        }
    }

    private static Signature newEd25519Verifier() {
        try {
            return Signature.getInstance("Ed25519");
        } catch (NoSuchAlgorithmException e) {
            throw new UnexpectedLiquibaseException(
                    "This JVM has no security provider that can verify Ed25519 signatures, so no license"
                            + " file can be verified here", e);
        }
    }

    /**
     * The raw 32 public key bytes behind a listed key, read strictly: anything but plain hex
     * of exactly 32 bytes, after stripping surrounding whitespace and lowercasing, is rejected
     * with an {@code IllegalArgumentException}.
     */
    private static byte[] decodeRawPublicKey(String publicKeyHex) {
        byte[] raw;
        try {
            // Normalizing first means upper-case hex and surrounding whitespace are accepted; a 0x
            // prefix or inner spaces are not.
            raw = HexFormat.of().parseHex(normalizeKeyHex(publicKeyHex));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(
                    "Public key is not valid hex: expected " + ED25519_RAW_KEY_BYTES
                            + " bytes as plain hex characters, with no 0x prefix", e);
        }
        // Exactly 32 bytes, that is 64 hex characters; 31 or 33 bytes are refused here instead of
        // failing later in the key factory.
        if (raw.length != ED25519_RAW_KEY_BYTES) {
            throw new IllegalArgumentException(
                    "Ed25519 public key must be " + ED25519_RAW_KEY_BYTES + " bytes, got " + raw.length);
        }
        return raw;
    }

    /** The listed key stripped and lowercased; null becomes empty. */
    private static String normalizeKeyHex(String publicKeyHex) {
        return publicKeyHex == null ? "" : publicKeyHex.strip().toLowerCase(Locale.ROOT);
    }

    /**
     * Wraps raw public key bytes into an Ed25519 SubjectPublicKeyInfo by prepending
     * {@link #ED25519_SPKI_PREFIX}.
     */
    private static byte[] spkiEncode(byte[] raw) {
        // 12 prefix bytes plus 32 key bytes give a 44-byte SPKI.
        byte[] spki = new byte[ED25519_SPKI_PREFIX.length + raw.length];
        System.arraycopy(ED25519_SPKI_PREFIX, 0, spki, 0, ED25519_SPKI_PREFIX.length);
        System.arraycopy(raw, 0, spki, ED25519_SPKI_PREFIX.length, raw.length);
        return spki;
    }

    private static PublicKey loadEd25519PublicKey(byte[] raw) {
        KeyFactory keyFactory;
        try {
            keyFactory = KeyFactory.getInstance("Ed25519");
        } catch (NoSuchAlgorithmException e) {
            throw new UnexpectedLiquibaseException(
                    "This JVM has no security provider that can read Ed25519 public keys, so no license"
                            + " file can be verified here", e);
        }
        try {
            return keyFactory.generatePublic(new X509EncodedKeySpec(spkiEncode(raw)));
        } catch (GeneralSecurityException e) {
            // Rethrown as IllegalArgumentException so verify's per-key catch skips this key
            // instead of failing the whole call.
            throw new IllegalArgumentException("Unable to load the key as an Ed25519 public key", e);
        }
    }

    /**
     * The fingerprint of a raw key: the lowercase-hex SHA-256 of the ASCII bytes of the
     * lowercase hex text of the key's SubjectPublicKeyInfo.
     */
    private static String fingerprintOf(byte[] rawPublicKey) {
        // The digest is taken over the hex text, not the DER bytes, so fingerprints depend on
        // lowercase formatting; HexFormat.of() formats in lowercase.
        String spkiHex = HexFormat.of().formatHex(spkiEncode(rawPublicKey));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(spkiHex.getBytes(StandardCharsets.US_ASCII));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new UnexpectedLiquibaseException(
                    "This JVM has no security provider that can compute SHA-256, so no license key can be"
                            + " fingerprinted here", e);
        }
    }

    /**
     * Package-private so the dataset decoding can be reached without a signature; verify calls it
     * only after a successful check.
     */
    static KeygenShLicenseFile decodeDataset(String enc, String keyFingerprint,
                                             String locationName) throws LicenseFileException {
        JsonNode dataset;
        try {
            dataset = MAPPER.readTree(Base64.getDecoder().decode(enc));
        } catch (IOException | IllegalArgumentException e) {
            throw LiquibaseErrors.enrich(new LicenseFileException(), "LB-LIC-0006", e,
                    new Object[]{locationName, "the dataset is not base64-encoded JSON"});
        }
        Set<String> codes = new LinkedHashSet<>();
        // path yields a missing node when included is absent, and iterating it yields nothing, so
        // the code set is then empty.
        for (JsonNode resource : dataset.path("included")) {
            if ("entitlements".equals(resource.path("type").asText())) {
                String code = resource.path("attributes").path("code").asText();
                // Entitlements without a code are skipped; duplicates collapse and first-seen
                // order is kept.
                if (!code.isEmpty()) {
                    codes.add(code);
                }
            }
        }
        JsonNode meta = dataset.path("meta");
        // Only when both are absent is there no window; stating just one of them falls through and
        // fails to parse the other.
        if (!meta.hasNonNull("issued") && !meta.hasNonNull("expiry")) {
            // A file that states neither instant has no validity window of its own.
            return new KeygenShLicenseFile(dataset, codes, null, null, keyFingerprint);
        }
        Instant windowStart;
        Instant windowEnd;
        try {
            windowStart = Instant.parse(meta.path("issued").asText());
            // Instant.parse needs ISO-8601 with an offset or Z; an empty string from a missing
            // field fails here.
            windowEnd = Instant.parse(meta.path("expiry").asText());
        } catch (DateTimeParseException e) {
            throw LiquibaseErrors.enrich(new LicenseFileException(), "LB-LIC-0006", e,
                    new Object[]{locationName, "the meta block states no usable issued/expiry pair"});
        }
        return new KeygenShLicenseFile(dataset, codes, windowStart, windowEnd, keyFingerprint);
    }
}
