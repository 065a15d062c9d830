package liquibase.command.pro.ignore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import liquibase.changelog.ChangeSet;
import liquibase.report.ChangesetInfo;
import liquibase.report.PendingChangesetInfo;

/**
 * The changesets an ignore file named and that matched a known changeset,
 * each with the ignore item that matched it.
 * <p>
 * Membership can be tested via {@link #contains(ChangeSet)}, and the matched
 * changesets can be added to a report via {@link #addTo(ChangesetInfo)}.
 */
public final class IgnoredChangeSets {

    // Insertion-ordered, reported in the order the changesets were added.
    private final Map<ChangeSet, IgnoreEntry> matches = new LinkedHashMap<>();

    void add(IgnoreEntry entry, ChangeSet changeSet) {
        // A changeset added twice keeps its first position in the order but takes the later entry.
        matches.put(changeSet, entry);
    }

    /** The matched changesets and the ignore item that matched each one. */
    Map<ChangeSet, IgnoreEntry> matches() {
        // Read-only view over the live map; later adds show through it.
        return Collections.unmodifiableMap(matches);
    }

    /** Tests membership by {@link ChangeSet} equality. */
    boolean contains(ChangeSet changeSet) {
        return matches.containsKey(changeSet);
    }

    public int size() {
        return matches.size();
    }

    /**
     * Adds the ignored changesets to a status report.
     * <p>
     * Changesets already listed in the report get the ignore reason set on them;
     * the others are added to the pending list with that reason.
     */
    public void addTo(ChangesetInfo report) {
        // Collected first and added in one call so the report's list is not changed while it is
        // being searched.
        final Map<ChangeSet, String> additions = new LinkedHashMap<>();
        matches.forEach((changeSet, entry) -> {
            final String reason = reportReason(entry);
            // Matching is by ChangeSet equality, the same rule as contains.
            final PendingChangesetInfo listed = find(report, changeSet);
            if (listed != null) {
                listed.setReason(reason);
            } else {
                additions.put(changeSet, reason);
            }
        });

        report.addAllToPendingChangesetInfoList(additions);
        // Keep the pending count agreeing with the list it describes.
        report.setPendingChangesetCount(report.getPendingChangesetInfoList().size());
    }

    /** The report text: the ignore source, the entry text and the optional reason. */
    private static String reportReason(IgnoreEntry entry) {
        final String report = "Ignored via " + entry.source() + ": " + entry.text();
        // Without a reason the text ends at the entry, e.g. "Ignored via --ignore-file 'a.yaml':
        // x"; with one it adds " (reason)".
        return entry.reason() == null ? report : report + " (" + entry.reason() + ")";
    }

    private static PendingChangesetInfo find(ChangesetInfo report, ChangeSet changeSet) {
        return report.getPendingChangesetInfoList().stream()
                .filter(listed -> changeSet.equals(listed.getChangeSet()))
                .findFirst()
                .orElse(null);
    }
}
