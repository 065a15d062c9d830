package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.changelog.ObjectsChangelogEnum;
import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import liquibase.database.Database;

/**
 * The --object-changelogs option of diff-changelog and generate-changelog: its values, and the scope values the
 * changelog writer reads.
 */
public final class ObjectsChangelogUtil {

    private ObjectsChangelogUtil() {
    }

    /**
     * Value handler of the option: checks each comma-separated value against {@link ObjectsChangelogEnum} (case and
     * "-" or "_" do not matter: "by-table" is BY_TABLE) and returns them lower case, joined by commas.
     */
    public static String handleObjectsChangelogString(Object value) {
        // A null value stays null, so an unset option keeps no value instead of turning into
        // "none".
        if (value == null) {
            return null;
        }
        List<String> normalized = new ArrayList<>();
        for (String part : value.toString().split(",")) {
            // Example: " By-Table " becomes BY_TABLE, which valueOf accepts. Locale.ROOT gives the
            // same case change under every default locale.
            String name = part.trim().toUpperCase(Locale.ROOT).replace('-', '_');
            // Empty parts, as from ",," or a trailing comma, are dropped.
            if (name.isEmpty()) {
                continue;
            }
            try {
                normalized.add(ObjectsChangelogEnum.valueOf(name).name().toLowerCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                // The message quotes the part as typed and trimmed, not its upper-case form.
                throw new IllegalArgumentException(String.format(
                        "Invalid value '%s' for object changelogs. Valid options are: %s", part.trim(), buildHelpOptionsList()), e);
            }
        }
        // Input with no non-empty part, such as "" or ",", becomes "none". Otherwise the result
        // looks like "by_table".
        String result = normalized.isEmpty() ? ObjectsChangelogEnum.NONE.name().toLowerCase(Locale.ROOT) : String.join(",", normalized);
        // A value already in normal form comes back as the same string: the host takes a converted default that is
        // another instance for a given value, and then never reads the one the command line gives.
        return result.equals(value) ? (String) value : result;
    }

    public static String buildHelpOptionsList() {
        return Arrays.stream(ObjectsChangelogEnum.values())
                .map(option -> option.name().toLowerCase(Locale.ROOT))
                .collect(Collectors.joining(", "));
    }

    /**
     * This matches the underscore form the handler returns. A hyphenated "by-table" does not count
     * here.
     */
    public static boolean isByTable(String objectsChangelog) {
        return objectsChangelog != null && Arrays.stream(objectsChangelog.split(","))
                .anyMatch(part -> ObjectsChangelogEnum.BY_TABLE.name().equalsIgnoreCase(part.trim()));
    }

    /**
     * Puts the short name of the database under "databaseShortName"; object changelog files of a formatted SQL
     * changelog are named after it (name.postgresql.sql).
     */
    public static void putDatabaseShortNameInScope(Database database, String changelogFile, Map<String, Object> scopeValues) {
        // Without a database nothing is put, so any earlier value under the key stays.
        if (database != null) {
            scopeValues.put("databaseShortName", database.getShortName());
        }
    }

    /**
     * A formatted SQL changelog keeps its SQL inline.
     */
    public static void putInlineSqlFlagInScope(String changelogFile, Map<String, Object> scopeValues) {
        scopeValues.put(LiquibaseProConfiguration.INLINE_SQL_KEY.getKey(), isSqlChangelog(changelogFile));
    }

    private static boolean isSqlChangelog(String changelogFile) {
        // A name ending in ".SQL" counts too. A null file name is not SQL.
        return changelogFile != null && changelogFile.toLowerCase(Locale.ROOT).endsWith(".sql");
    }
}
