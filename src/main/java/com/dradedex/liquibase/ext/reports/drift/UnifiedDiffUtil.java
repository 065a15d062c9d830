package com.dradedex.liquibase.ext.reports.drift;

import com.dradedex.liquibase.ext.config.LiquibaseProConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.change.Change;
import liquibase.change.core.CreateTableChange;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changeset.ChangeSetService;
import liquibase.changeset.ChangeSetServiceFactory;
import liquibase.diff.DiffGeneratorFactory;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.ChangeGeneratorFactory;
import liquibase.exception.DatabaseException;
import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;
import com.github.difflib.patch.Patch;
import com.github.vertical_blank.sqlformatter.SqlFormatter;
import liquibase.serializer.core.formattedsql.FormattedSqlChangeLogSerializer;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.statement.ForeignKeyConstraint;
import liquibase.structure.DatabaseObject;
import liquibase.structure.ReportableContainer;
import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Index;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;
import liquibase.util.StringUtil;

import lombok.AllArgsConstructor;
import lombok.Getter;

public class UnifiedDiffUtil {
    static final int SQL_FORMAT_MAX_LENGTH = 10240; // Don't format anything longer than 10240 characters

    /**
     * Generates a unified SQL diff for all categories of objects.
     *
     * @param textDriftReport the drift report containing missing, unexpected, and changed objects
     * @return a multiline string with unified diff for all missing/unexpected/changed objects
     * @throws DatabaseException if an issue is encountered trying to query the current database to
     *                           get a current snapshot
     */
    public static String generateUnifiedSqlDiff(TextDriftReport textDriftReport)
        throws DatabaseException {
        List<ReportObjectContainer> missingValues = textDriftReport.getMissing();
        List<ReportObjectContainer> unexpectedValues = textDriftReport.getUnexpected();
        List<ReportObjectContainer> changedValues = textDriftReport.getChanged();
        // A LinkedHashSet drops identical diff text that several report objects produce, for
        // example two columns of one table both yielding the table diff. It keeps the order
        // missing, unexpected, changed.
        Set<String> unified = new LinkedHashSet<>();

        if (missingValues.isEmpty() && unexpectedValues.isEmpty() && changedValues.isEmpty()) {
            // The set is empty here, so this returns an empty string without touching the diff
            // result or the snapshots.
            return StringUtil.join(unified, "\n");
        }
        DiffResult diffResult = textDriftReport.getDiffResult();
        DatabaseSnapshot targetSnapshot = diffResult.getComparisonSnapshot();
        DatabaseSnapshot referenceSnapshot = diffResult.getReferenceSnapshot();

        // The predicate always comes from the reference snapshot's control, so both sides are
        // filtered by the same include rules.
        Predicate<DatabaseObject> shouldInclude = buildShouldIncludePredicate(referenceSnapshot);

        Set<DatabaseObject> relevantObjects = collectRelevantObjects(diffResult);
        Map<ReportObject, String> targetCreateStatements = buildObjectSql(targetSnapshot,
            relevantObjects, shouldInclude);
        Map<ReportObject, String> referenceCreateStatements = buildObjectSql(referenceSnapshot,
            relevantObjects, shouldInclude);
        // Both SQL maps are keyed by ReportObject, so lookups rely on ReportObject equality with
        // keys built by buildReportObject.
        SqlDiff sqlDiff = new SqlDiff(targetCreateStatements, referenceCreateStatements);
        missingValues.forEach(reportObjectContainer ->
            reportObjectContainer.getResults().forEach(reportObject -> {
                Optional<String> maybeDiff = generateUnifiedDiff(sqlDiff, reportObject);
                maybeDiff.ifPresent(unified::add);
            }));
        unexpectedValues.forEach(reportObjectContainer ->
            reportObjectContainer.getResults().forEach(reportObject -> {
                Optional<String> maybeDiff = generateUnifiedDiff(sqlDiff, reportObject);
                maybeDiff.ifPresent(unified::add);
            }));
        changedValues.forEach(reportObjectContainer ->
            reportObjectContainer.getResults().forEach(reportObject -> {
                String modifiedResult = reportObject.getObjectString();
                // Trim out our changed report object extra information, for diffs
                // Example: Column(name=UUID, table=OBJRELTYPE) : java.lang.String(varchar)->uuid
                if (modifiedResult != null && modifiedResult.contains(":")) {
                    // Keep only the text before the first colon so the key equals the plain object
                    // string that buildReportObject puts in the SQL maps. For example,
                    // "Column(name=UUID, table=OBJRELTYPE) : java.lang.String(varchar)->uuid"
                    // becomes "Column(name=UUID, table=OBJRELTYPE) ". If the object string itself
                    // contains a colon, it is cut short as well.
                    modifiedResult = modifiedResult.split(":")[0];
                }
                ReportObject trimmedReportObject = new ReportObject(reportObject.getType(),
                    modifiedResult,
                    reportObject.getDatabaseObject(),
                    reportObject.getParentObjects());
                Optional<String> maybeDiff = generateUnifiedDiff(sqlDiff, trimmedReportObject);
                maybeDiff.ifPresent(unified::add);
            }));
        return StringUtil.join(unified, "\n");
    }

    private static Predicate<DatabaseObject> buildShouldIncludePredicate(DatabaseSnapshot referenceSnapshot) {
        SnapshotControl snapshotControl = referenceSnapshot.getSnapshotControl();
        if (snapshotControl == null) {
            // With no snapshot control, every object is included.
            return databaseObject -> true;
        }
        return snapshotControl::shouldInclude;
    }

    /**
     * Generates a unified SQL diff, including the differences between the
     * {@code referenceCreateStatements} and {@code targetCreateStatements}
     * for the provided {@code reportObject} (or its parent {@code ReportObject}(s))
     * if there are any.
     *
     * @param sqlDiff      contains the target and reference create statements
     * @param reportObject currently being compared
     * @return a unified diff of the target and reference create statements for the provided
     * {@code reportObject} if there are any create statements for this {@code reportObject}
     * or it's parent(s)
     */
    private static Optional<String> generateUnifiedDiff(SqlDiff sqlDiff, ReportObject reportObject) {
        String targetCreate = sqlDiff.getTargetCreateStatements()
            .getOrDefault(reportObject, "");
        String referenceCreate = sqlDiff.getReferenceCreateStatements()
            .getOrDefault(reportObject, "");
        // Objects with their own report section are diffed only on their own SQL. Other objects
        // fall back to their parents' SQL when they have none of their own, so a changed column
        // shows as a diff of its table.
        boolean ownSection = isBaseComparableObjectType(reportObject.getDatabaseObject());
        // This is where this method diverges from getParentSql. If our ownSection is missing
        // we are OK joining
        targetCreate = (targetCreate.isEmpty() && !ownSection) ? getParentSql(
            sqlDiff.getTargetCreateStatements(), reportObject).orElse("") : targetCreate;
        referenceCreate = (referenceCreate.isEmpty() && !ownSection) ? getParentSql(
            sqlDiff.getReferenceCreateStatements(), reportObject).orElse("") : referenceCreate;

        /*
         * The reportObject we're working with may be missing create statements if it is a
         * child-like object or one of the BaseComparableDatabaseObject types. Therefore,
         * we need to see whether or not we have a parent object to utilize instead, if
         * we have one.
         * The parent may be the 'child-like object' itself if the object is an instance
         * of one of the BaseComparableDatabaseObject types.
         */
        ReportObject namingReportObject = reportObject;
        // The header names the first parent, for example the table of a column, because that is
        // the SQL being diffed. If the parent array is empty, the object itself is named.
        if (!ownSection && reportObject.getParentObjects() != null) {
            namingReportObject =
                buildReportObject(
                    Arrays.stream(reportObject.getParentObjects())
                        .findFirst().orElse(reportObject.getDatabaseObject()));
        }

        // If neither side has SQL for the object or its parents, nothing is reported for it.
        if (targetCreate.isEmpty() && referenceCreate.isEmpty()) {
            return Optional.empty();
        }

        List<String> targetLines =
            !targetCreate.isEmpty() ? Arrays.asList(targetCreate.split("\n"))
                : new ArrayList<>();
        List<String> referenceLines =
            !referenceCreate.isEmpty() ? Arrays.asList(referenceCreate.split("\n"))
                : new ArrayList<>();
        // The diff runs from target to reference, so "+" lines are what the reference (source) has
        // and the target lacks. Twenty lines of context keep most of a table definition visible
        // around each change.
        Patch<String> diff = DiffUtils.diff(targetLines, referenceLines);
        List<String> unifiedDiffLines =
            UnifiedDiffUtils.generateUnifiedDiff("target",
                String.format("source | %s: %s: %s",
                    "Changes on",
                    namingReportObject.getType(),
                    namingReportObject.getObjectString()),
                targetLines, diff, 20);
        return Optional.of(StringUtil.join(unifiedDiffLines, "\n"));
    }

    /**
     * Gets the Parent create statements, from the provided {@code createStatements}, for
     * the provided {@code reportObject} if the {@code reportObject} has a parent(s)
     *
     * @param createStatements to use when searching for the parent report objects SQL
     * @param reportObject     to use to get the parent report object(s)
     * @return the parent report objects SQL if the provided {@code reportObject} has a parent(s)
     */
    private static Optional<String> getParentSql(Map<ReportObject, String> createStatements,
                                                  ReportObject reportObject) {
        if (reportObject.getParentObjects() != null) {
            StringBuilder builder = new StringBuilder();
            // Ok, so here we do potentially join on the parent sql. Should only result in multiple
            // parents for certain BaseComparableDatabaseObject types
            for (DatabaseObject parentObject : reportObject.getParentObjects()) {
                ReportObject parentReportObject = buildReportObject(parentObject);
                String statement = createStatements.get(parentReportObject);
                if (statement != null) {
                    builder.append(statement);
                    builder.append("\n");
                }
            }
            // This returns a present but possibly empty string when no parent has a statement in
            // the map. The caller's orElse("") and the empty checks that follow treat that the
            // same as absent.
            return Optional.of(builder.toString());
        }
        return Optional.empty();
    }

    private static ChangeSet buildChangeSet(DatabaseObject databaseObject,
                                             DatabaseChangeLog databaseChangeLog,
                                             DiffResult emptyDbDiffResults,
                                             Predicate<DatabaseObject> shouldInclude) {
        ChangeSetService service = ChangeSetServiceFactory.getInstance().createChangeSetService();
        ChangeSet changeSet =
            service.createChangeSet("temp-id", "generated", false, false,
                String.format("out.%s.sql",
                    emptyDbDiffResults.getReferenceSnapshot().getDatabase().getShortName()),
                null, null, databaseChangeLog);

        ChangeGeneratorFactory factory = ChangeGeneratorFactory.getInstance();

        DiffOutputControl diffOutputControl = new DiffOutputControl(false, true, true, null);
        Map<String, Object> scopeValues = new HashMap<>();
        scopeValues.put(LiquibaseProConfiguration.INLINE_SQL_KEY.getKey(), true);
        Change[] changes;
        try {
            // INLINE_SQL_KEY is set only inside this child scope while the changes are generated.
            // Any exception is swallowed, and the object then gets an empty changeset, so its SQL
            // becomes empty rather than failing the report.
            changes = Scope.child(scopeValues, () ->
                factory.fixMissing(databaseObject, diffOutputControl,
                    emptyDbDiffResults.getReferenceSnapshot().getDatabase(),
                    emptyDbDiffResults.getComparisonSnapshot().getDatabase()));
        } catch (Exception e) {
            changes = null;
        }
        if (changes != null) {
            if (databaseObject instanceof Table) {
                // fixMissing builds the table with all its columns, so columns excluded by the
                // snapshot control are removed afterwards.
                removeExcludedColumns(changes, (Table) databaseObject, shouldInclude);
            }
            for (Change change : changes) {
                changeSet.addChange(change);
            }
        }

        return changeSet;
    }

    /**
     * Removes the table's columns that are excluded by {@code shouldInclude} from every
     * CreateTableChange in {@code changes}.
     *
     * @param changes       the changes possibly containing a CreateTableChange
     * @param table         the table being handled
     * @param shouldInclude a predicate for filtering out excluded columns
     */
    private static void removeExcludedColumns(Change[] changes, Table table, Predicate<DatabaseObject> shouldInclude) {
        Set<String> excludedColumnNames = new HashSet<>();
        for (Column column : table.getColumns()) {
            if (!shouldInclude.test(column)) {
                excludedColumnNames.add(column.getName());
            }
        }
        // With nothing excluded, the changes are left untouched.
        if (excludedColumnNames.isEmpty()) {
            return;
        }
        for (Change change : changes) {
            // This changes the generated CreateTableChange in place, before it is added to the
            // changeset.
            if (change instanceof CreateTableChange) {
                ((CreateTableChange) change).getColumns().removeIf(column -> excludedColumnNames.contains(column.getName()));
            }
        }
    }

    private static DiffResult getDiffResultsAgainstEmptyDb(DatabaseSnapshot databaseSnapshot)
        throws DatabaseException {
        // By default one comparison of the default catalog and schema on both sides is used. The
        // snapshot's own comparisons replace it when there is at least one.
        CompareControl.SchemaComparison[] schemaComparisons =
            new CompareControl.SchemaComparison[]{
                new CompareControl.SchemaComparison(new CatalogAndSchema(null, null),
                    new CatalogAndSchema(null, null))};
        if (databaseSnapshot.getSchemaComparisons() != null && databaseSnapshot.getSchemaComparisons().length > 0) {
            schemaComparisons = databaseSnapshot.getSchemaComparisons();
        }
        // The snapshot is compared against a null comparison, so its objects come back as missing
        // objects. buildObjectSql then reads getMissingObjects() and turns each of them into
        // create SQL.
        return DiffGeneratorFactory.getInstance().compare(
            databaseSnapshot,
            null,
            new CompareControl(schemaComparisons,
                databaseSnapshot.getSnapshotControl().getTypesToInclude()));
    }

    /**
     * Collects all database objects involved in differences between the reference and target databases,
     * including their parent objects (containing objects).
     *
     * @param diffResult the diff result containing missing, unexpected, and changed objects
     * @return a set of objects involved in the differences, including their parent objects
     */
    static Set<DatabaseObject> collectRelevantObjects(DiffResult diffResult) {
        Set<DatabaseObject> relevantObjects = new HashSet<>();
        relevantObjects.addAll(diffResult.getMissingObjects());
        relevantObjects.addAll(diffResult.getUnexpectedObjects());
        relevantObjects.addAll(diffResult.getChangedObjects().keySet());

        // Add parent objects (containing objects)
        Set<DatabaseObject> parentObjects = new HashSet<>();
        // Only the direct containers are added, one level up. Their own containers are not.
        for (DatabaseObject obj : relevantObjects) {
            if (obj.getContainingObjects() != null) {
                for (DatabaseObject parent : obj.getContainingObjects()) {
                    if (parent != null) {
                        parentObjects.add(parent);
                    }
                }
            }
        }
        relevantObjects.addAll(parentObjects);

        return relevantObjects;
    }

    /**
     * Builds a map of ReportObject to SQL for objects that are either missing from, or extra to, the reference database
     *
     * @param databaseSnapshot the snapshot of database to generate SQL for
     * @param relevantObjects  the set of database objects to include (part of the diff)
     * @return a mapping of Report Object to its formatted sql, or in the case of types that are composed on-the-fly,
     * their parent objects SQL
     * @throws DatabaseException if an issue is encountered trying to query the database
     */
    private static Map<ReportObject, String> buildObjectSql(DatabaseSnapshot databaseSnapshot,
                                                            Set<DatabaseObject> relevantObjects,
                                                            Predicate<DatabaseObject> shouldInclude)
        throws DatabaseException {
        DiffResult diffResult = getDiffResultsAgainstEmptyDb(databaseSnapshot);
        Map<ReportObject, String> sqlMap = new HashMap<>();
        FormattedSqlChangeLogSerializer serializer = new FormattedSqlChangeLogSerializer();
        String sql;
        for (DatabaseObject databaseObject : diffResult.getMissingObjects()) {
            // Skip objects that are not involved in the differences
            if (!isRelevantObject(databaseObject, relevantObjects)) {
                continue;
            }
            boolean notBaseComparableObject = !isBaseComparableObjectType(databaseObject);
            // An object with containers that has no report section of its own stores its parents'
            // SQL under its key. This skips any SQL of its own.
            if (databaseObject.getContainingObjects() != null && notBaseComparableObject) {
                /*
                 * Only grab containing objects SQL if the current object has been composed
                 * on-the-fly (in digest)
                 */
                for (DatabaseObject parentObject :
                    databaseObject.getContainingObjects()) {
                    // Parents such as columns, indexes or keys are skipped, because their SQL is
                    // already emitted with their table.
                    if (!isObjectTypeGeneratedWithTable(parentObject)) {
                        if (parentObject instanceof Table) {
                            sql = getTableSql((Table) parentObject, diffResult, serializer, shouldInclude);
                        } else {
                            sql = buildFormattedSql(parentObject, diffResult, serializer, shouldInclude);
                        }
                        // For child-likes where the type (e.g., column) is not handled by
                        // BaseComparableDatabaseObject just build the report object with the
                        // parent object (e.g., table). We will just join on these potential
                        // parent-only objects later on
                        sqlMap.put(isBaseComparableObjectType(parentObject)
                            ? buildReportObject(parentObject)
                            : buildReportObject(databaseObject), sql);
                    }
                }
                continue;
            }
            // Tables get their create statement followed by indexes, outgoing foreign keys and
            // unique constraints.
            if (databaseObject instanceof Table) {
                // Get Create table statement + Columns (which are handled above) +
                // Indexes, Foreign Keys and Unique Constraints
                sqlMap.put(buildReportObject(databaseObject),
                    getTableSql((Table) databaseObject, diffResult, serializer, shouldInclude));
            } else {
                sql = buildFormattedSql(databaseObject, diffResult, serializer, shouldInclude);
                sqlMap.put(buildReportObject(databaseObject), sql);
            }
        }
        return sqlMap;
    }

    /**
     * Checks if a database object or any of its parent objects are involved in the differences.
     *
     * @param databaseObject   the object to check
     * @param relevantObjects  the set of relevant objects from the diff
     * @return true if the object is relevant, false otherwise
     */
    static boolean isRelevantObject(DatabaseObject databaseObject, Set<DatabaseObject> relevantObjects) {
        // With nothing relevant, every object is skipped, so the SQL maps stay empty.
        if (relevantObjects.isEmpty()) {
            return false;
        }

        // Check if object type and name match any relevant object
        String objectName = databaseObject.getName();

        String objectType = databaseObject.getObjectTypeName();

        // Matching is by type name and name rather than identity, because these objects come from
        // a fresh diff and are not the instances held by the original diff. Two objects with the
        // same type and name in different schemas both match.
        for (DatabaseObject relevant : relevantObjects) {
            if (relevant != null &&
                objectType.equals(relevant.getObjectTypeName()) &&
                Objects.equals(objectName, relevant.getName())) {
                return true;
            }
        }

        // Check if any parent object is relevant (for nested objects like columns)
        if (databaseObject.getContainingObjects() != null) {
            // Recursion climbs the containers, so a column is relevant when its table is.
            for (DatabaseObject parent : databaseObject.getContainingObjects()) {
                if (parent != null && isRelevantObject(parent, relevantObjects)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks whether the database object is a {@code ReportableContainer} that gets its own
     * section in the unified diff report.
     *
     * @param databaseObject with changes
     * @return true if the database object is a {@code ReportableContainer} included in the
     * unified diff report
     */
    private static boolean isBaseComparableObjectType(DatabaseObject databaseObject) {
        return databaseObject instanceof ReportableContainer
            && ((ReportableContainer) databaseObject).isIncludedInUnifiedDiffReport();
    }

    /**
     * Checks whether the SQL of the database object is generated together with its table.
     *
     * @param databaseObject check for being composed with table
     * @return true if the databaseObject is a column, index, unique constraint or foreign key
     */
    private static boolean isObjectTypeGeneratedWithTable(DatabaseObject databaseObject) {
        return databaseObject instanceof Column
            || databaseObject instanceof Index
            || databaseObject instanceof UniqueConstraint
            || databaseObject instanceof ForeignKeyConstraint
            || databaseObject instanceof ForeignKey;
    }

    /**
     * Gets table related SQL for missing tables (from created DiffResult), with the table's indices
     * (except the primary key's), foreign keys and unique constraints appended to the table's SQL
     *
     * @param table that we want the SQL for
     * @param diffResult to retrieve the comparison and reference snapshot for
     * @param serializer to use to format the diff SQL
     * @param shouldInclude a predicate for filtering out SnapshotControl excluded objects.
     * @return table's SQL, appended with the table's indices, foreign keys and unique constraints
     */
    private static String getTableSql(
        Table table,
        DiffResult diffResult,
        FormattedSqlChangeLogSerializer serializer,
        Predicate<DatabaseObject> shouldInclude) {
        String tableSql = buildFormattedSql(table, diffResult, serializer, shouldInclude);
        String primaryKeyName =
            table.getPrimaryKey() != null ? table.getPrimaryKey().getName() : "";
        List<String> tableAttributesSqlList = new ArrayList<>();
        for (Index index : table.getIndexes()) {
            // The primary key's index is skipped because the create table statement already
            // defines the primary key.
            if (!primaryKeyName.equals(index.getName()) && shouldInclude.test(index)) {
                tableAttributesSqlList.add(
                    buildFormattedSql(index, diffResult, serializer, shouldInclude));
            }
        }
        for (ForeignKey foreignKey : table.getOutgoingForeignKeys()) {
            if (shouldInclude.test(foreignKey)) {
                tableAttributesSqlList.add(
                    buildFormattedSql(foreignKey, diffResult, serializer, shouldInclude));
            }
        }

        /**
         * As these are the last bits to be part of a table we only want to include them if there's
         * at least one non-excluded unique constraint (along with an acknowledgment comment)
         */
        List<UniqueConstraint> includedUniqueConstraints = new ArrayList<>();
        for (UniqueConstraint uniqueConstraint : table.getUniqueConstraints()) {
            if (shouldInclude.test(uniqueConstraint)) {
                includedUniqueConstraints.add(uniqueConstraint);
            }
        }
        // The warning and the constraint SQL are added only when at least one unique constraint
        // passes the filter, so tables without them get no warning.
        if (!includedUniqueConstraints.isEmpty()) {
            String warningComment =
                "\n--WARNING: Unique constraints may conflict with unique indexes. "
                    + "Please examine the sql before execution.";
            tableAttributesSqlList.add(warningComment);
            for (UniqueConstraint uniqueConstraint : includedUniqueConstraints) {
                tableAttributesSqlList.add(
                    buildFormattedSql(uniqueConstraint, diffResult, serializer, shouldInclude));
            }
        }

        // The table SQL and its attribute SQL are joined with newlines. With no attributes, the
        // result ends in one trailing newline.
        return String.format("%s\n%s", tableSql, StringUtil.join(tableAttributesSqlList, "\n"));
    }

    /**
     * Builds a report object out of the provided {@code databaseObject}.
     *
     * @param databaseObject to turn into a report object
     * @return a report object of the provided {@code databaseObject}
     */
    private static ReportObject buildReportObject(DatabaseObject databaseObject) {
        String objectType = databaseObject instanceof ReportableContainer
            ? ((ReportableContainer) databaseObject).getReportTypeName()
            : databaseObject.getObjectTypeName();
        // The object string is the object's toString(), which the changed-object handling matches
        // after trimming.
        return new ReportObject(objectType,
            databaseObject.toString(), databaseObject,
            databaseObject.getContainingObjects());
    }

    /**
     * Builds the formatted SQL for the provided DatabaseObject (and its change sets) by taking
     * a temporary database change log file and serializing it to a formatted SQL file
     *
     * @param databaseObject to use when looking for the missing database object to add SQL for
     * @param diffResult     to retrieve the comparison snapshot, as well as the reference
     *                       snapshot for the temporary change set's file name
     * @param serializer     to use to format the diff SQL
     * @param shouldInclude a predicate for filtering excluded objects.
     * @return formatted SQL for the provided database object (and its change sets)
     */
    private static String buildFormattedSql(
        DatabaseObject databaseObject,
        DiffResult diffResult,
        FormattedSqlChangeLogSerializer serializer,
        Predicate<DatabaseObject> shouldInclude) {
        String sql = serializer.serialize(buildChangeSet(databaseObject, new DatabaseChangeLog(),
            diffResult, shouldInclude), true);
        // Remove comment tag from output since we will manually join on database object types
        sql = sql.replace("-- changeset generated:temp-id splitStatements:false\n", "");
        sql = sql.replace("-- changeset generated:temp-id\n", "");
        // Formatting is skipped above 10240 characters, and the serialized SQL is returned as is.
        if (sql.length() > SQL_FORMAT_MAX_LENGTH) {
            // Don't format large SQL
            return sql;
        }
        try {
            return SqlFormatter.format(sql);
        } catch (Exception e) {
            // A formatter failure is logged and the unformatted SQL is returned, so one object
            // cannot fail the whole report.
            Scope.getCurrentScope().getLog(UnifiedDiffUtil.class).warning(
                "Problem formatting SQL for " + databaseObject.getName() + ", no formatting used in report", e);
            return sql;
        }
    }

    /**
     * Holds the two SQL maps, each from report object to create SQL, for the target and reference
     * snapshots.
     */
    @AllArgsConstructor
    @Getter
    public static class SqlDiff {
        private Map<ReportObject, String> targetCreateStatements;
        private Map<ReportObject, String> referenceCreateStatements;
    }
}
