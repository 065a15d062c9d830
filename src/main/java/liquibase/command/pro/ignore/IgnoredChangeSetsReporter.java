package liquibase.command.pro.ignore;

import java.util.List;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;

/**
 * Reports the changesets an ignore rule skipped: a console WARNING listing each
 * one, plus an MDC value with the skipped changesets.
 */
final class IgnoredChangeSetsReporter {

    /** The MDC key the skipped changesets are logged under. */
    static final String MDC_KEY = "ignoredChangesets";

    private IgnoredChangeSetsReporter() {
    }

    /**
     * Reports what the rule skipped, with the reason of each entry when one is given.
     */
    static void report(IgnoredChangeSets ignored) {
        // The count picks the singular only for exactly one; zero reads "0 changesets".
        final StringBuilder message = new StringBuilder(String.format(
                "%nWARNING: Ignoring %d %s. Ignored changesets are not run and not recorded in DATABASECHANGELOG.",
                ignored.size(), ignored.size() == 1 ? "changeset" : "changesets"));
        ignored.matches().forEach((changeSet, entry) -> {
            message.append(String.format("%n  %s", changeSet.toString(false)));
            if (entry.reason() != null) {
                message.append(" - ").append(entry.reason());
            }
        });
        Scope.getCurrentScope().getUI().sendMessage(message.toString());

        final List<String> changeSets = ignored.matches().keySet().stream()
                .map(changeSet -> changeSet.toString(false))
                .collect(Collectors.toList());
        // Joined in the map's insertion order; with nothing ignored the value is an empty string.
        Scope.getCurrentScope().addMdcValue(MDC_KEY, String.join(", ", changeSets));
    }
}
