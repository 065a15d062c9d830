package liquibase.license.pro.tracking;

import com.dradedex.liquibase.ext.config.UsageTrackingConfiguration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import liquibase.Scope;
import liquibase.license.pro.OwnerOnlyFile;

// Keeps usage bodies as files in a configured directory so they can be read back and deleted later.
// The one shared definition of the directory's file names and contents.
public final class UsageSpool {

    /**
     * Second resolution, UTC, fixed width, so name order is time order across zones.
     */
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    // usage-<ts>-<16 hex digits of the body's digest>-<lane>.json. Anything else in the directory
    // is not ours and is left alone.
    private static final Pattern FILE_NAME =
            Pattern.compile("usage-\\d{8}T\\d{6}Z-[0-9a-f]{16}-(track|unresolved)\\.json");

    /**
     * The two kinds of saved usage, told apart by the file name suffix.
     */
    public enum Lane {
        TRACK("track"),
        UNRESOLVED("unresolved");

        private final String suffix;

        Lane(String suffix) {
            this.suffix = suffix;
        }

        private static Lane fromSuffix(String suffix) {
            for (Lane lane : values()) {
                if (lane.suffix.equals(suffix)) {
                    return lane;
                }
            }
            // Cannot happen for a name that matched FILE_NAME, since its group 1 only allows the
            // known suffixes.
            throw new IllegalStateException("Unknown usage spool lane suffix: " + suffix);
        }
    }

    /**
     * One saved batch: the file on disk, its lane and the exact bytes that were saved.
     */
    public record Entry(Path file, Lane lane, String body) {
    }

    private final Path dir;

    public UsageSpool(Path dir) {
        this.dir = dir;
    }

    /**
     * The spool in the configured spool directory, or {@code null} when that setting is unset or
     * blank. A value that is not a valid path is logged and also gives {@code null}.
     */
    public static UsageSpool configured() {
        String configured = UsageTrackingConfiguration.SPOOL_DIR.getCurrentValue();
        // A blank setting disables spooling the same as an unset one.
        if (configured == null || configured.isBlank()) {
            return null;
        }
        try {
            return new UsageSpool(Path.of(configured));
        } catch (InvalidPathException e) {
            Scope.getCurrentScope().getLog(UsageSpool.class).warning(
                    "Ignoring invalid value '" + configured + "' for " + UsageTrackingConfiguration.SPOOL_DIR.getKey()
                            + "; usage tracking will not be spooled for this run.");
            return null;
        }
    }

    /**
     * Saves one body to an owner-only file named by the time, a digest of the body and the lane.
     */
    public Path keep(Lane lane, String body, Instant now) throws IOException {
        // Creates the directory on first use; an existing one is left as is.
        Files.createDirectories(dir);
        String name = "usage-" + TIMESTAMP.format(now) + "-"
                + Sha256.hex(body).substring(0, 16) + "-" + lane.suffix + ".json";
        Path target = dir.resolve(name);
        // Written atomically so pending never reads a half-written body.
        OwnerOnlyFile.writeAtomically(target, body);
        return target;
    }

    /**
     * Every saved batch on disk, sorted by file name and so oldest first. A missing or unlistable
     * directory gives the empty list; a file that cannot be read is skipped.
     */
    public List<Entry> pending() {
        // A missing directory is normal before the first save, so it gives no entries without a
        // log line.
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        // Files.list is lazy, so the matches are collected before the stream is closed.
        List<Matcher> matches;
        try (Stream<Path> listing = Files.list(dir)) {
            matches = listing
                    .map(path -> FILE_NAME.matcher(path.getFileName().toString()))
                    .filter(Matcher::matches)
                    .sorted(Comparator.comparing(Matcher::group))
                    .toList();
        } catch (IOException e) {
            // An unlistable directory yields no entries rather than an error.
            Scope.getCurrentScope().getLog(getClass()).fine("Could not list the usage spool at " + dir, e);
            return List.of();
        }
        List<Entry> entries = new ArrayList<>();
        for (Matcher matcher : matches) {
            // Resolving the matched name rather than keeping the listed path gives the same file
            // inside dir.
            Path file = dir.resolve(matcher.group());
            Lane lane = Lane.fromSuffix(matcher.group(1));
            try {
                entries.add(new Entry(file, lane, Files.readString(file, StandardCharsets.UTF_8)));
            } catch (IOException e) {
                // One unreadable file (concurrent delete, a permission) must not hide
                // every other queued batch; it stays behind.
                Scope.getCurrentScope().getLog(getClass()).fine("Could not read the saved usage at " + file, e);
            }
        }
        return entries;
    }

    /**
     * Deletes the entry's file; a delete failure is only logged.
     */
    public void discard(Entry entry) {
        try {
            // deleteIfExists makes a second discard of the same entry a no-op.
            Files.deleteIfExists(entry.file());
        } catch (IOException e) {
            Scope.getCurrentScope().getLog(getClass()).fine("Could not delete the saved usage at " + entry.file(), e);
        }
    }

    public Path dir() {
        return dir;
    }
}
