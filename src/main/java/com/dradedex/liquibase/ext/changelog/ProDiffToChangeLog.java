package com.dradedex.liquibase.ext.changelog;

import com.dradedex.liquibase.ext.change.view.RenameViewColumnsAndUpdateBodyChange;
import com.dradedex.liquibase.ext.database.core.Db2Luw;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;

import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.change.Change;
import liquibase.change.ChangeWithColumns;
import liquibase.change.ColumnConfig;
import liquibase.change.core.AddColumnChange;
import liquibase.change.core.AddForeignKeyConstraintChange;
import liquibase.change.core.AddPrimaryKeyChange;
import liquibase.change.core.CreateIndexChange;
import liquibase.change.core.DropColumnChange;
import liquibase.change.core.DropForeignKeyConstraintChange;
import liquibase.change.core.DropPrimaryKeyChange;
import liquibase.changelog.ChangeSet;
import liquibase.changeset.ChangeSetService;
import liquibase.changeset.ChangeSetServiceFactory;
import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.database.core.PostgresDatabase;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.exception.DatabaseException;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.diff.output.changelog.core.StandardChangelogPrintService;
import liquibase.diff.output.changelog.core.MissingForeignKeyChangeGenerator;
import liquibase.diff.output.changelog.core.UnexpectedForeignKeyChangeGenerator;
import liquibase.resource.Resource;
import liquibase.serializer.ChangeLogSerializer;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.util.StringUtil;

public class ProDiffToChangeLog extends DiffToChangeLog {
    private static final Set<String> IDENTIFIER_FIELDS = Set.of(
        "tableName", "viewName", "indexName", "sequenceName", "procedureName", "functionName",
        "triggerName", "constraintName", "columnName", "schemaName");

    // DB2 LUW identifier fields: IDENTIFIER_FIELDS plus the foreign key and index table/column name fields.
    private static final Set<String> DB2_IDENTIFIER_FIELDS = Stream.concat(IDENTIFIER_FIELDS.stream(),
            Stream.of("baseTableName", "referencedTableName", "baseColumnNames", "referencedColumnNames", "columnNames"))
        .collect(Collectors.toUnmodifiableSet());

    private final boolean isPostgres;
    private final boolean isDb2Luw;
    private final DiffOutputControl diffOutputControl;
    // DiffToChangeLog keeps its DiffResult private in 4.33.
    private final DiffResult diffResult;

    public ProDiffToChangeLog(DiffResult diffResult, DiffOutputControl diffOutputControl, boolean skipObjectSorting) {
        super(diffResult, diffOutputControl, skipObjectSorting);
        Database referenceDatabase = diffResult.getReferenceSnapshot().getDatabase();
        this.isPostgres = referenceDatabase instanceof PostgresDatabase;
        this.isDb2Luw = Db2Luw.isDb2Luw(referenceDatabase);
        this.diffOutputControl = diffOutputControl;
        this.diffResult = diffResult;
    }

    /**
     * Writes a new changelog through the registered changelog print service that ranks above the standard one (the
     * one writing --object-changelogs), or as the host does when there is none.
     */
    @Override
    public void printNew(ChangeLogSerializer changeLogSerializer, Resource file) throws ParserConfigurationException, IOException, DatabaseException {
        StandardChangelogPrintService printService = findPrintService();
        if (printService == null) {
            super.printNew(changeLogSerializer, file);
        } else if (Scope.getCurrentScope().has(EXTERNAL_FILE_DIR_SCOPE_KEY)) {
            printService.printNew(changeLogSerializer, file);
        } else {
            // 4.33 names the directory of the object files only for changelogs other than SQL ones.
            try {
                Scope.child(EXTERNAL_FILE_DIR_SCOPE_KEY, file.resolveSibling("objects-" + System.currentTimeMillis()),
                        () -> printService.printNew(changeLogSerializer, file));
            } catch (ParserConfigurationException | IOException | DatabaseException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    @Override
    public void print(PrintStream out, ChangeLogSerializer changeLogSerializer) throws ParserConfigurationException, IOException, DatabaseException {
        StandardChangelogPrintService printService = findPrintService();
        if (printService == null) {
            super.print(out, changeLogSerializer);
        } else {
            printService.print(null, out, changeLogSerializer);
        }
    }

    private StandardChangelogPrintService findPrintService() {
        String objectsChangelog = Scope.getCurrentScope().get("DiffToChangeLog.objectsChangelog", String.class);
        if (objectsChangelog == null || ObjectsChangelogEnum.NONE.name().equalsIgnoreCase(objectsChangelog)) {
            return null;
        }
        StandardChangelogPrintService chosen = null;
        for (StandardChangelogPrintService service : Scope.getCurrentScope().getServiceLocator().findInstances(StandardChangelogPrintService.class)) {
            if (service.getPriority() > StandardChangelogPrintService.PRIORITY_DEFAULT && (chosen == null || service.getPriority() > chosen.getPriority())) {
                chosen = service;
            }
        }
        if (chosen == null) {
            // Said aloud, so the option is not silently dropped (the object changelogs need a valid licence).
            Scope.getCurrentScope().getUI().sendMessage("WARNING: --object-changelogs=" + objectsChangelog
                + " is not available; the changelog is written as one file.");
            return null;
        }
        chosen.setDiffChangelog(this);
        return chosen;
    }

    /**
     * 4.33 keeps DiffToChangeLog.addToChangeSets private, so the quoting is widened on each generated changeset.
     */
    private List<ChangeSet> widenQuoting(List<ChangeSet> changeSets) {
        List<ChangeSet> result = new ArrayList<>(changeSets.size());
        for (ChangeSet changeSet : changeSets) {
            Change[] changes = changeSet.getChanges().toArray(new Change[0]);
            ObjectQuotingStrategy quotingStrategy = changeSet.getObjectQuotingStrategy();
            //
            // If the database folds unquoted identifiers and any generated change mentions
            // an identifier that would be folded, emit it with QUOTE_ALL_OBJECTS so the
            // name is kept as is. Detects per change, not per object type.
            //
            if (quotingStrategy != ObjectQuotingStrategy.QUOTE_ALL_OBJECTS && foldsAnIdentifier(changes)) {
                // The widened strategy applies to this changeset only, not to later ones.
                ChangeSet widened = ChangeSetServiceFactory.getInstance().createChangeSetService().createChangeSet(
                    changeSet.getId(), changeSet.getAuthor(), changeSet.isAlwaysRun(), changeSet.isRunOnChange(),
                    changeSet.getFilePath(),
                    changeSet.getContextFilter() != null ? changeSet.getContextFilter().toString() : null,
                    changeSet.getDbmsSet() != null ? StringUtil.join(changeSet.getDbmsSet(), ",") : null,
                    changeSet.getRunWith(), changeSet.getRunWithSpoolFile(), true,
                    ObjectQuotingStrategy.QUOTE_ALL_OBJECTS, changeSet.getChangeLog());
                widened.setLabels(changeSet.getLabels());
                widened.setComments(changeSet.getComments());
                widened.setCreated(changeSet.getCreated());
                for (Change change : changes) {
                    widened.addChange(change);
                }
                changeSet = widened;
            }
            result.add(changeSet);
        }
        return result;
    }

    // Prefixes the normalized name with the normalized schema name, when a schema is given.
    private static String qualify(String schemaName, String normalizedName) {
        String schema = normalizeCase(schemaName);
        // Example: schema "app" with name "ORDERS" gives "APP.ORDERS"; a null or empty schema
        // leaves "ORDERS".
        return (schema == null || schema.isEmpty()) ? normalizedName : schema + "." + normalizedName;
    }

    // True when any of the changes names an identifier that passes the test.
    private static boolean hasIdentifierMatching(Change[] changes, Set<String> fields, Predicate<String> test) {
        for (Change change : changes) {
            if (changeHasIdentifierMatching(change, fields, test)) {
                return true;
            }
        }
        return false;
    }

    // Checks the given serializable name fields and, for changes with columns, each column name.
    private static boolean changeHasIdentifierMatching(Change change, Set<String> fields, Predicate<String> test) {
        for (String field : change.getSerializableFields()) {
            if (fields.contains(field)) {
                Object value = change.getSerializableFieldValue(field);
                // Only String values are tested; a field holding another type never triggers
                // quoting.
                if (value instanceof String && test.test((String) value)) {
                    return true;
                }
            }
        }
        if (change instanceof ChangeWithColumns<?>) {
            List<? extends ColumnConfig> columns = ((ChangeWithColumns<?>) change).getColumns();
            if (columns != null) {
                for (ColumnConfig column : columns) {
                    // Column names are checked alongside the named fields, so a folding column
                    // name alone is enough to force quoting.
                    if (column.getName() != null && test.test(column.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public List<ChangeSet> generateChangeSets() {
        //
        // Reorder the generated changesets so dependent changes run after what they depend on.
        //
        Scope.getCurrentScope().getUI().sendMessage("Generating changesets");
        List<ChangeSet> changeSets = widenQuoting(super.generateChangeSets());
        // addColumn moves run first, so the PK-swap step and later steps see columns already ahead
        // of the FKs and indexes that use them.
        changeSets = reorderAddColumnBeforeDependents(changeSets);
        changeSets = synthesizeDependentFkChangesAroundPkChanges(changeSets, diffResult, diffOutputControl);
        if (isPostgres) {
            // Only on PostgreSQL; for other databases view updates keep their generated position.
            changeSets = reorderViewUpdateBeforeDependentDropColumn(changeSets, diffResult.getComparisonSnapshot());
        }
        // Resolved again here because the PK-swap step above does not hand its comparisons back.
        final CompareControl.SchemaComparison[] rawComparisons = diffResult.getCompareControl() != null
            ? diffResult.getCompareControl().getSchemaComparisons()
            : null;
        final CompareControl.SchemaComparison[] effectiveComparisons =
            resolveEffectiveSchemaComparisons(rawComparisons, diffResult.getReferenceSnapshot(), diffResult.getComparisonSnapshot());
        // Runs last so that it also sees the bundles from the synthesis step, which already hold
        // their drop before their add.
        changeSets = reorderDropPrimaryKeyBeforeAddPrimaryKey(changeSets, effectiveComparisons);
        return changeSets;
    }

    /**
     * Synthesize dependent {@code dropFK} / PK swap / {@code addFK} bundles around
     * every PK swap. A no-op if no FK references a swap table; otherwise builds a
     * bundle per swap, removes the absorbed standalone changes, then repositions.
     */
    static List<ChangeSet> synthesizeDependentFkChangesAroundPkChanges(
        List<ChangeSet> changeSets,
        DiffResult diffResult,
        DiffOutputControl control
    ) {
        if (changeSets == null || changeSets.isEmpty() || diffResult == null) {
            return changeSets;
        }
        DatabaseSnapshot comparisonSnapshot = diffResult.getComparisonSnapshot();
        if (comparisonSnapshot == null) {
            return changeSets;
        }
        // A missing control is replaced by a default one so the FK generators always receive a
        // non-null control.
        final DiffOutputControl effectiveControl = (control != null) ? control : new DiffOutputControl();
        final CompareControl.SchemaComparison[] rawComparisons =
            diffResult.getCompareControl() != null ? diffResult.getCompareControl().getSchemaComparisons() : null;
        final CompareControl.SchemaComparison[] schemaComparisons = resolveEffectiveSchemaComparisons(
            rawComparisons, diffResult.getReferenceSnapshot(), comparisonSnapshot
        );

        // 1. Find the PK swaps and resolve which inbound FKs need synthesis.
        Map<String, PkSwap> swapsByTable = collectPkSwaps(changeSets, schemaComparisons);
        boolean anyToSynthesize = resolveInboundFks(swapsByTable, comparisonSnapshot);
        // Without an inbound FK on any table with both a drop and an add, the list is returned
        // untouched.
        if (!anyToSynthesize) {
            return changeSets;
        }

        // With no reference snapshot the comparison database stands in for the reference side when
        // generating FK changes.
        Database referenceDb = (diffResult.getReferenceSnapshot() != null)
            ? diffResult.getReferenceSnapshot().getDatabase()
            : comparisonSnapshot.getDatabase();
        Database comparisonDb = comparisonSnapshot.getDatabase();
        Set<String> referenceFkNames = collectFkNames(diffResult.getReferenceSnapshot());

        // 2. Build a merged bundle per swap; absorb its backing createIndex and the
        //    standalone dropFK changesets into it, and skip the original addPrimaryKey changeset.
        Map<String, ChangeSet> standaloneCreateIndexByName = indexStandaloneCreateIndexChangeSets(changeSets);
        Map<ChangeSet, ChangeSet> replaceMap = new IdentityHashMap<>();
        Set<ChangeSet> changeSetsToSkip = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<String> absorbedDropFkNames = new HashSet<>();
        int absorbedBackingIndexCount = 0;
        for (PkSwap swap : swapsByTable.values()) {
            // Swaps without inbound FKs, including lone drops or adds, keep their original
            // changesets.
            if (swap.inboundFks == null || swap.inboundFks.isEmpty()) {
                continue;
            }
            resolveBackingIndexToAbsorb(swap, standaloneCreateIndexByName);
            // Must follow resolveBackingIndexToAbsorb, which decides whether the index is
            // absorbed; clearing first would always strip forIndexName.
            clearOrphanForIndexNameOnAddPk(swap);
            ChangeSet merged = buildMergedChangeSet(swap, effectiveControl, referenceDb, comparisonDb, referenceFkNames);
            // The bundle takes the drop changeset's slot in the list; the add changeset and the
            // absorbed index are removed.
            replaceMap.put(swap.dropChangeSet, merged);
            if (swap.addChangeSet != swap.dropChangeSet) {
                changeSetsToSkip.add(swap.addChangeSet);
            }
            if (swap.backingIndexChangeSet != null) {
                changeSetsToSkip.add(swap.backingIndexChangeSet);
                absorbedBackingIndexCount++;
            }
            // Collect the inbound FK names whose drop is now inside a bundle, so the
            // standalone drops are removed below.
            for (ForeignKey fk : swap.inboundFks) {
                if (fk.getName() != null) {
                    // Names are lower-case normalized so they match standalone drops whatever case
                    // they were written in.
                    absorbedDropFkNames.add(normalizeIdentifier(fk.getName()));
                }
            }
        }
        if (absorbedBackingIndexCount > 0) {
            Scope.getCurrentScope()
                .getLog(ProDiffToChangeLog.class)
                .info("Absorbed " + absorbedBackingIndexCount + " backing-index createIndex change(s) into PK-swap bundles (SECURE-735)");
        }
        addAbsorbedStandaloneDropFkChangeSets(changeSets, absorbedDropFkNames, changeSetsToSkip);
        Scope.getCurrentScope()
            .getLog(ProDiffToChangeLog.class)
            .info("Synthesized dependent FK drop/re-add around " + replaceMap.size() + " PK swap(s) (SECURE-307/SECURE-560)");
        // The skip set wins over replacement, so a changeset both replaced and skipped is dropped.
        List<ChangeSet> rebuilt = rebuildChangeSets(changeSets, replaceMap, changeSetsToSkip);

        // 3. Move each bundle that re-adds FKs ahead of any earlier standalone addFK
        //    that references the swap's new primary key.
        return repositionBundlesBeforeDependentAddFks(rebuilt, swapsByTable.values(), replaceMap);
    }

    /**
     * Reorder changesets so that each {@code dropPrimaryKey} runs ahead of the
     * {@code addPrimaryKey} on the same table when it currently comes after it.
     * The drop changeset is moved to just before its paired add changeset.
     *
     * @param changeSets the generated changesets
     * @return a new list when reordering was applied; the input list itself otherwise
     */
    static List<ChangeSet> reorderDropPrimaryKeyBeforeAddPrimaryKey(List<ChangeSet> changeSets) {
        return reorderDropPrimaryKeyBeforeAddPrimaryKey(changeSets, null);
    }

    /**
     * Reorder drop-PK ahead of its paired add-PK, resolving each swap's catalog and
     * schema through the schema comparisons before matching so that case differences
     * between the two changes do not prevent the match. See {@link #canonicalRef}.
     */
    static List<ChangeSet> reorderDropPrimaryKeyBeforeAddPrimaryKey(
        List<ChangeSet> changeSets,
        CompareControl.SchemaComparison[] schemaComparisons
    ) {
        // With fewer than two changesets nothing can be out of order.
        if (changeSets == null || changeSets.size() < 2) {
            return changeSets;
        }
        Map<String, PkSwap> swaps = collectPkSwaps(changeSets, schemaComparisons);
        if (swaps.isEmpty()) {
            return changeSets;
        }
        Map<ChangeSet, ChangeSet> addToDropNeedingReorder = new IdentityHashMap<>();
        Set<ChangeSet> dropsToRelocate = Collections.newSetFromMap(new IdentityHashMap<>());
        Map<ChangeSet, Integer> positionByChangeSet = indexChangeSetPositions(changeSets);
        for (PkSwap swap : swaps.values()) {
            // A drop and add in the same changeset, such as a bundle, are not reordered here.
            if (swap.dropChangeSet == null || swap.addChangeSet == null || swap.dropChangeSet == swap.addChangeSet) {
                continue;
            }
            Integer dropIdx = positionByChangeSet.get(swap.dropChangeSet);
            Integer addIdx = positionByChangeSet.get(swap.addChangeSet);
            // A drop already at or before its add needs no move.
            if (dropIdx == null || addIdx == null || dropIdx <= addIdx) {
                continue;
            }
            addToDropNeedingReorder.put(swap.addChangeSet, swap.dropChangeSet);
            dropsToRelocate.add(swap.dropChangeSet);
        }
        if (addToDropNeedingReorder.isEmpty()) {
            return changeSets;
        }
        Scope.getCurrentScope()
            .getLog(ProDiffToChangeLog.class)
            .info("Reordered dropPrimaryKey changesets ahead of paired addPrimaryKey (SECURE-488)");
        // The input list is never changed; a new list is built only when a move is needed.
        List<ChangeSet> reordered = new java.util.ArrayList<>(changeSets.size());
        for (ChangeSet cs : changeSets) {
            ChangeSet pairedDrop = addToDropNeedingReorder.get(cs);
            if (pairedDrop != null) {
                // The drop goes directly in front of its add, then is skipped at its own later
                // slot.
                reordered.add(pairedDrop);
                reordered.add(cs);
                continue;
            }
            if (dropsToRelocate.contains(cs)) {
                continue; // already emitted alongside its paired add
            }
            reordered.add(cs);
        }
        return reordered;
    }

    private static Map<ChangeSet, Integer> indexChangeSetPositions(List<ChangeSet> changeSets) {
        Map<ChangeSet, Integer> positionByChangeSet = new IdentityHashMap<>();
        for (int i = 0; i < changeSets.size(); i++) {
            positionByChangeSet.put(changeSets.get(i), i);
        }
        return positionByChangeSet;
    }

    /**
     * One per-table PK swap inside a list of changesets. Either side may be null
     * when only a drop or only an add was found for the table.
     *
     * <dl>
     *   <dt>{@code dropChangeSet} / {@code dropChange}</dt><dd>the changeset carrying
     *       the {@code dropPrimaryKey}</dd>
     *   <dt>{@code addChangeSet} / {@code addChange}</dt><dd>the changeset carrying
     *       the {@code addPrimaryKey}</dd>
     *   <dt>{@code inboundFks}</dt><dd>foreign keys in the comparison snapshot that
     *       reference the table; set by {@code resolveInboundFks} only when there is
     *       at least one, null otherwise</dd>
     *   <dt>{@code backingIndexChangeSet} / {@code backingIndexChange}</dt><dd>the
     *       standalone createIndex changeset named by {@code addPrimaryKey.forIndexName},
     *       absorbed into the bundle; resolved by {@code resolveBackingIndexToAbsorb},
     *       null when there is none</dd>
     * </dl>
     */
    static final class PkSwap {
        ChangeSet dropChangeSet;
        DropPrimaryKeyChange dropChange;
        ChangeSet addChangeSet;
        AddPrimaryKeyChange addChange;
        List<ForeignKey> inboundFks;
        ChangeSet backingIndexChangeSet;
        CreateIndexChange backingIndexChange;

        String tableName() {
            if (dropChange != null) {
                return dropChange.getTableName();
            }
            return addChange != null ? addChange.getTableName() : null;
        }

        String schemaName() {
            if (dropChange != null) {
                return dropChange.getSchemaName();
            }
            return addChange != null ? addChange.getSchemaName() : null;
        }

        String catalogName() {
            if (dropChange != null) {
                return dropChange.getCatalogName();
            }
            return addChange != null ? addChange.getCatalogName() : null;
        }
    }

    /**
     * Pair each {@code dropPrimaryKey} with the {@code addPrimaryKey} on the same
     * table, wherever they appear in the list. Pairs are matched purely by table
     * identity (see {@link #pkSwapKey}); a table has at most one PK, so a drop and
     * an add on the same table belong to the same swap.
     *
     * <p>A lone drop or lone add is still recorded, with the other side null.</p>
     */
    private static Map<String, PkSwap> collectPkSwaps(
        List<ChangeSet> changeSets,
        CompareControl.SchemaComparison[] schemaComparisons
    ) {
        Map<String, PkSwap> swapsByTable = new LinkedHashMap<>();
        for (ChangeSet cs : changeSets) {
            for (Change ch : cs.getChanges()) {
                if (ch instanceof DropPrimaryKeyChange) {
                    DropPrimaryKeyChange dropPk = (DropPrimaryKeyChange) ch;
                    String key = pkSwapKey(dropPk.getCatalogName(), dropPk.getSchemaName(), dropPk.getTableName(), schemaComparisons);
                    // If a table has several drops or adds, the last one seen wins.
                    PkSwap swap = swapsByTable.computeIfAbsent(key, k -> new PkSwap());
                    swap.dropChangeSet = cs;
                    swap.dropChange = dropPk;
                } else if (ch instanceof AddPrimaryKeyChange) {
                    AddPrimaryKeyChange addPk = (AddPrimaryKeyChange) ch;
                    String key = pkSwapKey(addPk.getCatalogName(), addPk.getSchemaName(), addPk.getTableName(), schemaComparisons);
                    PkSwap swap = swapsByTable.computeIfAbsent(key, k -> new PkSwap());
                    swap.addChangeSet = cs;
                    swap.addChange = addPk;
                }
            }
        }
        return swapsByTable;
    }

    /** Key used to pair a dropPrimaryKey with the addPrimaryKey of the same logical table. */
    private static String pkSwapKey(String catalog, String schema, String table, CompareControl.SchemaComparison[] schemaComparisons) {
        // Example: catalog null, schema "Ref" mapped to "comp", table "T" gives ".comp.t".
        return canonicalRef(catalog, schemaComparisons, true)
            + '.'
            + canonicalRef(schema, schemaComparisons, false)
            + '.'
            + normalizeIdentifier(table);
    }

    /**
     * Returns {@code raw} when any of its entries carries a reference schema name,
     * otherwise builds a comparison from the snapshots' default schemas (see
     * {@link #buildDefaultSchemaComparison}). A null return means no default could
     * be resolved either.
     */
    private static CompareControl.SchemaComparison[] resolveEffectiveSchemaComparisons(
        CompareControl.SchemaComparison[] raw,
        DatabaseSnapshot referenceSnapshot,
        DatabaseSnapshot comparisonSnapshot
    ) {
        if (raw != null) {
            // The raw comparisons are used only when at least one names a reference schema;
            // otherwise the snapshot defaults stand in.
            for (CompareControl.SchemaComparison sc : raw) {
                if (sc.getReferenceSchema() != null && sc.getReferenceSchema().getSchemaName() != null) {
                    return raw;
                }
            }
        }
        return buildDefaultSchemaComparison(referenceSnapshot, comparisonSnapshot);
    }

    /**
     * Builds a single {@link CompareControl.SchemaComparison} from the snapshots'
     * default schemas, with the catalog left null. Returns null when no default
     * could be resolved from either side.
     */
    private static CompareControl.SchemaComparison[] buildDefaultSchemaComparison(DatabaseSnapshot referenceSnapshot, DatabaseSnapshot comparisonSnapshot) {
        String refSchema = referenceSnapshot != null && referenceSnapshot.getDatabase() != null
            ? referenceSnapshot.getDatabase().getDefaultSchemaName()
            : null;
        String compSchema = comparisonSnapshot != null && comparisonSnapshot.getDatabase() != null
            ? comparisonSnapshot.getDatabase().getDefaultSchemaName()
            : null;
        if (refSchema == null && compSchema == null) {
            return null;
        }
        return new CompareControl.SchemaComparison[] {
            new CompareControl.SchemaComparison(new CatalogAndSchema(null, refSchema), new CatalogAndSchema(null, compSchema)),
        };
    }

    /**
     * Normalized catalog or schema name used in the swap key. When the name matches
     * (case-insensitively) the reference side of a schema comparison, the matching
     * comparison-side name is used instead, so a drop and an add that name the
     * reference and comparison schema respectively still pair up.
     */
    private static String canonicalRef(String value, CompareControl.SchemaComparison[] schemaComparisons, boolean isCatalog) {
        if (value == null || schemaComparisons == null || schemaComparisons.length == 0) {
            return normalizeIdentifier(value);
        }
        // Matching is case-insensitive, so "APP" and "app" resolve through the same comparison.
        String lc = value.toLowerCase();
        for (CompareControl.SchemaComparison sc : schemaComparisons) {
            if (sc.getReferenceSchema() == null) {
                continue;
            }
            String refVal = isCatalog ? sc.getReferenceSchema().getCatalogName() : sc.getReferenceSchema().getSchemaName();
            // The first comparison whose reference side matches decides the result.
            if (refVal == null || !refVal.toLowerCase().equals(lc)) {
                continue;
            }
            // A matched comparison without a comparison side gives "", so the value is no longer
            // itself.
            String compVal = sc.getComparisonSchema() == null ? null : (isCatalog ? sc.getComparisonSchema().getCatalogName() : sc.getComparisonSchema().getSchemaName());
            return normalizeIdentifier(compVal);
        }
        return normalizeIdentifier(value);
    }

    /**
     * For each swap that has both a drop and an add, collect the foreign keys in
     * the comparison snapshot that reference the swap table.
     *
     * @return true if at least one (swap, FK) pair was found
     */
    private static boolean resolveInboundFks(Map<String, PkSwap> swapsByTable, DatabaseSnapshot comparisonSnapshot) {
        Set<ForeignKey> allFks = comparisonSnapshot.get(ForeignKey.class);
        if (allFks == null || allFks.isEmpty()) {
            return false;
        }
        boolean anySynthesisNeeded = false;
        for (PkSwap swap : swapsByTable.values()) {
            // Only a full swap, drop and add both present, gets FKs; a lone change keeps its
            // original order.
            if (swap.dropChangeSet == null || swap.addChangeSet == null) {
                continue;
            }
            List<ForeignKey> inbound = new ArrayList<>();
            for (ForeignKey fk : allFks) {
                if (fkReferencesSwapTable(fk, swap)) {
                    inbound.add(fk);
                }
            }
            if (!inbound.isEmpty()) {
                swap.inboundFks = inbound;
                anySynthesisNeeded = true;
            }
        }
        return anySynthesisNeeded;
    }

    /**
     * Decide whether {@code fk} references this swap's table: its
     * {@link ForeignKey#getPrimaryKeyTable()} must be known and match the swap
     * table by name, and by schema and catalog when the swap carries them. All
     * compares are case-insensitive.
     */
    private static boolean fkReferencesSwapTable(ForeignKey fk, PkSwap swap) {
        Table refTable = fk.getPrimaryKeyTable();
        if (refTable == null) {
            return false;
        }
        // An FK whose referenced table has no name matches only a swap with no table name, since
        // both normalize to "".
        if (!normalizeIdentifier(refTable.getName()).equals(normalizeIdentifier(swap.tableName()))) {
            return false;
        }
        // When the name matches, require the schema and the catalog to agree when the
        // swap carries them. A null PK schema while the swap has one is a mismatch.
        Schema refSchema = refTable.getSchema();
        String swapSchema = swap.schemaName();
        // A swap without schema or catalog matches an FK with that name in any schema.
        if (swapSchema != null && !swapSchema.isEmpty()) {
            String refSchemaName = refSchema != null ? refSchema.getName() : null;
            if (!normalizeIdentifier(refSchemaName).equals(normalizeIdentifier(swapSchema))) {
                return false;
            }
        }
        String swapCatalog = swap.catalogName();
        if (swapCatalog != null && !swapCatalog.isEmpty()) {
            String refCatalog = refSchema != null ? refSchema.getCatalogName() : null;
            if (!normalizeIdentifier(refCatalog).equals(normalizeIdentifier(swapCatalog))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Build one merged bundle for {@code swap}.
     *
     * <p>Order:</p>
     * <pre>
     *   dropForeignKeyConstraint  // for every inbound FK
     *   dropPrimaryKey            // from the swap's drop changeset
     *   createIndex (optional)    // the absorbed backing index, when one was resolved
     *   addPrimaryKey             // from the swap's add changeset
     *   addForeignKeyConstraint   // for the inbound FKs whose name is also in referenceFkNames
     * </pre>
     *
     * <p>The bundle's metadata (id/author/path/etc.) is taken from the swap's
     * drop changeset.</p>
     */
    static ChangeSet buildMergedChangeSet(
        PkSwap swap,
        DiffOutputControl control,
        Database referenceDb,
        Database comparisonDb,
        Set<String> referenceFkNames
    ) {
        List<DropForeignKeyConstraintChange> dropFks = new ArrayList<>();
        List<AddForeignKeyConstraintChange> addFks = new ArrayList<>();
        UnexpectedForeignKeyChangeGenerator dropGen = new UnexpectedForeignKeyChangeGenerator();
        MissingForeignKeyChangeGenerator addGen = new MissingForeignKeyChangeGenerator();
        for (ForeignKey fk : swap.inboundFks) {
            // Every inbound FK is dropped, but only those also present in the reference snapshot
            // come back.
            collectChanges(dropGen.fixUnexpected(fk, control, referenceDb, comparisonDb, null), DropForeignKeyConstraintChange.class, dropFks);
            // An FK with no name is dropped but never re-added.
            boolean preExisting = fk.getName() != null && referenceFkNames.contains(normalizeIdentifier(fk.getName()));
            if (preExisting) {
                collectChanges(addGen.fixMissing(fk, control, referenceDb, comparisonDb, null), AddForeignKeyConstraintChange.class, addFks);
            }
        }

        // The bundle reuses the drop changeset's id and author, so it takes that changeset's
        // identity in the changelog.
        ChangeSet merged = newMergedChangeSetFrom(swap.dropChangeSet); // metadata: id/author/path come from drop CS

        // 1. dropForeignKey changes
        dropFks.forEach(merged::addChange);

        // 2. dropPrimaryKey from the drop CS
        merged.addChange(swap.dropChange);

        // 3. backing index, from the absorbed standalone createIndex
        if (swap.backingIndexChange != null) {
            merged.addChange(swap.backingIndexChange);
        }

        // 4. addPrimaryKey from the add CS
        merged.addChange(swap.addChange);

        // 5. re-add only the FKs that also exist in the reference snapshot
        addFks.forEach(merged::addChange);

        return merged;
    }

    /**
     * Map each standalone single-change {@code createIndex} changeset by its
     * {@code indexName}, so a swap's backing index can be looked up by name.
     */
    static Map<String, ChangeSet> indexStandaloneCreateIndexChangeSets(List<ChangeSet> changeSets) {
        Map<String, ChangeSet> byName = new HashMap<>();
        for (ChangeSet cs : changeSets) {
            List<Change> changes = cs.getChanges();
            // Only single-change changesets qualify, so absorbing one removes nothing else.
            if (changes == null || changes.size() != 1) {
                continue;
            }
            if (!(changes.get(0) instanceof CreateIndexChange)) {
                continue;
            }
            CreateIndexChange createIndex = (CreateIndexChange) changes.get(0);
            if (createIndex.getIndexName() != null) {
                // The first createIndex with a given name wins.
                byName.putIfAbsent(normalizeIdentifier(createIndex.getIndexName()), cs);
            }
        }
        return byName;
    }

    /**
     * Link {@code swap} to the standalone {@code createIndex} changeset backing its
     * {@code addPrimaryKey}, so the bundle absorbs it. The link is
     * {@code addPrimaryKey.forIndexName}; only a name-equal, same-(normalized)-table
     * {@code createIndex} is eligible. No-op when there is no such index.
     */
    static void resolveBackingIndexToAbsorb(PkSwap swap, Map<String, ChangeSet> standaloneCreateIndexByName) {
        if (swap.addChange == null) {
            return;
        }
        String backingName = swap.addChange.getForIndexName();
        if (backingName == null) {
            return;
        }
        ChangeSet match = standaloneCreateIndexByName.get(normalizeIdentifier(backingName));
        // The match list only holds single-createIndex changesets, but the type is checked again
        // before the cast.
        if (match == null || !(match.getChanges().get(0) instanceof CreateIndexChange)) {
            return;
        }
        CreateIndexChange candidate = (CreateIndexChange) match.getChanges().get(0);
        // A same-named index on another table is not absorbed.
        if (!normalizeIdentifier(swap.tableName()).equals(normalizeIdentifier(candidate.getTableName()))) {
            return;
        }
        swap.backingIndexChangeSet = match;
        swap.backingIndexChange = candidate;
    }

    /**
     * Strip dangling {@code forIndexName} refs from {@code addPrimaryKey} changes
     * whose backing index isn't absorbed. No-op otherwise.
     */
    static void clearOrphanForIndexNameOnAddPk(PkSwap swap) {
        if (swap.addChange == null) {
            return;
        }
        if (swap.backingIndexChange != null) {
            return;
        }
        if (swap.addChange.getForIndexName() == null) {
            return;
        }
        // With no absorbed index the add would point at an index the bundle never creates, so all
        // three forIndex fields are cleared together.
        swap.addChange.setForIndexName(null);
        swap.addChange.setForIndexSchemaName(null);
        swap.addChange.setForIndexCatalogName(null);
    }

    /**
     * Append the changes of {@code expectedType} from a generator's output to
     * {@code sink}; other changes are ignored.
     *
     * @param generated    the change array returned by a generator (may be null)
     * @param expectedType the change type to keep
     * @param sink         destination list
     */
    private static <T extends Change> void collectChanges(Change[] generated, Class<T> expectedType, List<T> sink) {
        if (generated == null) {
            return;
        }
        for (Change c : generated) {
            if (expectedType.isInstance(c)) {
                sink.add(expectedType.cast(c));
            }
        }
    }

    /**
     * Clone the metadata of {@code template} (id / author /
     * filePath / context / dbms / runWith / …) into a fresh, empty
     * {@link ChangeSet} so the bundle preserves the original changeset
     * identity. Invoked once per bundle by
     * {@link #buildMergedChangeSet}.
     */
    private static ChangeSet newMergedChangeSetFrom(ChangeSet template) {
        ChangeSetService service = ChangeSetServiceFactory.getInstance().createChangeSetService();
        // The forced true argument and the LEGACY default for a null quoting strategy apply to
        // every bundle.
        return service.createChangeSet(
            template.getId(),
            template.getAuthor(),
            template.isAlwaysRun(),
            template.isRunOnChange(),
            template.getFilePath(),
            template.getContextFilter() != null ? template.getContextFilter().toString() : null,
            template.getDbmsSet() != null ? StringUtil.join(template.getDbmsSet(), ",") : null,
            template.getRunWith(),
            template.getRunWithSpoolFile(),
            true,
            template.getObjectQuotingStrategy() != null ? template.getObjectQuotingStrategy() : ObjectQuotingStrategy.LEGACY,
            template.getChangeLog()
        );
    }

    /**
     * Rebuild the changesets list with merged bundles substituted for each
     * replaced drop CS, and the skipped changesets (those absorbed into a
     * bundle) removed.
     *
     * @param original   the input change set list
     * @param replaceMap drop-CS → merged-bundle substitution map
     * @param skip       identity-set of changesets to elide from the output
     * @return the new list (input is never mutated)
     */
    private static List<ChangeSet> rebuildChangeSets(List<ChangeSet> original, Map<ChangeSet, ChangeSet> replaceMap, Set<ChangeSet> skip) {
        List<ChangeSet> result = new ArrayList<>(original.size());
        for (ChangeSet cs : original) {
            if (skip.contains(cs)) {
                continue; // absorbed into a merged bundle — drop the standalone
            }
            ChangeSet replacement = replaceMap.get(cs);
            result.add(replacement != null ? replacement : cs);
        }
        return result;
    }

    /**
     * Collect the normalized names of every foreign key in {@code snapshot}.
     * Used to decide which inbound FKs are re-added in a bundle.
     */
    private static Set<String> collectFkNames(DatabaseSnapshot snapshot) {
        if (snapshot == null) {
            return Collections.emptySet();
        }
        Set<ForeignKey> fks = snapshot.get(ForeignKey.class);
        if (fks == null || fks.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> names = new HashSet<>(fks.size());
        for (ForeignKey fk : fks) {
            if (fk.getName() != null) {
                names.add(normalizeIdentifier(fk.getName()));
            }
        }
        return names;
    }

    /**
     * Add to {@code skip} the standalone single-{@code dropForeignKeyConstraint}
     * changesets whose constraint is dropped inside a bundle, so each inbound FK
     * drop appears exactly once.
     */
    private static void addAbsorbedStandaloneDropFkChangeSets(List<ChangeSet> changeSets, Set<String> absorbedDropFkNames, Set<ChangeSet> skip) {
        if (absorbedDropFkNames.isEmpty()) {
            return;
        }
        for (ChangeSet cs : changeSets) {
            List<Change> changes = cs.getChanges();
            // Only standalone changesets holding nothing but the drop are skipped; a drop inside a
            // larger changeset stays.
            if (changes.size() != 1 || !(changes.get(0) instanceof DropForeignKeyConstraintChange)) {
                continue;
            }
            DropForeignKeyConstraintChange drop = (DropForeignKeyConstraintChange) changes.get(0);
            String name = drop.getConstraintName();
            if (name != null && absorbedDropFkNames.contains(normalizeIdentifier(name))) {
                skip.add(cs);
            }
        }
    }

    /**
     * Move each swap bundle that contains an {@code addForeignKeyConstraint}
     * to just before the earliest earlier standalone
     * {@code addForeignKeyConstraint} that references the swap's new PK table
     * and one of its columns, since that add depends on the new PK being in place.
     * No-op when no such forward reference exists. All case compares are
     * {@link #normalizeIdentifier(String)}-normalized.
     */
    private static List<ChangeSet> repositionBundlesBeforeDependentAddFks(
        List<ChangeSet> changeSets,
        Collection<PkSwap> swaps,
        Map<ChangeSet, ChangeSet> replaceMap
    ) {
        Map<ChangeSet, PkSwap> bundleToSwap = collectBundleToSwapMap(swaps, replaceMap);
        if (bundleToSwap.isEmpty()) {
            return changeSets;
        }
        // Bundles are moved in a copy; the rebuilt list passed in is not changed.
        List<ChangeSet> result = new ArrayList<>(changeSets);
        for (Map.Entry<ChangeSet, PkSwap> entry : bundleToSwap.entrySet()) {
            repositionSingleBundle(result, entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * IdentityHashMap of merged PK-swap bundle → its {@link PkSwap}, so the
     * repositioning pass can reach each swap's new PK from inside a bundle.
     */
    private static Map<ChangeSet, PkSwap> collectBundleToSwapMap(Collection<PkSwap> swaps, Map<ChangeSet, ChangeSet> replaceMap) {
        Map<ChangeSet, PkSwap> bundleToSwap = new IdentityHashMap<>();
        for (PkSwap swap : swaps) {
            ChangeSet bundle = replaceMap.get(swap.dropChangeSet);
            if (bundle != null) {
                bundleToSwap.put(bundle, swap);
            }
        }
        return bundleToSwap;
    }

    /**
     * Reposition one bundle. A bundle containing an addForeignKeyConstraint is
     * moved immediately before the earliest standalone FK-add that references the
     * bundle's new PK table/columns. No-op when the bundle has no FK add or no
     * such earlier add exists.
     */
    private static void repositionSingleBundle(List<ChangeSet> result, ChangeSet bundle, PkSwap swap) {
        if (!bundleHasAddFk(bundle)) {
            return;
        }
        int bundleIdx = indexOfSame(result, bundle);
        if (bundleIdx < 0) {
            return;
        }
        // Reached only for bundles, which always carry an add change, so addChange is non-null
        // here.
        String newPkTable = normalizeIdentifier(swap.addChange.getTableName());
        Set<String> newPkCols = splitColumnNames(swap.addChange.getColumnNames());
        int earliestDependentIdx = findEarliestDependentAddFk(result, bundleIdx, newPkTable, newPkCols);
        if (earliestDependentIdx >= 0) {
            // The bundle sits after the target index, so removing it first leaves the target index
            // valid for the insert.
            result.remove(bundleIdx);
            result.add(earliestDependentIdx, bundle);
        }
    }

    /**
     * Earliest index BEFORE {@code beforeIdx} holding a standalone single-change
     * addForeignKeyConstraint that depends on the bundle's new PK (by referenced
     * table/columns). Returns -1 when no such forward reference exists.
     */
    private static int findEarliestDependentAddFk(List<ChangeSet> changeSets, int beforeIdx, String newPkTable, Set<String> newPkCols) {
        // Only addFks earlier than the bundle are considered; later ones already run after the new
        // PK.
        for (int i = 0; i < beforeIdx; i++) {
            if (isStandaloneAddFkReferencingNewPk(changeSets.get(i), newPkTable, newPkCols)) {
                return i;
            }
        }
        return -1;
    }

    /** True when the bundle contains at least one addForeignKeyConstraint change. */
    private static boolean bundleHasAddFk(ChangeSet bundle) {
        for (Change c : bundle.getChanges()) {
            if (c instanceof AddForeignKeyConstraintChange) {
                return true;
            }
        }
        return false;
    }

    /** {@link List#indexOf} uses {@code equals}; bundles need identity. */
    private static int indexOfSame(List<ChangeSet> list, ChangeSet target) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when {@code cs} is a standalone single-change addForeignKeyConstraint
     * whose referenced table is the bundle's new PK table and whose referenced
     * columns include at least one of the new PK columns.
     */
    private static boolean isStandaloneAddFkReferencingNewPk(ChangeSet cs, String newPkTable, Set<String> newPkCols) {
        List<Change> changes = cs.getChanges();
        if (changes.size() != 1) {
            return false;
        }
        Change change = changes.get(0);
        if (change instanceof AddForeignKeyConstraintChange) {
            AddForeignKeyConstraintChange addFk = (AddForeignKeyConstraintChange) change;
            // The referenced table is compared by name only; the schema is ignored.
            if (!newPkTable.equals(normalizeIdentifier(addFk.getReferencedTableName()))) {
                return false;
            }
            for (String col : splitColumnNames(addFk.getReferencedColumnNames())) {
                if (newPkCols.contains(col)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Split a comma-separated column list into a normalized set. */
    private static Set<String> splitColumnNames(String columnNames) {
        if (columnNames == null || columnNames.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> cols = new HashSet<>();
        // Spaces around commas are trimmed, and empty entries such as a trailing comma are
        // skipped.
        for (String col : columnNames.split("\\s*,\\s*")) {
            if (!col.isEmpty()) {
                cols.add(normalizeIdentifier(col));
            }
        }
        return cols;
    }

    /** Null-safe lower-case identifier normalization for set/map keys and comparison. */
    private static String normalizeIdentifier(String name) {
        // Null maps to "", so two absent names compare as equal.
        return (name == null) ? "" : name.toLowerCase();
    }

    /**
     * Move each {@code addColumn} changeset that comes after a changeset whose
     * {@code addForeignKeyConstraint} or {@code createIndex} uses the added column
     * to just before that dependent changeset.
     */
    static List<ChangeSet> reorderAddColumnBeforeDependents(List<ChangeSet> changeSets) {
        if (changeSets == null || changeSets.size() < 2) {
            return changeSets;
        }
        Map<String, Deque<Integer>> addColumnPositionsByColumn = indexAddColumnPositions(changeSets);
        if (addColumnPositionsByColumn.isEmpty()) {
            return changeSets;
        }
        Map<Integer, List<Integer>> insertionsBeforePos = new TreeMap<>();
        Set<Integer> movedOriginals = new HashSet<>();
        planAddColumnMoves(changeSets, addColumnPositionsByColumn, insertionsBeforePos, movedOriginals);
        if (insertionsBeforePos.isEmpty()) {
            return changeSets;
        }
        Scope.getCurrentScope()
            .getLog(ProDiffToChangeLog.class)
            .info("Reordered addColumn changesets before dependent FK/index changesets (DAT-22831)");
        return rebuildWithInsertions(changeSets, insertionsBeforePos, movedOriginals);
    }

    /**
     * Move each changeset containing a {@link RenameViewColumnsAndUpdateBodyChange}
     * to just before the earliest earlier {@code dropColumn} changeset that drops a
     * column the view depends on. Dependencies come from the structured
     * column-dependency scratch data of the comparison snapshot when available,
     * and from a match of the table and column in the view's old body.
     */
    static List<ChangeSet> reorderViewUpdateBeforeDependentDropColumn(List<ChangeSet> changeSets, DatabaseSnapshot comparisonSnapshot) {
        if (changeSets == null || changeSets.size() < 2) {
            return changeSets;
        }
        Map<String, Integer> dropPosByColumn = new HashMap<>();
        for (int i = 0; i < changeSets.size(); i++) {
            for (String tableColumn : getDroppedColumns(changeSets.get(i))) {
                // putIfAbsent keeps the first position at which a column is dropped, the earliest
                // the view update must precede.
                dropPosByColumn.putIfAbsent(tableColumn, i);
            }
        }
        if (dropPosByColumn.isEmpty()) {
            return changeSets;
        }
        Map<String, Set<String>> depsByView = buildViewColumnDependencies(comparisonSnapshot);
        Map<Integer, List<Integer>> insertionsBeforePos = new TreeMap<>();
        Set<Integer> movedOriginals = new HashSet<>();
        for (int i = 0; i < changeSets.size(); i++) {
            Integer targetDropPos = earliestDependentDropPos(changeSets.get(i), dropPosByColumn, depsByView);
            // Only a view update that sits after its dropColumn is moved; one already ahead stays
            // put.
            if (targetDropPos != null && targetDropPos < i) {
                insertionsBeforePos.computeIfAbsent(targetDropPos, k -> new ArrayList<>()).add(i);
                movedOriginals.add(i);
            }
        }
        if (insertionsBeforePos.isEmpty()) {
            return changeSets;
        }
        Scope.getCurrentScope()
            .getLog(ProDiffToChangeLog.class)
            .info("Reordered view-update changesets before dependent dropColumn changesets");
        return rebuildWithInsertions(changeSets, insertionsBeforePos, movedOriginals);
    }

    /**
     * Every upper-cased {@code table.column} this changeset drops (a change may
     * carry both the single {@code columnName} and the multi-column
     * {@code columns} form). When the {@code dropColumn} carries a
     * {@code schemaName}, the key is schema-qualified (see {@link #qualify}).
     */
    private static Set<String> getDroppedColumns(ChangeSet changeSet) {
        Set<String> dropped = new HashSet<>();
        for (Change change : changeSet.getChanges()) {
            if (change instanceof DropColumnChange) {
                DropColumnChange dropColumnChange = (DropColumnChange) change;
                String tableName = normalizeCase(dropColumnChange.getTableName());
                if (tableName == null) {
                    continue;
                }
                String qualifiedTable = qualify(dropColumnChange.getSchemaName(), tableName);
                if (dropColumnChange.getColumnName() != null) {
                    dropped.add(qualifiedTable + "." + normalizeCase(dropColumnChange.getColumnName()));
                }
                if (dropColumnChange.getColumns() != null) {
                    for (ColumnConfig col : dropColumnChange.getColumns()) {
                        if (col.getName() != null) {
                            dropped.add(qualifiedTable + "." + normalizeCase(col.getName()));
                        }
                    }
                }
            }
        }
        return dropped;
    }

    /**
     * View key → set of {@code table.column} keys it depends on, read from the
     * {@code ProViewSnapshotGenerator} column-dependency scratch data of the
     * comparison snapshot. Empty when the snapshot or the scratch data is absent.
     */
    private static Map<String, Set<String>> buildViewColumnDependencies(DatabaseSnapshot comparisonSnapshot) {
        if (comparisonSnapshot == null) {
            return new HashMap<>();
        }
        // Scratch data of any type other than Map is ignored, leaving only the body match.
        Object raw = comparisonSnapshot.getScratchData("com.dradedex.liquibase.ext.snapshot.ProViewSnapshotGenerator.columnDependencies");
        if (raw instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, Set<String>> depsByView = (Map<String, Set<String>>) raw;
            return depsByView;
        }
        return new HashMap<>();
    }

    /**
     * Position of the earliest dropColumn changeset that the changeset's view
     * updates depend on, or null when none. A drop counts when the view's
     * structured dependencies cover the dropped column, or when the view's old
     * body mentions the table and the column of that table.
     */
    private static Integer earliestDependentDropPos(ChangeSet changeSet, Map<String, Integer> dropPosByColumn, Map<String, Set<String>> depsByView) {
        Integer earliest = null;
        for (Change change : changeSet.getChanges()) {
            if (change instanceof RenameViewColumnsAndUpdateBodyChange) {
                RenameViewColumnsAndUpdateBodyChange viewUpdate = (RenameViewColumnsAndUpdateBodyChange) change;
                Set<String> viewDeps = structuredDependencies(viewUpdate, depsByView);
                if (viewDeps != null) {
                    for (Map.Entry<String, Integer> entry : dropPosByColumn.entrySet()) {
                        if (dependsOnDroppedColumn(viewDeps, entry.getKey())) {
                            if (earliest == null || entry.getValue() < earliest) {
                                earliest = entry.getValue();
                            }
                        }
                    }
                }
                String oldBody = viewUpdate.getOldBody();
                if (oldBody == null) {
                    continue;
                }
                for (Map.Entry<String, Integer> entry : dropPosByColumn.entrySet()) {
                    // The body match works on table.column only, so the schema prefix of a
                    // qualified drop key is discarded here.
                    String tail = unqualifiedTail(entry.getKey());
                    String[] parts = tail.split("\\.", 2);
                    if (parts.length != 2) {
                        continue;
                    }
                    String table = parts[0];
                    String column = parts[1];
                    // Both checks must hold: the table has to be mentioned somewhere, and the
                    // column has to appear either qualified by that table or bare.
                    boolean depends = bodyReferencesWord(oldBody, table)
                        && bodyReferencesColumnOfTable(oldBody, table, column);
                    if (depends) {
                        if (earliest == null || entry.getValue() < earliest) {
                            earliest = entry.getValue();
                        }
                    }
                }
            }
        }
        return earliest;
    }

    /**
     * Resolve {@code viewUpdate} to its structured column-dependency set, or
     * null when there is none. With a schema, only the {@code schema.view} key is
     * tried. Without one, the bare view name and any key ending in {@code .view}
     * are tried; when more than one of these matches, the result is ambiguous and
     * null is returned.
     */
    private static Set<String> structuredDependencies(RenameViewColumnsAndUpdateBodyChange viewUpdate, Map<String, Set<String>> depsByView) {
        String viewName = normalizeCase(viewUpdate.getViewName());
        if (viewName == null || depsByView.isEmpty()) {
            return null;
        }
        String schemaName = normalizeCase(viewUpdate.getSchemaName());
        if (schemaName != null && !schemaName.isEmpty()) {
            return depsByView.get(schemaName + "." + viewName);
        }
        Set<String> match = depsByView.get(viewName);
        // Without a schema, a key like "S.V" counts as a match for view "V".
        String suffix = "." + viewName;
        for (Map.Entry<String, Set<String>> entry : depsByView.entrySet()) {
            if (entry.getKey().endsWith(suffix)) {
                // A second key matching the same view name makes the lookup ambiguous, and null
                // then leaves only the body match.
                if (match != null) {
                    return null;
                }
                match = entry.getValue();
            }
        }
        return match;
    }

    /**
     * Does a structured dependency cover the dropped column (a
     * {@code table.column} or {@code schema.table.column} key)? When BOTH the
     * dependency and the dropped column are schema-qualified they must be equal;
     * otherwise table and column are compared ignoring the schema.
     */
    private static boolean dependsOnDroppedColumn(Set<String> viewDeps, String droppedColumnKey) {
        boolean dropQualified = isSchemaQualified(droppedColumnKey);
        for (String dependency : viewDeps) {
            // Only when both sides carry a schema are full keys compared; if either lacks one,
            // table.column alone decides, which may match across schemas.
            if (dropQualified && isSchemaQualified(dependency)) {
                if (dependency.equals(droppedColumnKey)) {
                    return true;
                }
            } else if (unqualifiedTail(dependency).equals(unqualifiedTail(droppedColumnKey))) {
                return true;
            }
        }
        return false;
    }

    /** A {@code schema.table.column} key carries a schema; a bare {@code table.column} does not. */
    private static boolean isSchemaQualified(String columnKey) {
        // Example: "S.T.C" splits into 3 parts and counts as qualified; "T.C" gives 2 and does
        // not.
        return columnKey.split("\\.").length > 2;
    }

    /** Trim a {@code schema.table.column} key to its {@code table.column} suffix; a bare key is returned unchanged. */
    private static String unqualifiedTail(String columnKey) {
        String[] parts = columnKey.split("\\.");
        // Example: "S.T.C" becomes "T.C"; a longer key keeps only its last two parts.
        return parts.length <= 2 ? columnKey : parts[parts.length - 2] + "." + parts[parts.length - 1];
    }

    /**
     * Word-boundary, case-insensitive presence of {@code normalizedIdentifier}
     * in the body.
     */
    private static boolean bodyReferencesWord(String body, String normalizedIdentifier) {
        // The identifier is quoted, so dots and other regex characters in it are matched
        // literally.
        Pattern pattern = Pattern.compile("\\b" + Pattern.quote(normalizedIdentifier) + "\\b", Pattern.CASE_INSENSITIVE);
        return pattern.matcher(body).find();
    }

    /**
     * Does the body reference {@code column} as belonging to {@code table}
     * (case-insensitive): either explicitly qualified ({@code TABLE.COL},
     * surrounding whitespace allowed) or left bare, where it counts only when
     * NOT preceded by a dot (a preceding {@code .} marks a column qualified
     * under another table or alias).
     */
    private static boolean bodyReferencesColumnOfTable(String body, String table, String column) {
        Pattern qualifiedToTable = Pattern.compile("\\b" + Pattern.quote(table) + "\\s*\\.\\s*" + Pattern.quote(column) + "\\b", Pattern.CASE_INSENSITIVE);
        if (qualifiedToTable.matcher(body).find()) {
            return true;
        }
        Matcher m = Pattern.compile("\\b" + Pattern.quote(column) + "\\b", Pattern.CASE_INSENSITIVE).matcher(body);
        while (m.find()) {
            // Whitespace before the match is skipped so that "alias . col" is still seen as dotted
            // and not taken as a bare column.
            int j = m.start() - 1;
            while (j >= 0 && Character.isWhitespace(body.charAt(j))) {
                j--;
            }
            if (j < 0 || body.charAt(j) != '.') {
                return true; // a bare (non-dotted) occurrence is the column itself
            }
        }
        return false;
    }

    /**
     * Map of normalized {@code table.column} keys to the positions, in list
     * order, of the changesets that add that column.
     */
    private static Map<String, Deque<Integer>> indexAddColumnPositions(List<ChangeSet> changeSets) {
        Map<String, Deque<Integer>> byColumn = new HashMap<>();
        for (int i = 0; i < changeSets.size(); i++) {
            for (String tableColumn : getProvidedNewColumns(changeSets.get(i))) {
                // Positions go in ascending order, so each queue's head is always the earliest
                // remaining addColumn.
                byColumn.computeIfAbsent(tableColumn, k -> new ArrayDeque<>()).addLast(i);
            }
        }
        return byColumn;
    }

    /**
     * Single forward pass that plans the moves. For each changeset that requires
     * columns, the first not-yet-moved addColumn of that column positioned after
     * the changeset is taken from the queue and recorded to be inserted before it.
     * Each addColumn position is moved at most once.
     */
    private static void planAddColumnMoves(
        List<ChangeSet> changeSets,
        Map<String, Deque<Integer>> addColumnPositionsByColumn,
        Map<Integer, List<Integer>> insertionsBeforePos,
        Set<Integer> movedOriginals
    ) {
        for (int i = 0; i < changeSets.size(); i++) {
            Set<String> required = getRequiredNewColumns(changeSets.get(i));
            if (required.isEmpty()) {
                continue;
            }
            // A TreeSet fixes the order in which columns claim queued addColumn positions, so the
            // insertion order before i does not depend on HashSet iteration.
            for (String tableColumn : new TreeSet<>(required)) {
                Deque<Integer> queue = addColumnPositionsByColumn.get(tableColumn);
                if (queue == null) {
                    continue;
                }
                // drop entries at or before i, and those already moved
                while (!queue.isEmpty() && (queue.peekFirst() <= i || movedOriginals.contains(queue.peekFirst()))) {
                    queue.pollFirst();
                }
                if (queue.isEmpty()) {
                    continue;
                }
                // Example: addColumn at 5 and an FK at 2 needing its column give
                // insertionsBeforePos {2:[5]}, and the rebuilt order is 0,1,5,2,3,4,6.
                int origPos = queue.pollFirst();
                insertionsBeforePos.computeIfAbsent(i, k -> new ArrayList<>()).add(origPos);
                movedOriginals.add(origPos);
            }
        }
    }

    /**
     * Build the reordered list: at each original position i, first emit
     * any changesets listed in {@code insertionsBeforePos[i]}, then emit the
     * original changeset at i unless it was marked moved.
     */
    private static List<ChangeSet> rebuildWithInsertions(
        List<ChangeSet> changeSets,
        Map<Integer, List<Integer>> insertionsBeforePos,
        Set<Integer> movedOriginals
    ) {
        // Each original index is emitted once, either in its own slot or as an insertion;
        // movedOriginals and the insertion lists must agree, or a changeset is lost or duplicated.
        List<ChangeSet> result = new ArrayList<>(changeSets.size());
        for (int i = 0; i < changeSets.size(); i++) {
            List<Integer> insertHere = insertionsBeforePos.get(i);
            if (insertHere != null) {
                // Several changesets moved before the same position keep the order in which they
                // were recorded.
                for (int origPos : insertHere) {
                    result.add(changeSets.get(origPos));
                }
            }
            if (!movedOriginals.contains(i)) {
                result.add(changeSets.get(i));
            }
        }
        return result;
    }

    /**
     * Columns (as {@code tableName.columnName} keys, normalized) that the
     * changeset's FK-add or index-create changes reference. These
     * are consumers that require the column to already exist when the
     * changeset runs.
     */
    private static Set<String> getRequiredNewColumns(ChangeSet changeSet) {
        Set<String> required = new HashSet<>();
        for (Change change : changeSet.getChanges()) {
            if (change instanceof AddForeignKeyConstraintChange) {
                AddForeignKeyConstraintChange fkChange = (AddForeignKeyConstraintChange) change;
                String tableName = normalizeCase(fkChange.getBaseTableName());
                String columnNames = fkChange.getBaseColumnNames();
                // An FK lacking a table or column list adds no requirement.
                if (tableName == null || columnNames == null) {
                    continue;
                }
                // Example: base table "orders" with "a, b" requires "ORDERS.A" and "ORDERS.B".
                for (String col : columnNames.split("\\s*,\\s*")) {
                    required.add(tableName + "." + normalizeCase(col));
                }
            } else if (change instanceof CreateIndexChange) {
                CreateIndexChange indexChange = (CreateIndexChange) change;
                String tableName = normalizeCase(indexChange.getTableName());
                if (tableName == null || indexChange.getColumns() == null) {
                    continue;
                }
                for (ColumnConfig col : indexChange.getColumns()) {
                    // Keys match addColumn keys only when both use the same unqualified table
                    // name; schemas are not part of the key.
                    required.add(tableName + "." + normalizeCase(col.getName()));
                }
            }
        }
        return required;
    }

    /**
     * Columns (as {@code tableName.columnName} keys, normalized) that the
     * changeset's {@code addColumn} changes introduce.
     */
    private static Set<String> getProvidedNewColumns(ChangeSet changeSet) {
        Set<String> provided = new HashSet<>();
        for (Change change : changeSet.getChanges()) {
            if (change instanceof AddColumnChange) {
                AddColumnChange addColChange = (AddColumnChange) change;
                String tableName = normalizeCase(addColChange.getTableName());
                if (tableName == null || addColChange.getColumns() == null) {
                    continue;
                }
                for (ColumnConfig col : addColChange.getColumns()) {
                    provided.add(tableName + "." + normalizeCase(col.getName()));
                }
            }
        }
        return provided;
    }

    /**
     * Upper-case keys for the addColumn and view reorderings; null stays null so callers can skip
     * absent names.
     */
    private static String normalizeCase(String name) {
        return name == null ? null : name.toUpperCase();
    }

    /**
     * True when a change names an identifier the database would fold if left
     * unquoted: one with upper case on PostgreSQL, one with lower case on DB2 LUW.
     */
    private boolean foldsAnIdentifier(Change[] changes) {
        // PostgreSQL is checked first; a database counted as both uses the PostgreSQL rule only.
        if (isPostgres) {
            return hasIdentifierMatching(changes, IDENTIFIER_FIELDS, StringUtil::hasUpperCase);
        }
        if (isDb2Luw) {
            return hasIdentifierMatching(changes, DB2_IDENTIFIER_FIELDS, StringUtil::hasLowerCase);
        }
        return false;
    }
}
