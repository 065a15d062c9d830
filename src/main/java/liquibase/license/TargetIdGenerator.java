package liquibase.license;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the canonical identity of a database target, the text its usage-tracking digest is taken
 * from. Each part is trimmed and a missing part is empty, so the same target always gives the
 * same text.
 */
public final class TargetIdGenerator {

    private TargetIdGenerator() {
    }

    /**
     * One "name=value" line per part in a fixed order, followed by the additional attributes in
     * their given order.
     */
    public static String canonicalIdentity(String jdbcUrl, String databaseName, String catalog, String schema,
                                           LinkedHashMap<String, String> additionalAttributes) {
        StringBuilder identity = new StringBuilder();
        append(identity, "url", jdbcUrl);
        append(identity, "database", databaseName);
        append(identity, "catalog", catalog);
        append(identity, "schema", schema);
        if (additionalAttributes != null) {
            for (Map.Entry<String, String> attribute : additionalAttributes.entrySet()) {
                append(identity, "attr." + clean(attribute.getKey()), attribute.getValue());
            }
        }
        return identity.toString();
    }

    private static void append(StringBuilder identity, String name, String value) {
        identity.append(name).append('=').append(clean(value)).append('\n');
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
