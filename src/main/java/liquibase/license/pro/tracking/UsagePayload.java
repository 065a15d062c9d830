/*
 * Builds the JSON request body for a list of license tracks in one of two schema shapes, and masks
 * license keys in bodies that are logged. Version 1 wraps the tracks in a LicenseTrackList and
 * writes it through a shared mapper whose mix-ins hide the newer fields. Version 2 converts each
 * track, together with the run context, into a UsageEventV2 and puts the results in a batch
 * record. Both logging paths end in the same key-masking regex.
 */
package liquibase.license.pro.tracking;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.license.LicenseTrack;
import liquibase.license.LicenseTrackList;

import org.apache.commons.lang3.StringUtils;

// Renders the usage tracks as a JSON body in schema version 1 or 2.
public final class UsagePayload {

    private static final int VERSION_1 = 1;

    // Null values are omitted; the mix-ins keep fields off the version 1 body.
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .defaultPropertyInclusion(JsonInclude.Value.empty().withValueInclusion(JsonInclude.Include.NON_NULL))
            .addMixIn(LicenseTrack.class, LicenseTrackV1MixIn.class)
            .addMixIn(LicenseTrackList.class, LicenseTrackListV1MixIn.class)
            .build();

    /**
     * Group 2 captures a licenseKey string value up to its first quote, so an empty value does not
     * match and is left unchanged.
     */
    private static final Pattern LICENSE_KEY_JSON_PATTERN =
            Pattern.compile("(\"licenseKey\"\\s*:\\s*\")([^\"]+)(\")");

    private UsagePayload() {
    }

    public static String body(int version, List<LicenseTrack> tracks, RunContext context) {
        if (version == VERSION_1) {
            return json(v1(tracks));
        }
        if (version == 2) {
            return json(v2(tracks, context));
        }
        // Any other version, such as 0 or 3, is a caller error.
        throw new IllegalArgumentException(
                "No usage payload version " + version + " exists; expected 1 or 2.");
    }

    // The body with license keys masked: pretty-printed when it parses, the raw single-line body otherwise.
    public static String prettyForLog(String body) {
        try {
            // The body is parsed and pretty-printed before masking; the pattern allows whitespace
            // around the colon, so the reformatted output still matches.
            return maskLicenseKeysInJson(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(MAPPER.readTree(body)));
        } catch (JsonProcessingException e) {
            Scope.getCurrentScope().getLog(UsagePayload.class)
                    .fine("Could not pretty-print the usage for logging", e);
            return maskLicenseKeysInJson(body);
        }
    }

    public static String maskLicenseKeysInJson(String json) {
        // abbreviateMiddle limits each value to 20 characters: a 40-character key becomes its
        // first 9 characters, "...", and its last 8. quoteReplacement stops a $ or \ in the key
        // from being read as a group reference.
        return LICENSE_KEY_JSON_PATTERN.matcher(json)
                .replaceAll(r -> Matcher.quoteReplacement(r.group(1)
                        + StringUtils.abbreviateMiddle(r.group(2), "...", 20) + r.group(3)));
    }

    // Mix-in: keeps dbTypeCode off the version 1 body.
    private abstract static class LicenseTrackV1MixIn {
        @JsonIgnore
        abstract String getDbTypeCode();
    }

    // Mix-in: keeps command and outcome off the version 1 body.
    private abstract static class LicenseTrackListV1MixIn {
        @JsonIgnore
        abstract String getCommand();

        @JsonIgnore
        abstract String getOutcome();
    }

    private static LicenseTrackList v1(List<LicenseTrack> tracks) {
        final LicenseTrackList licenseTrackList = new LicenseTrackList();
        licenseTrackList.getLicenseTracks().addAll(tracks);
        return licenseTrackList;
    }

    private static UsageBatch v2(List<LicenseTrack> tracks, RunContext context) {
        // The batch always declares schemaVersion 2 next to the converted events.
        return new UsageBatch(2, tracks.stream()
                .map(track -> UsageEventV2.from(track, context))
                .toList());
    }

    public static String json(Object payload) {
        try {
            return MAPPER.writeValueAsString(payload);
        } catch (JsonProcessingException e) {
            // A serialization failure is rethrown unchecked, so body() declares no checked
            // exception.
            throw new UnexpectedLiquibaseException(e);
        }
    }

    private record UsageBatch(int schemaVersion, List<UsageEventV2> licenseTracks) {
    }
}
