package liquibase.command.pro.ignore;

import com.dradedex.liquibase.ext.util.ResourceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.exception.CommandValidationException;
import liquibase.exception.LiquibaseErrors;
import liquibase.parser.core.yaml.YamlParser;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Reads an ignore file - a YAML file with an <code>ignore:</code> list. Each item
 * names either a <code>changeset:</code> written as a changeset identifier, or a
 * <code>changelog:</code>. An optional <code>reason:</code> travels with each item.
 * <p>
 * A missing file, unreadable YAML, an unknown key, or a misplaced changeset
 * identifier is reported as a {@link CommandValidationException}.
 */
final class IgnoreFile {

    private static final Set<String> TOP_LEVEL_KEYS = Set.of("ignore");

    private static final Set<String> ITEM_KEYS = Set.of("changeset", "changelog", "reason");

    private IgnoreFile() {
    }

    /**
     * Reads the ignore file into an ordered list of entries, one per <code>ignore</code> item.
     *
     * @throws CommandValidationException if the file is missing, unreadable, malformed or
     *     uses an unknown key
     */
    static List<IgnoreEntry> read(String path) throws CommandValidationException {
        // A file that is empty or holds only comments loads as null and fails the map check below
        // with "no 'ignore' list".
        final Object document = load(path);
        // A top-level scalar or list, or an 'ignore' key whose value is not a list, is rejected
        // the same way; an empty list passes and yields no entries.
        if (!(document instanceof Map<?, ?> map) || !(map.get("ignore") instanceof List<?> items)) {
            throw invalid(path, "it has no 'ignore' list");
        }

        // Runs after the list check, so a file missing 'ignore' reports that first rather than any
        // stray key.
        rejectUnknownKeys(path, map, TOP_LEVEL_KEYS, "it");

        // The same label goes into every entry and later into report and error text, e.g.
        // "--ignore-file 'ignore.yaml'".
        final String source = "--ignore-file '" + path + "'";
        final List<IgnoreEntry> entries = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Item numbers in messages are 1-based to match how a reader counts the YAML list.
            final int number = i + 1;
            if (!(items.get(i) instanceof Map)) {
                throw invalid(path, "item " + number + " needs a changeset or a changelog");
            }
            final Map<?, ?> item = (Map<?, ?>) items.get(i);
            rejectUnknownKeys(path, item, ITEM_KEYS, "item " + number);
            entries.add(parseItem(path, source, item, number));
        }
        return entries;
    }

    private static IgnoreEntry parseItem(String path, String source, Map<?, ?> item, int number)
            throws CommandValidationException {
        // Blank or whitespace-only values count as absent, so "changeset: ' '" fails as having
        // neither scope.
        final String changeSet = text(item.get("changeset"));
        final String changeLog = text(item.get("changelog"));
        final String reason = text(item.get("reason"));

        if (changeSet == null && changeLog == null) {
            throw invalid(path, "item " + number + " needs a changeset or a changelog");
        }
        if (changeSet != null && changeLog != null) {
            // The two scopes are exclusive on one item.
            throw invalid(path, "item " + number + " has both a changeset and a changelog");
        }

        if (changeSet != null) {
            if (!IgnoreEntry.isChangeSetIdentifier(changeSet)) {
                throw new CommandValidationException(LiquibaseErrors.message(
                        "LB-CMD-0057", changeSet, source));
            }
            return IgnoreEntry.parse(changeSet, source, reason);
        }

        // Checked before parsing so that an identifier under the wrong key is an error rather than
        // being looked up as a changelog path.
        if (IgnoreEntry.isChangeSetIdentifier(changeLog)) {
            // A changeset written under "changelog" is flagged as misplaced rather than treated as a file.
            throw invalid(path, "item " + number + " has a changeset identifier under 'changelog'");
        }
        return IgnoreEntry.parse(changeLog, source, reason);
    }

    /** Loads the file and returns the parsed YAML document. */
    private static Object load(String path) throws CommandValidationException {
        final Resource resource = find(path);
        try (InputStream stream = resource.openInputStream()) {
            // SafeConstructor keeps the loader to plain maps, lists and scalars, which is all the
            // type checks in read expect.
            final Yaml yaml = new Yaml(new SafeConstructor(YamlParser.createLoaderOptions()));
            return yaml.load(stream);
        } catch (YAMLException e) {
            throw new CommandValidationException(LiquibaseErrors.message(
                    "LB-CMD-0063", path, "it is not valid YAML"), e);
        } catch (IOException e) {
            throw new CommandValidationException(LiquibaseErrors.message(
                    "LB-CMD-0063", path, "it could not be read"), e);
        }
    }

    /**
     * Resolves the file through {@link ResourceUtil}, falling back to the
     * {@link PathHandlerFactory} for paths that are not absolute.
     */
    private static Resource find(String path) throws CommandValidationException {
        try {
            Resource resource = ResourceUtil.getResource(path);
            // An absolute path that does not exist gets no second lookup and goes straight to
            // LB-CMD-0062.
            if (!exists(resource) && !ResourceUtil.isAbsolute(path)) {
                resource = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class).getResource(path);
            }
            if (exists(resource)) {
                return resource;
            }
        } catch (IOException e) {
            throw new CommandValidationException(LiquibaseErrors.message(
                    "LB-CMD-0063", path, "it could not be read"), e);
        }
        // Reached only when neither lookup found an existing resource.
        throw new CommandValidationException(LiquibaseErrors.message("LB-CMD-0062", path));
    }

    private static boolean exists(Resource resource) {
        return resource != null && resource.exists();
    }

    private static void rejectUnknownKeys(String path, Map<?, ?> map, Set<String> allowed, String where)
            throws CommandValidationException {
        for (Object key : map.keySet()) {
            // Keys are compared as text, so a non-string key such as 1 is reported as "unknown key
            // '1'".
            if (!allowed.contains(String.valueOf(key))) {
                throw invalid(path, where + " has an unknown key '" + key + "'");
            }
        }
    }

    private static CommandValidationException invalid(String path, String problem) {
        return new CommandValidationException(LiquibaseErrors.message("LB-CMD-0063", path, problem));
    }

    private static String text(Object value) {
        // Non-string scalars are taken by their text, so a number under 'reason' becomes its
        // digits.
        return value == null || value.toString().isBlank() ? null : value.toString().trim();
    }
}
