package com.dradedex.liquibase.ext.diff.output.changelog;

import com.dradedex.liquibase.ext.change.view.RenameViewColumnChange;
import com.dradedex.liquibase.ext.change.view.RenameViewColumnsAndUpdateBodyChange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import liquibase.change.Change;
import liquibase.change.core.CreateViewChange;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.diff.Difference;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.AbstractChangeGenerator;
import liquibase.diff.output.changelog.ChangeGeneratorChain;
import liquibase.diff.output.changelog.ChangedObjectChangeGenerator;
import liquibase.license.LicenseServiceUtils;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;

/**
 * Generates column rename changes for PostgreSQL views.
 * <p>
 * Renames are detected by comparing the reference and comparison column lists position by
 * position: a name-only difference at the same position is treated as a rename.
 */
public class ViewColumnRenameService extends AbstractChangeGenerator implements ChangedObjectChangeGenerator {

    /**
     * Claims views only on PostgreSQL with a valid Pro license; every other case yields
     * PRIORITY_NONE so other generators handle it.
     */
    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (!View.class.isAssignableFrom(objectType)) {
            return PRIORITY_NONE;
        }
        if (!(database instanceof PostgresDatabase) || !LicenseServiceUtils.isProLicenseValid()) {
            return PRIORITY_NONE;
        }
        return 5;
    }

    @Override
    public Class<? extends DatabaseObject>[] runAfterTypes() {
        // Table changes are generated first, so view renames are emitted after any table changes
        // they may depend on.
        return new Class[]{Table.class};
    }

    @Override
    public Class<? extends DatabaseObject>[] runBeforeTypes() {
        return null;
    }

    @Override
    public Change[] fixChanged(DatabaseObject changedObject, ObjectDifferences differences,
                               DiffOutputControl control, Database referenceDatabase,
                               Database comparisonDatabase, ChangeGeneratorChain chain) {
        // The cast assumes getPriority has limited this generator to View objects.
        View view = (View) changedObject;
        List<ColumnRename> renames = detectColumnRenames(differences);

        if (renames.isEmpty()) {
            // No renames — fall through to the rest of the chain
            return chain.fixChanged(changedObject, differences, control,
                referenceDatabase, comparisonDatabase);
        }

        // Check if the definition actually changed by applying renames to comparison
        // definition and comparing with reference. If they match, this is a pure rename.
        boolean definitionChanged = hasDefinitionChange(differences, renames);

        // Compute chain changes only when needed (definition change)
        Change[] chainChanges = null;
        // A pure rename needs no chain output; the chain is consulted only when the body differs
        // beyond the renames.
        if (definitionChanged) {
            chainChanges = chain.fixChanged(changedObject, differences, control,
                referenceDatabase, comparisonDatabase);

            // Try bundled change first
            Change bundled = buildBundledChange(view, renames, differences, control, chainChanges);
            // A bundled change replaces both the separate renames and the chain's changes, so
            // nothing else is returned.
            if (bundled != null) {
                return new Change[]{bundled};
            }
        }

        // Standard rename
        List<Change> changes = new ArrayList<>();
        // Each rename becomes its own change, in column position order as detected.
        for (ColumnRename rename : renames) {
            RenameViewColumnChange renameChange = new RenameViewColumnChange();
            renameChange.setViewName(view.getName());
            renameChange.setOldColumnName(rename.oldName);
            renameChange.setNewColumnName(rename.newName);
            if (control.getIncludeCatalog()) {
                renameChange.setCatalogName(view.getSchema().getCatalogName());
            }
            if (control.getIncludeSchema()) {
                renameChange.setSchemaName(view.getSchema().getName());
            }
            changes.add(renameChange);
        }

        // Append the chain's changes for the definition update, if any
        if (chainChanges != null) {
            // Chain changes go after the renames so the new body sees the renamed columns;
            // chainChanges stays null for a pure rename.
            Collections.addAll(changes, chainChanges);
        }

        return changes.toArray(EMPTY_CHANGE);
    }

    /**
     * Build a single bundled change covering both the renames and the new view body.
     * Returns null if the chain changes provide no new body or the old body is unknown.
     */
    private Change buildBundledChange(View view, List<ColumnRename> renames,
                                       ObjectDifferences differences, DiffOutputControl control,
                                       Change[] chainChanges) {
        // Guards direct calls, since fixChanged already returns early when there are no renames.
        if (renames.isEmpty()) {
            return null;
        }

        // Extract new body from chain changes
        String newBody = null;
        if (chainChanges != null) {
            for (Change change : chainChanges) {
                // Only the first CreateViewChange supplies the new body; later ones are ignored.
                if (change instanceof CreateViewChange createView) {
                    newBody = createView.getSelectQuery();
                    break;
                }
            }
        }

        // Get old body from comparison database definition
        String oldBody = null;
        Difference definitionDiff = differences.getDifference("definition");
        if (definitionDiff != null && definitionDiff.getComparedValue() != null) {
            oldBody = definitionDiff.getComparedValue().toString();
        }

        // Only bundle if we have both bodies
        if (newBody == null || oldBody == null) {
            return null;
        }

        RenameViewColumnsAndUpdateBodyChange bundled = new RenameViewColumnsAndUpdateBodyChange();
        bundled.setViewName(view.getName());
        // Old and new names are joined by comma in the same order, so the two lists must stay
        // index-aligned, e.g. "a,b" and "x,y".
        bundled.setOldColumnNames(renames.stream().map(r -> r.oldName).collect(Collectors.joining(",")));
        bundled.setNewColumnNames(renames.stream().map(r -> r.newName).collect(Collectors.joining(",")));
        bundled.setOldBody(oldBody);
        bundled.setNewBody(newBody);
        // Set recreateView flag based on column count comparison
        List<Column> referenceColumns = extractColumns(differences, true);
        List<Column> comparedColumns = extractColumns(differences, false);
        if (referenceColumns != null && comparedColumns != null) {
            // Column counts that differ mark which direction must recreate the view; equal counts
            // leave the flag unset.
            if (comparedColumns.size() < referenceColumns.size()) {
                // Comparison view has fewer columns than the reference
                bundled.setRecreateView("ROLLBACK");
            } else if (referenceColumns.size() < comparedColumns.size()) {
                // Reference view has fewer columns than the comparison
                bundled.setRecreateView("FORWARD");
            }
        }
        if (control.getIncludeCatalog()) {
            bundled.setCatalogName(view.getSchema().getCatalogName());
        }
        if (control.getIncludeSchema()) {
            bundled.setSchemaName(view.getSchema().getName());
        }

        return bundled;
    }

    /**
     * Check if the definition difference is beyond what renames explain.
     * Applies detected renames to the comparison definition and compares with reference.
     */
    boolean hasDefinitionChange(ObjectDifferences differences, List<ColumnRename> renames) {
        Difference defDiff = differences.getDifference("definition");
        // A missing definition difference means any renames are the whole change.
        if (defDiff == null) {
            return false; // No definition difference at all
        }

        // A null side is treated as an empty definition so normalization cannot fail on null.
        String refDef = defDiff.getReferenceValue() != null ? defDiff.getReferenceValue().toString() : "";
        String compDef = defDiff.getComparedValue() != null ? defDiff.getComparedValue().toString() : "";

        String normalizedRef = normalizeDefinition(refDef);
        String normalizedComp = normalizeDefinition(compDef);

        // If they already match, no definition change at all
        if (normalizedRef.equals(normalizedComp)) {
            return false;
        }

        // Apply renames to comparison definition and check if it now matches
        String compWithRenames = applyRenames(normalizedComp, renames);
        // Example: reference "select b from t", comparison "select a from t" with rename a→b gives
        // a match, so this returns false.
        return !normalizedRef.equals(compWithRenames);
    }

    /**
     * Normalize a view definition for comparison by stripping trailing semicolons
     * and collapsing whitespace.
     */
    private static String normalizeDefinition(String definition) {
        // Trims first so the semicolon pattern anchored at the end sees the real last character,
        // then collapses whitespace runs to one space, e.g. "select a ;\n" becomes "select a".
        return definition.strip()
            .replaceAll(";\\s*$", "")
            .replaceAll("\\s+", " ");
    }

    /**
     * Apply column renames to a view definition using word-boundary-aware replacement.
     * Handles both quoted and unquoted column references.
     */
    private static String applyRenames(String definition, List<ColumnRename> renames) {
        if (renames == null || renames.isEmpty()) {
            return definition;
        }
        String result = definition;
        // Renames apply one after another, so a later rename's old name can match text produced by
        // an earlier replacement.
        for (ColumnRename rename : renames) {
            // Quoted old names are replaced with the formatted new name, which may itself be
            // quoted.
            String replacement = formatIdentifier(rename.newName);
            // Replace quoted occurrences first: "oldName" → newName
            result = result.replace("\"" + rename.oldName + "\"", replacement);
            // Replace unquoted occurrences with word-boundary matching
            // Match old name not preceded or followed by a word char or "
            result = result.replaceAll(
                "(?<![\\w\"])" + Pattern.quote(rename.oldName) + "(?![\\w\"])",
                Matcher.quoteReplacement(replacement));
        }
        return result;
    }

    /**
     * Format a column identifier as SQL: unquoted if simple PostgreSQL identifier, quoted otherwise.
     */
    private static String formatIdentifier(String name) {
        // Only lowercase simple names stay unquoted; "UserId" or "a b" get double quotes, matching
        // PostgreSQL case folding.
        if (name.matches("[a-z_][a-z0-9_]*")) {
            return name;
        }
        return "\"" + name + "\"";
    }

    /**
     * Detect column renames between reference and actual databases by comparing
     * the column lists position by position.
     */
    List<ColumnRename> detectColumnRenames(ObjectDifferences differences) {
        List<Column> referenceColumns = extractColumns(differences, true);
        List<Column> comparedColumns = extractColumns(differences, false);

        // Without both column lists no rename can be inferred, so an empty, mutable list is
        // returned.
        if (referenceColumns == null || comparedColumns == null) {
            return new ArrayList<>();
        }

        // Build name sets for rename validation:
        // A positional mismatch is a rename only when the reference name doesn't exist
        // elsewhere in the compared columns, AND the compared name doesn't exist
        // elsewhere in the reference columns.
        java.util.Set<String> referenceNames = collectNames(referenceColumns);
        java.util.Set<String> comparedNames = collectNames(comparedColumns);

        List<ColumnRename> renames = new ArrayList<>();
        // Extra trailing columns on either side are never treated as renames.
        int minSize = Math.min(referenceColumns.size(), comparedColumns.size());
        for (int i = 0; i < minSize; i++) {
            String refName = referenceColumns.get(i).getName();
            String compName = comparedColumns.get(i).getName();
            // A name present on both sides is a moved column, not a rename; e.g. ref [a,b] vs comp
            // [b,a] yields no renames.
            if (refName != null && compName != null && !refName.equals(compName)
                    && !referenceNames.contains(compName)
                    && !comparedNames.contains(refName)) {
                // Old name is the comparison side and new name the reference side, since the
                // change brings the comparison toward the reference.
                renames.add(new ColumnRename(compName, refName));
            }
        }

        return renames;
    }

    /**
     * Collect column names from a list of Column objects into a set.
     */
    private static java.util.Set<String> collectNames(List<Column> columns) {
        java.util.Set<String> names = new java.util.HashSet<>();
        for (Column col : columns) {
            // Null names are skipped and duplicates collapse, since only membership is tested.
            if (col.getName() != null) {
                names.add(col.getName());
            }
        }
        return names;
    }

    /**
     * Extract column list from differences or from the View objects directly.
     *
     * @param reference true for reference side, false for comparison side
     * @return the column list, or null if unavailable
     */
    @SuppressWarnings("unchecked")
    private static List<Column> extractColumns(ObjectDifferences differences, boolean reference) {
        // Try the columns difference first
        Difference columnsDiff = differences.getDifference("columns");
        // The columns difference wins over the objects themselves; values other than List fall
        // through to the View objects.
        if (columnsDiff != null) {
            Object value = reference ? columnsDiff.getReferenceValue() : columnsDiff.getComparedValue();
            if (value instanceof List<?>) {
                return (List<Column>) value;
            }
        }

        // The host's differences hold no View objects, so without a columns difference (the names
        // match on both sides) null, not an empty list, signals that no column data exists.
        return null;
    }

    /**
     * Record of a column rename: old name to new name.
     */
    static class ColumnRename {
        final String oldName;
        final String newName;

        ColumnRename(String oldName, String newName) {
            this.oldName = oldName;
            this.newName = newName;
        }
    }
}
