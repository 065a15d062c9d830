package liquibase.command.pro.ignore;

import java.util.ArrayList;
import java.util.List;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.ChangeLogLoadListener;
import liquibase.exception.CommandValidationException;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.LiquibaseException;
import liquibase.license.LicenseServiceUtils;

/**
 * Applies the ignored changesets for a changelog-loading command once the changelog is loaded:
 * sets the ignore flag on the matching changesets and records the match so a report can be written.
 * <p>
 * Each ignored changeset is tagged with the matching entry, the arguments of the run and its
 * previous ignore flag. A later run with the same arguments reuses the tags; a run with other
 * arguments, or without them, restores the previous flags first.
 */
public class IgnoreChangeLogLoadListener implements ChangeLogLoadListener {

    /** Tag recording which changesets we ignored and how their flag was set before. */
    static final String TAG_ATTRIBUTE = "liquibase.ignore.tag";

    /** The trimmed arguments a run was started with. */
    private record Values(String ignore, String file) {
    }

    /** An entry that matched a changeset, and the flag it had on entry. */
    private record Tag(IgnoreEntry entry, Values values, boolean ignoredBefore) {
    }

    /**
     * Either restores, reuses, or recomputes the ignore flags, so that changelog objects reused
     * across runs never keep flags from different arguments.
     */
    @Override
    public void onLoaded(final CommandScope commandScope, final DatabaseChangeLog changeLog)
            throws LiquibaseException {
        // Commands that don't define the argument only get the flags of a previous run restored.
        if (!commandScope.getCommand().getArguments().containsKey(IgnoreArgumentCommandStep.IGNORE_ARG.getName())) {
            // Without this, flags set by an earlier ignore run would stay on a shared changelog.
            restoreFlags(changeLog);
            return;
        }
        final String raw = commandScope.getArgumentValue(IgnoreArgumentCommandStep.IGNORE_ARG);
        final String file = commandScope.getArgumentValue(IgnoreArgumentCommandStep.IGNORE_FILE_ARG);
        // Blank arguments clear any earlier ignore, and run before the license check so plain runs
        // need no license.
        if (isBlank(raw) && isBlank(file)) {
            untag(changeLog);
            return;
        }

        LicenseServiceUtils.checkProLicenseAndThrowException(commandScope.getCommand().getName());
        ignore(commandScope, changeLog, raw, file);
    }

    /** Everything after the license check: flags the changesets the arguments name. */
    void ignore(final CommandScope commandScope, final DatabaseChangeLog changeLog, final String raw, final String file)
            throws LiquibaseException {
        // Trimmed, and blank becomes null, so equal arguments compare equal in taggedWith.
        final Values values = new Values(isBlank(raw) ? null : raw.trim(), isBlank(file) ? null : file.trim());

        // Re-running with unchanged arguments? Reuse the recorded matches.
        final IgnoredChangeSets taggedWith = taggedWith(changeLog, values);
        if (taggedWith != null) {
            // The flags are set again because another command may have restored them in between.
            taggedWith.matches().keySet().forEach(changeSet -> changeSet.setIgnore(true));
            commandScope.provideDependency(IgnoredChangeSets.class, taggedWith);
            return;
        }

        // Arguments changed, or this is the first run. Drop any previous tags, then match
        // with the new ignore information.
        untag(changeLog);

        final List<IgnoreEntry> entries = new ArrayList<>();
        if (!isBlank(file)) {
            // File entries come before --ignore entries, so a file entry wins when both match the
            // same changeset.
            entries.addAll(IgnoreFile.read(file.trim()));
        }
        entries.addAll(IgnoreEntry.parseAll(raw));
        // For example, --ignore=" , " yields no entries, so nothing is ignored and no report is
        // written.
        if (entries.isEmpty()) {
            return;
        }

        final IgnoredChangeSets ignored = findMatches(entries, changeLog);
        ignored.matches().forEach((changeSet, entry) -> {
            // Saves the flag held before this run so it can be restored later; the record is made
            // before the flag is overwritten.
            changeSet.setAttribute(TAG_ATTRIBUTE, new Tag(entry, values, changeSet.isIgnore()));
            changeSet.setIgnore(true);
        });
        commandScope.provideDependency(IgnoredChangeSets.class, ignored);

        // A report is written only on a fresh match, not when recorded matches are reused.
        IgnoredChangeSetsReporter.report(ignored);
    }

    /**
     * Decide what to ignore now (measured against the whole changelog, including changesets
     * already skipped some other way), and fail on an entry that matches nothing.
     */
    private IgnoredChangeSets findMatches(final List<IgnoreEntry> entries, final DatabaseChangeLog changeLog)
            throws CommandValidationException {
        final IgnoredChangeSets ignored = new IgnoredChangeSets();
        final List<ChangeSet> changeSets = changeLog.getChangeSets();
        for (final ChangeSet changeSet : changeSets) {
            // Only the first matching entry is recorded for each changeset, so overlapping entries
            // do not count twice.
            entries.stream().filter(entry -> entry.matches(changeSet)).findFirst()
                    .ifPresent(entry -> ignored.add(entry, changeSet));
        }

        for (final IgnoreEntry entry : entries) {
            // Every entry must match at least one changeset; a typo fails instead of silently
            // ignoring nothing.
            if (changeSets.stream().noneMatch(entry::matches)) {
                throw new CommandValidationException(LiquibaseErrors.message("LB-CMD-0058",
                        entry.text(), entry.source()));
            }
        }

        // Reject an ignore that would leave no changesets to run.
        if (changeSets.stream().allMatch(changeSet -> ignored.contains(changeSet) || isIgnoredInChangeLog(changeSet))) {
            throw new CommandValidationException(LiquibaseErrors.message("LB-CMD-0059"));
        }
        return ignored;
    }

    /**
     * The recorded matches for these values, or {@code null} to rerun.
     * <ul>
     * <li>Any changeset tagged with other values forces a rerun.</li>
     * <li>Record the entries found in prior runs.</li>
     * </ul>
     */
    private static IgnoredChangeSets taggedWith(final DatabaseChangeLog changeLog, final Values values) {
        final IgnoredChangeSets ignored = new IgnoredChangeSets();
        for (final ChangeSet changeSet : changeLog.getChangeSets()) {
            final Object tag = changeSet.getAttribute(TAG_ATTRIBUTE);
            if (tag instanceof Tag) {
                if (!((Tag) tag).values().equals(values)) {
                    return null;            // tagged with other arguments -> rerun
                }
                ignored.add(((Tag) tag).entry(), changeSet);
            }
        }
        // An empty result returns null so the caller recomputes instead of reusing an empty match
        // set.
        return ignored.size() > 0 ? ignored : null;
    }

    /** Puts each ignored changeset's flag back to what it was before this command touched it. */
    private static void restoreFlags(final DatabaseChangeLog changeLog) {
        for (final ChangeSet changeSet : changeLog.getChangeSets()) {
            if (changeSet.getAttribute(TAG_ATTRIBUTE) instanceof Tag) {
                changeSet.setIgnore(((Tag) changeSet.getAttribute(TAG_ATTRIBUTE)).ignoredBefore());
            }
        }
    }

    /** Restores each ignored changeset's flag and drops the match record. */
    private static void untag(final DatabaseChangeLog changeLog) {
        restoreFlags(changeLog);

        for (final ChangeSet changeSet : changeLog.getChangeSets()) {
            // Null clears the tag, so a later taggedWith finds nothing and recomputes.
            changeSet.setAttribute(TAG_ATTRIBUTE, null);
        }
    }

    /**
     * Whether a changeset is ignored by the changelog itself.
     */
    private static boolean isIgnoredInChangeLog(final ChangeSet changeSet) {
        // An inheritable ignore comes from an enclosing include, so it also counts as ignored.
        return changeSet.isIgnore() || changeSet.isInheritableIgnore();
    }

    private static boolean isBlank(final String value) {
        return value == null || value.isBlank();
    }

}
