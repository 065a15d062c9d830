/*
 * Turns a Liquibase DiffResult into report rows grouped by object type, in three lists: missing,
 * unexpected and changed. The constructor fills all three once. Each setup method walks the
 * compared types sorted by simple class name, skips Schema when the comparison database has no
 * schemas, and keeps only groups that have rows. Missing and unexpected objects go through the Set
 * overload of populateDatabaseObjectReportValue, which can insert schema header rows, and indexes
 * backing a primary key or unique constraint in the same list are removed. Changed objects go
 * through the Map overload, which gives one row per object with differences.
 */
package com.dradedex.liquibase.ext.reports.drift;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import liquibase.diff.DiffResult;
import liquibase.diff.Difference;
import liquibase.diff.ObjectDifferences;
import liquibase.diff.compare.DatabaseObjectCollectionComparator;
import liquibase.diff.output.report.DiffToReport;
import liquibase.structure.DatabaseObject;
import liquibase.structure.ReportableContainer;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Schema;
import liquibase.structure.core.UniqueConstraint;

import lombok.Getter;

public class TextDriftReport extends DiffToReport {

    /**
     * Every per-type DiffResult lookup below uses this one comparator, so all three lists order
     * the objects in a type the same way.
     */
    private final DatabaseObjectCollectionComparator comparator = new DatabaseObjectCollectionComparator();

    @Getter
    private final List<ReportObjectContainer> missing = new ArrayList<>();
    @Getter
    private final List<ReportObjectContainer> unexpected = new ArrayList<>();
    @Getter
    private final List<ReportObjectContainer> changed = new ArrayList<>();

    public TextDriftReport(DiffResult diffResult) {
        // The lists are built eagerly here. getIncludeSchema is read during this construction, so
        // the base's default applies, and setting it later leaves these rows unchanged.
        super(diffResult, null);
        missing.addAll(setupMissingValues());
        unexpected.addAll(setupUnexpectedValues());
        changed.addAll(setupChangedValues());
    }

    public DiffResult getDiffResult() {
        return diffResult;
    }

    /**
     * Builds a new set on each call, ordered by simple class name, so groups come out
     * alphabetically. Two types with the same simple name compare equal, so only one of them is
     * kept.
     */
    private TreeSet<Class<? extends DatabaseObject>> setupComparedTypes() {
        TreeSet<Class<? extends DatabaseObject>> types = new TreeSet<>(
                Comparator.comparing(Class::getSimpleName));
        types.addAll(diffResult.getComparedTypes());
        return types;
    }

    private List<ReportObjectContainer> setupMissingValues() {
        // With no missing objects of any type, the loop and the constraint lookups are skipped.
        if (diffResult.getMissingObjects().isEmpty()) {
            return new ArrayList<>();
        }
        // The names are gathered before the loop because the Index group is filtered against
        // constraints that belong to other type groups.
        Set<String> backingIndexNames = collectBackingIndexNames(
                diffResult.getMissingObjects(UniqueConstraint.class),
                diffResult.getMissingObjects(PrimaryKey.class));
        TreeSet<Class<? extends DatabaseObject>> types = setupComparedTypes();
        List<ReportObjectContainer> reportValues = new ArrayList<>();
        for (Class<? extends DatabaseObject> type : types) {
            if (type.equals(Schema.class)) {
                if (!diffResult.getComparisonSnapshot().getDatabase().supportsSchemas()) {
                    continue;
                }
            }
            List<ReportObject> reportObjects = populateDatabaseObjectReportValue(
                    diffResult.getMissingObjects(type, comparator));
            // isAssignableFrom also matches subclasses of Index, so they are filtered too.
            if (Index.class.isAssignableFrom(type)) {
                reportObjects = filterBackingIndexReportObjects(reportObjects, backingIndexNames);
            }
            ReportObjectContainer reportValue = new ReportObjectContainer(getTypeName(type), reportObjects);
            // A group whose rows were all excluded or filtered out is left out entirely.
            if (!reportValue.getResults().isEmpty()) {
                reportValues.add(reportValue);
            }
        }
        return reportValues;
    }

    /**
     * Same steps as setupMissingValues, applied to unexpected objects.
     */
    private List<ReportObjectContainer> setupUnexpectedValues() {
        if (diffResult.getUnexpectedObjects().isEmpty()) {
            return new ArrayList<>();
        }
        Set<String> backingIndexNames = collectBackingIndexNames(
                diffResult.getUnexpectedObjects(UniqueConstraint.class),
                diffResult.getUnexpectedObjects(PrimaryKey.class));
        TreeSet<Class<? extends DatabaseObject>> types = setupComparedTypes();
        List<ReportObjectContainer> reportValues = new ArrayList<>();
        for (Class<? extends DatabaseObject> type : types) {
            if (type.equals(Schema.class)) {
                if (!diffResult.getComparisonSnapshot().getDatabase().supportsSchemas()) {
                    continue;
                }
            }
            List<ReportObject> reportObjects = populateDatabaseObjectReportValue(
                    diffResult.getUnexpectedObjects(type, comparator));
            if (Index.class.isAssignableFrom(type)) {
                reportObjects = filterBackingIndexReportObjects(reportObjects, backingIndexNames);
            }
            ReportObjectContainer reportValue = new ReportObjectContainer(getTypeName(type), reportObjects);
            if (!reportValue.getResults().isEmpty()) {
                reportValues.add(reportValue);
            }
        }
        return reportValues;
    }

    /**
     * Changed objects get no backing-index filtering, so a changed backing index is still listed.
     */
    private List<ReportObjectContainer> setupChangedValues() {
        if (diffResult.getChangedObjects().isEmpty()) {
            return new ArrayList<>();
        }
        TreeSet<Class<? extends DatabaseObject>> types = setupComparedTypes();
        List<ReportObjectContainer> reportValues = new ArrayList<>();
        for (Class<? extends DatabaseObject> type : types) {
            if (type.equals(Schema.class)) {
                if (!diffResult.getComparisonSnapshot().getDatabase().supportsSchemas()) {
                    continue;
                }
            }
            ReportObjectContainer reportValue = new ReportObjectContainer(getTypeName(type),
                    populateDatabaseObjectReportValue(
                            diffResult.getChangedObjects(type, comparator)));
            if (!reportValue.getResults().isEmpty()) {
                reportValues.add(reportValue);
            }
        }
        return reportValues;
    }

    /**
     * Constraints without a backing index, and backing indexes without a name, add nothing. The
     * set removes duplicate names shared by both inputs.
     */
    private static Set<String> collectBackingIndexNames(Set<UniqueConstraint> uniqueConstraints, Set<PrimaryKey> primaryKeys) {
        Set<String> names = new HashSet<>();
        uniqueConstraints.stream().map(UniqueConstraint::getBackingIndex).filter(Objects::nonNull)
                .map(Index::getName).filter(Objects::nonNull).forEach(names::add);
        primaryKeys.stream().map(PrimaryKey::getBackingIndex).filter(Objects::nonNull)
                .map(Index::getName).filter(Objects::nonNull).forEach(names::add);
        return names;
    }

    /**
     * Drops rows for backing indexes while keeping schema labels. Example: rows [header(a), a, b]
     * where a is a backing index. header(a) is skipped and held as pending. a is skipped. b is
     * kept, and the pending header is written first, giving [header(a), b].
     */
    private List<ReportObject> filterBackingIndexReportObjects(List<ReportObject> reportObjects,
            Set<String> backingIndexNames) {
        if (backingIndexNames.isEmpty()) {
            // Returns the same list instance, unfiltered.
            return reportObjects;
        }
        List<ReportObject> filtered = new ArrayList<>();
        ReportObject pendingHeader = null;
        for (int i = 0; i < reportObjects.size(); i++) {
            ReportObject ro = reportObjects.get(i);
            // A schema header row shares its object with the row that follows it.
            boolean header = i + 1 < reportObjects.size()
                    && reportObjects.get(i + 1).getDatabaseObject() == ro.getDatabaseObject();
            if (ro.getDatabaseObject() instanceof Index) {
                Index idx = (Index) ro.getDatabaseObject();
                // A header row and the row after it hold the same index, so both fail this check
                // together.
                if (backingIndexNames.contains(idx.getName())) {
                    if (header) {
                        pendingHeader = ro;
                    }
                    continue;
                }
            }
            // A kept header starts a new schema, so any held header is dropped. A kept ordinary
            // row emits the held header first, so it keeps its schema label.
            if (header) {
                pendingHeader = null;
            } else if (pendingHeader != null) {
                filtered.add(pendingHeader);
                pendingHeader = null;
            }
            filtered.add(ro);
        }
        return filtered;
    }

    private List<ReportObject> populateDatabaseObjectReportValue(Set<? extends DatabaseObject> objects) {
        List<ReportObject> values = new ArrayList<>();
        // Set only when a header is written. Objects with no schema, or objects excluded by the
        // snapshot control, leave it unchanged.
        Schema lastSchema = null;

        if (objects.isEmpty()) {
            return values;
        }
        for (DatabaseObject object : objects) {
            // Objects that the reference snapshot's control would not include produce no row and
            // no header.
            if (!diffResult.getReferenceSnapshot().getSnapshotControl().shouldInclude(object)) {
                continue;
            }

            if (getIncludeSchema()) {
                // A header is added each time the schema differs from the last header's. With
                // objects ordered s1, s1, s2, three object rows get two headers.
                if (object.getSchema() != null && (lastSchema == null || !lastSchema.equals(object.getSchema()))) {
                    lastSchema = object.getSchema();

                    String schemaName = object.getSchema().getName();
                    if (schemaName == null) {
                        // Falls back to the catalog name when the schema has no name.
                        schemaName = object.getSchema().getCatalogName();
                    }
                    schemaName = includeSchemaComparison(schemaName);

                    // The header holds the same object as the row after it, and
                    // filterBackingIndexReportObjects relies on that identity to detect headers.
                    values.add(new ReportObject(resolveReportTypeName(object), String.format("Schema: %s", schemaName),
                            object, object.getContainingObjects()));
                }
            }

            String type = resolveReportTypeName(object);

            values.add(new ReportObject(type, object.toString(), object, object.getContainingObjects()));
        }
        return values;
    }

    private List<ReportObject> populateDatabaseObjectReportValue(Map<? extends DatabaseObject, ObjectDifferences> objects) {
        List<ReportObject> values = new ArrayList<>();

        if (objects.isEmpty()) {
            return values;
        }
        for (Map.Entry<? extends DatabaseObject, ObjectDifferences> object : objects.entrySet()) {
            // Entries without differences are skipped, so an object returned as changed can still
            // give no row.
            if (object.getValue().hasDifferences()) {
                DatabaseObject dbObject = object.getKey();
                String type = resolveReportTypeName(dbObject);
                // Differences are joined with "; ", so an object with differences d1 and d2
                // becomes "object: d1; d2".
                String diffs = object.getValue().getDifferences().stream().map(Difference::toString).collect(Collectors.joining("; "));
                values.add(new ReportObject(type, String.format("%s: %s",
                        dbObject,
                        diffs), dbObject, dbObject.getContainingObjects()));
            }
        }
        return values;
    }

    private static String resolveReportTypeName(DatabaseObject databaseObject) {
        // ReportableContainer objects supply their own report type name; all other objects use
        // their object type name.
        return databaseObject instanceof ReportableContainer
                ? ((ReportableContainer) databaseObject).getReportTypeName()
                : databaseObject.getObjectTypeName();
    }

    public String getSimpleTypeName(Class<? extends DatabaseObject> type) {
        // Removes every "(s)" from the base type name, so a name such as "Index(s)" becomes
        // "Index".
        return super.getTypeName(type).replace("(s)", "");
    }
}
