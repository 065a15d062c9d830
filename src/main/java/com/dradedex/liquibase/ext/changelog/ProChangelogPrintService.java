package com.dradedex.liquibase.ext.changelog;

import com.dradedex.liquibase.ext.appdba.synonym.change.CreateSynonymChange;
import com.dradedex.liquibase.ext.appdba.type.CreateCompositeTypeChange;
import com.dradedex.liquibase.ext.config.LiquibaseChangelogConfiguration;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.AddCheckConstraintChange;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.CreatePackageBodyChange;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.CreatePackageChange;
import com.dradedex.liquibase.ext.storedlogic.function.change.CreateFunctionChange;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.CreateTriggerChange;
import com.dradedex.liquibase.ext.util.ChangelogFilenamePatterns;
import com.dradedex.liquibase.ext.util.ObjectsChangelogUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.change.core.AddColumnChange;
import liquibase.change.core.AddForeignKeyConstraintChange;
import liquibase.change.core.AddPrimaryKeyChange;
import liquibase.change.core.AddUniqueConstraintChange;
import liquibase.change.core.CreateIndexChange;
import liquibase.change.core.CreateProcedureChange;
import liquibase.change.core.CreateSequenceChange;
import liquibase.change.core.CreateTableChange;
import liquibase.change.core.CreateViewChange;
import liquibase.change.core.InsertDataChange;
import liquibase.change.core.SQLFileChange;
import liquibase.changelog.ChangeLogChild;
import liquibase.changelog.ChangeLogInclude;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.diff.DiffResult;
import liquibase.diff.output.changelog.core.StandardChangelogPrintService;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.license.LicenseServiceUtils;
import liquibase.resource.OpenOptions;
import liquibase.resource.Resource;
import liquibase.serializer.ChangeLogSerializer;
import liquibase.snapshot.DatabaseSnapshot;

import org.apache.commons.io.FilenameUtils;

public class ProChangelogPrintService extends StandardChangelogPrintService {

    // Object type directory names
    public static final String TABLES = "tables/";
    public static final String VIEWS = "views/";
    public static final String INSERTS = "inserts/";
    public static final String SEQUENCES = "sequences/";
    public static final String INDEXES = "indexes/";
    public static final String STOREDPROCEDURES = "storedprocedures/";
    public static final String FUNCTIONS = "functions/";
    public static final String TRIGGERS = "triggers/";
    public static final String PACKAGES = "packages/";
    public static final String SYNONYMS = "synonyms/";
    public static final String TYPES = "types/";
    public static final String FOREIGNKEYS = "foreignkeys/";
    public static final String PRIMARYKEYS = "primarykeys/";
    public static final String UNIQUECONSTRAINTS = "uniqueconstraints/";
    public static final String CHECKCONSTRAINTS = "checkconstraints/";
    public static final String COLUMNS = "columns/";

    // ByTable-mode-only folders
    public static final String DDLTRIGGERS = "ddltriggers/";

    public static final String POST_BUCKET_SUFFIX = "-post";

    public static final String DATABASE_SHORT_NAME = "databaseShortName";

    /**
     * Describes how a supported change type is written out: its ObjectsChangelogEnum, output folder,
     * name and schema extractors, and its placement in byTable mode.
     */
    static class ChangeTypeDescriptor {
        final ObjectsChangelogEnum enumValue;
        final String folderName;
        final Function<Change, String> nameExtractor;
        final Function<Change, String> schemaExtractor;
        final Function<Change, ByTableTarget> byTableClassifier;

        ChangeTypeDescriptor(ObjectsChangelogEnum enumValue, String folderName,
                             Function<Change, String> nameExtractor,
                             Function<Change, String> schemaExtractor,
                             Function<Change, ByTableTarget> byTableClassifier) {
            this.enumValue = enumValue;
            this.folderName = folderName;
            this.nameExtractor = nameExtractor;
            this.schemaExtractor = schemaExtractor;
            this.byTableClassifier = byTableClassifier;
        }
    }

    /**
     * Insertion order is kept, but lookup is by exact class, so the order of entries does not
     * decide matches.
     */
    private static final Map<Class<? extends Change>, ChangeTypeDescriptor> CHANGE_TYPE_REGISTRY = new LinkedHashMap<>();

    /**
     * Maps extension changes, looked up by their {@link DatabaseChange} name, to the same output paths as
     * {@link #CHANGE_TYPE_REGISTRY}, so --object-changelogs also applies to changes that have no registered class.
     */
    private static final Map<String, ChangeTypeDescriptor> NAME_BASED_REGISTRY;

    private static final Pattern DB_TYPE_SQL_SEGMENT = ChangelogFilenamePatterns.DB_TYPE_SQL_SEGMENT;

    static {
        // Register supported change types with their folder names and ObjectsChangelogEnum mappings.
        // Most change types are placed standalone in byTable mode; indexes, constraints, triggers
        // and columns are folded into their table's file.
        CHANGE_TYPE_REGISTRY.put(CreateTableChange.class, new ChangeTypeDescriptor(ObjectsChangelogEnum.TABLE, TABLES,
                change -> ((CreateTableChange) change).getTableName(),
                change -> ((CreateTableChange) change).getSchemaName(),
                change -> ByTableTarget.standalone()));
        CHANGE_TYPE_REGISTRY.put(CreateViewChange.class, new ChangeTypeDescriptor(ObjectsChangelogEnum.VIEW, VIEWS,
                change -> ((CreateViewChange) change).getViewName(),
                change -> ((CreateViewChange) change).getSchemaName(),
                change -> ByTableTarget.standalone()));
        CHANGE_TYPE_REGISTRY.put(InsertDataChange.class, new ChangeTypeDescriptor(ObjectsChangelogEnum.DML, INSERTS,
                change -> ((InsertDataChange) change).getTableName(),
                change -> ((InsertDataChange) change).getSchemaName(),
                change -> ByTableTarget.standalone()));
        CHANGE_TYPE_REGISTRY.put(CreateSequenceChange.class, new ChangeTypeDescriptor(ObjectsChangelogEnum.SEQUENCE, SEQUENCES,
                change -> ((CreateSequenceChange) change).getSequenceName(),
                change -> ((CreateSequenceChange) change).getSchemaName(),
                change -> ByTableTarget.standalone()));
        CHANGE_TYPE_REGISTRY.put(CreateIndexChange.class, new ChangeTypeDescriptor(ObjectsChangelogEnum.INDEX, INDEXES,
                change -> ((CreateIndexChange) change).getIndexName(),
                change -> ((CreateIndexChange) change).getSchemaName(),
                change -> {
                    CreateIndexChange idx = (CreateIndexChange) change;
                    return IndexClassifier.isStructuralSafe(idx)
                            ? ByTableTarget.foldIntoTableStructural(idx.getSchemaName(), idx.getTableName())
                            : ByTableTarget.foldIntoTablePost(idx.getSchemaName(), idx.getTableName());
                }));
        CHANGE_TYPE_REGISTRY.put(CreateProcedureChange.class, new ChangeTypeDescriptor(ObjectsChangelogEnum.STOREDPROCEDURE, STOREDPROCEDURES,
                change -> ((CreateProcedureChange) change).getProcedureName(),
                change -> ((CreateProcedureChange) change).getSchemaName(),
                change -> ByTableTarget.standalone()));
        CHANGE_TYPE_REGISTRY.put(CreateFunctionChange.class, new ChangeTypeDescriptor(ObjectsChangelogEnum.FUNCTION, FUNCTIONS,
                change -> ((CreateFunctionChange) change).getFunctionName(),
                change -> ((CreateFunctionChange) change).getSchemaName(),
                change -> ByTableTarget.standalone()));
        CHANGE_TYPE_REGISTRY.put(CreateTriggerChange.class, new ChangeTypeDescriptor(ObjectsChangelogEnum.TRIGGER, TRIGGERS,
                change -> ((CreateTriggerChange) change).getTriggerName(),
                change -> ((CreateTriggerChange) change).getSchemaName(),
                change -> {
                    CreateTriggerChange trigger = (CreateTriggerChange) change;
                    String tableName = trigger.getTableName();
                    // A null or blank table name marks a DDL trigger, which is written to its own
                    // ddltriggers folder.
                    if (tableName == null || tableName.isBlank()) {
                        // DDL trigger — has no table to fold into.
                        return ByTableTarget.ddlTrigger();
                    }
                    // Table-scoped trigger — placed in the table's post file.
                    return ByTableTarget.foldIntoTablePost(trigger.getSchemaName(), tableName);
                }));
        CHANGE_TYPE_REGISTRY.put(CreatePackageChange.class, new ChangeTypeDescriptor(ObjectsChangelogEnum.PACKAGE, PACKAGES,
                change -> ((CreatePackageChange) change).getPackageName(),
                change -> ((CreatePackageChange) change).getSchemaName(),
                change -> ByTableTarget.standalone()));
        // The "_body" suffix keeps a package body from overwriting the file of the package spec
        // with the same name.
        CHANGE_TYPE_REGISTRY.put(CreatePackageBodyChange.class, new ChangeTypeDescriptor(ObjectsChangelogEnum.PACKAGE, PACKAGES,
                change -> ((CreatePackageBodyChange) change).getPackageBodyName() + "_body",
                change -> ((CreatePackageBodyChange) change).getSchemaName(),
                change -> ByTableTarget.standalone()));
        CHANGE_TYPE_REGISTRY.put(AddForeignKeyConstraintChange.class, new ChangeTypeDescriptor(ObjectsChangelogEnum.FOREIGNKEY, FOREIGNKEYS,
                change -> {
                    AddForeignKeyConstraintChange fkChange = (AddForeignKeyConstraintChange) change;
                    String name = fkChange.getConstraintName();
                    // Unnamed constraints fall back to table name plus a suffix, so two unnamed
                    // foreign keys on one table resolve to the same file.
                    return name != null ? name : fkChange.getBaseTableName() + "_fk";
                },
                change -> ((AddForeignKeyConstraintChange) change).getBaseTableSchemaName(),
                change -> {
                    AddForeignKeyConstraintChange fk = (AddForeignKeyConstraintChange) change;
                    return ByTableTarget.fkPair(
                            fk.getBaseTableSchemaName(),
                            fk.getBaseTableName(),
                            fk.getReferencedTableSchemaName(),
                            fk.getReferencedTableName());
                }));
        CHANGE_TYPE_REGISTRY.put(AddPrimaryKeyChange.class, new ChangeTypeDescriptor(ObjectsChangelogEnum.PRIMARYKEY, PRIMARYKEYS,
                change -> {
                    AddPrimaryKeyChange pkChange = (AddPrimaryKeyChange) change;
                    String name = pkChange.getConstraintName();
                    return name != null ? name : pkChange.getTableName() + "_pk";
                },
                change -> ((AddPrimaryKeyChange) change).getSchemaName(),
                change -> {
                    AddPrimaryKeyChange pk = (AddPrimaryKeyChange) change;
                    // With forIndexName set the constraint depends on an index that may itself sit
                    // in the post file, so it is placed there too.
                    if (pk.getForIndexName() != null && !pk.getForIndexName().isBlank()) {
                        // Constraint attaches to an existing index — placed in the table's post file.
                        return ByTableTarget.foldIntoTablePost(pk.getSchemaName(), pk.getTableName());
                    }
                    return ByTableTarget.foldIntoTableStructural(pk.getSchemaName(), pk.getTableName());
                }));
        CHANGE_TYPE_REGISTRY.put(AddUniqueConstraintChange.class, new ChangeTypeDescriptor(ObjectsChangelogEnum.UNIQUECONSTRAINT, UNIQUECONSTRAINTS,
                change -> {
                    AddUniqueConstraintChange ucChange = (AddUniqueConstraintChange) change;
                    String name = ucChange.getConstraintName();
                    return name != null ? name : ucChange.getTableName() + "_unique";
                },
                change -> ((AddUniqueConstraintChange) change).getSchemaName(),
                change -> {
                    AddUniqueConstraintChange uc = (AddUniqueConstraintChange) change;
                    if (uc.getForIndexName() != null && !uc.getForIndexName().isBlank()) {
                        return ByTableTarget.foldIntoTablePost(uc.getSchemaName(), uc.getTableName());
                    }
                    return ByTableTarget.foldIntoTableStructural(uc.getSchemaName(), uc.getTableName());
                }));
        CHANGE_TYPE_REGISTRY.put(AddCheckConstraintChange.class, new ChangeTypeDescriptor(ObjectsChangelogEnum.CHECKCONSTRAINT, CHECKCONSTRAINTS,
                change -> {
                    AddCheckConstraintChange ccChange = (AddCheckConstraintChange) change;
                    String name = ccChange.getConstraintName();
                    return name != null ? name : ccChange.getTableName() + "_check";
                },
                change -> ((AddCheckConstraintChange) change).getSchemaName(),
                change -> {
                    AddCheckConstraintChange cc = (AddCheckConstraintChange) change;
                    // Check expressions may reference functions/types — placed in the table's post file.
                    return ByTableTarget.foldIntoTablePost(cc.getSchemaName(), cc.getTableName());
                }));
        CHANGE_TYPE_REGISTRY.put(CreateSynonymChange.class, new ChangeTypeDescriptor(ObjectsChangelogEnum.SYNONYM, SYNONYMS,
                change -> ((CreateSynonymChange) change).getSynonymName(),
                change -> ((CreateSynonymChange) change).getSynonymSchemaName(),
                change -> ByTableTarget.standalone()));
        CHANGE_TYPE_REGISTRY.put(CreateCompositeTypeChange.class, new ChangeTypeDescriptor(ObjectsChangelogEnum.TYPE, TYPES,
                change -> ((CreateCompositeTypeChange) change).getTypeName(),
                change -> ((CreateCompositeTypeChange) change).getSchemaName(),
                change -> ByTableTarget.standalone()));

        CHANGE_TYPE_REGISTRY.put(AddColumnChange.class, new ChangeTypeDescriptor(ObjectsChangelogEnum.COLUMN, COLUMNS,
                change -> ((AddColumnChange) change).getTableName() + "_columns",
                change -> ((AddColumnChange) change).getSchemaName(),
                change -> {
                    AddColumnChange col = (AddColumnChange) change;
                    // ADD COLUMN targets an existing table, so it is folded into the table's structural file.
                    return ByTableTarget.foldIntoTableStructural(col.getSchemaName(), col.getTableName());
                }));

        // Name-based entries, consulted when no registered class matches.
        NAME_BASED_REGISTRY = new LinkedHashMap<>();
        // One descriptor serves both table variants, so they share the tables folder and naming.
        ChangeTypeDescriptor psoTable = new ChangeTypeDescriptor(ObjectsChangelogEnum.TABLE, TABLES,
                c -> stringFieldValue(c, "tableName"),
                c -> stringFieldValue(c, "schemaName"),
                change -> ByTableTarget.standalone());
        NAME_BASED_REGISTRY.put("createStandardTable", psoTable);
        NAME_BASED_REGISTRY.put("createDynamicTable", psoTable);
        NAME_BASED_REGISTRY.put("createMaterializedView", new ChangeTypeDescriptor(ObjectsChangelogEnum.VIEW, VIEWS,
                c -> stringFieldValue(c, "viewName"),
                c -> stringFieldValue(c, "schemaName"),
                change -> ByTableTarget.standalone()));
        NAME_BASED_REGISTRY.put("addStandardTableColumn", new ChangeTypeDescriptor(ObjectsChangelogEnum.COLUMN, COLUMNS,
                c -> stringFieldValue(c, "tableName") + "_columns",
                c -> stringFieldValue(c, "schemaName"),
                // ADD COLUMN targets an existing table, so structural placement is used.
                c -> ByTableTarget.foldIntoTableStructural(
                        stringFieldValue(c, "schemaName"),
                        stringFieldValue(c, "tableName"))));
    }

    /**
     * Returns the value of the named serializable field as a String, or null if the field is absent
     * or has a null value. Used by the extractors of {@link #NAME_BASED_REGISTRY}.
     */
    private static String stringFieldValue(Change change, String fieldName) {
        Object value = change.getSerializableFieldValue(fieldName);
        // Non-string field values are turned into text with toString; a missing field and a null
        // value both give null.
        return value != null ? value.toString() : null;
    }

    @Override
    public int getPriority() {
        // Without a valid Pro license the priority is negative, so the standard service is chosen
        // instead of this one.
        if (LicenseServiceUtils.isProLicenseValid()) {
            // One above the parent's priority, so this service wins over the standard service when
            // both apply.
            return super.getPriority() + 1;
        }
        return -1;
    }

    @Override
    public Database selectDialectDatabase(DiffResult diffResult, Resource targetFile) {
        Database defaultChoice = super.selectDialectDatabase(diffResult, targetFile);
        if (defaultChoice != null) {
            return defaultChoice;
        }
        // The opted-in database is used only for a named target file whose path lacks a
        // database-type SQL segment; otherwise null lets the caller choose.
        if (targetFile != null && !hasDbTypeSegment(targetFile.getPath())) {
            // The reference snapshot is tried first and the comparison snapshot only when the
            // reference gives no database.
            Database opted = optedInDatabase(diffResult.getReferenceSnapshot());
            if (opted == null) {
                opted = optedInDatabase(diffResult.getComparisonSnapshot());
            }
            return opted;
        }
        return null;
    }

    private static boolean hasDbTypeSegment(String filePath) {
        return filePath != null && DB_TYPE_SQL_SEGMENT.matcher(filePath).matches();
    }

    private static Database optedInDatabase(DatabaseSnapshot snapshot) {
        if (snapshot == null) {
            return null;
        }
        Database connectedDb = snapshot.getDatabase();
        if (connectedDb == null) {
            return null;
        }
        // A fresh instance is looked up by short name instead of reusing the connected one.
        return DatabaseFactory.getInstance().getDatabase(connectedDb.getShortName());
    }

    @Override
    public void printNew(ChangeLogSerializer changeLogSerializer, Resource file)
            throws ParserConfigurationException, IOException, DatabaseException {
        // Any configured value other than "None" (ignoring case) writes object files; a missing
        // key defaults to "None" and keeps the single-file output.
        if (!Scope.getCurrentScope().get("DiffToChangeLog.objectsChangelog", "None").equalsIgnoreCase("None")) {
            this.printNewToSeparateFiles(changeLogSerializer, file);
        } else {
            List<ChangeSet> changeSets = reorderForeignKeysAfterPrimaryKeys(this.diffToChangeLog.generateChangeSets());
            List<ChangeLogChild> changeLogChildren = new ArrayList<>(changeSets);
            this.printChangeSets(changeLogSerializer, file, changeLogChildren, new OpenOptions());
        }
    }

    @Override
    public void print(Resource file, PrintStream out, ChangeLogSerializer changeLogSerializer)
            throws ParserConfigurationException, IOException, DatabaseException {
        // This path checks only that the key is present, so a value of "None" still takes the
        // objects branch here, unlike printNew.
        if (!Scope.getCurrentScope().has("DiffToChangeLog.objectsChangelog")) {
            List<ChangeSet> changeSets = reorderForeignKeysAfterPrimaryKeys(this.diffToChangeLog.generateChangeSets());
            changeLogSerializer.write(changeSets, out);
            out.flush();
        } else {
            Resource objectsDir = createObjectsDirResource();

            List<ChangeSet> changeSets = reorderForeignKeysAfterPrimaryKeys(this.diffToChangeLog.generateChangeSets());
            List<ChangeLogChild> changeLogChildren = isByTableMode()
                    ? createChangeLogChildrenByTable(changeLogSerializer, changeSets, file, objectsDir)
                    : createChangeLogChildren(changeLogSerializer, changeSets, file, objectsDir);

            Scope.getCurrentScope().getLog(getClass()).info("changeSets count: " + changeSets.size());
            if (changeLogChildren.isEmpty()) {
                Scope.getCurrentScope().getLog(getClass()).info("No changesets to add to the changelog output.");
            } else {
                changeLogSerializer.write(changeLogChildren, out);
            }
        }
    }

    /**
     * Writes the master changelog file with includes for the separately written object files.
     *
     * @param changeLogSerializer changelog serializer
     * @param masterChangeLogResource master changelog resource
     * @throws IOException if writing files fails
     */
    private void printNewToSeparateFiles(ChangeLogSerializer changeLogSerializer, Resource masterChangeLogResource)
            throws IOException {

        // Foreign keys are reordered before splitting, so the order of includes in the master
        // follows the reordered list.
        List<ChangeSet> changeSets = reorderForeignKeysAfterPrimaryKeys(this.diffToChangeLog.generateChangeSets());

        // No files are written and the master changelog is left as it was when there is nothing to
        // print.
        if (changeSets.isEmpty()) {
            Scope.getCurrentScope().getLog(getClass()).info("No changesets to add to the changelog output.");
            return;
        }

        Resource objectsDir = createObjectsDirResource();

        // Changesets written to separate files are replaced in the master changelog by includes,
        // so their statements are not executed twice.
        List<ChangeLogChild> changeLogChildren = isByTableMode()
                ? createChangeLogChildrenByTable(changeLogSerializer, changeSets, masterChangeLogResource, objectsDir)
                : createChangeLogChildren(changeLogSerializer, changeSets, masterChangeLogResource, objectsDir);

        printChangeSets(changeLogSerializer, masterChangeLogResource, changeLogChildren, new OpenOptions());

    }

    /**
     * Writes changelog children to the output resource. When pretty printing of SQL is enabled and the
     * resource maps to a local file, writes with {@link GlobalConfiguration#OUTPUT_FILE_ENCODING}.
     * Otherwise delegates to the superclass {@code printChangeSets}.
     *
     * <p>The file is first written to a sibling {@code .lbtmp-} temp file in the same directory and then
     * {@link Files#move moved} onto the target with {@link StandardCopyOption#REPLACE_EXISTING}. If writing
     * fails, the temp file is deleted.
     *
     * @param changeLogSerializer serializer for the changelog content
     * @param file the changelog resource to write
     * @param changelogChildren the children to serialize
     * @param openOptions options passed on when delegating to the superclass
     * @throws IOException if writing fails
     */
    @Override
    public void printChangeSets(ChangeLogSerializer changeLogSerializer, Resource file,
                                List<ChangeLogChild> changelogChildren, OpenOptions openOptions) throws IOException {
        // Only an explicit TRUE uses the encoded atomic write; null or FALSE delegates to the
        // superclass.
        if (!Boolean.TRUE.equals(LiquibaseChangelogConfiguration.PRETTY_PRINT_SQL.getCurrentValue())) {
            super.printChangeSets(changeLogSerializer, file, changelogChildren, openOptions);
            return;
        }
        URI uri = file.getUri();
        // Non-file URIs cannot be moved with Files.move, so they go through the superclass path.
        if (!"file".equalsIgnoreCase(uri.getScheme())) {
            super.printChangeSets(changeLogSerializer, file, changelogChildren, openOptions);
            return;
        }

        Scope.getCurrentScope().getLog(getClass()).info("changeSets count: " + changelogChildren.size());
        // With no children the existing target file is left untouched and nothing is created.
        if (changelogChildren.isEmpty()) {
            Scope.getCurrentScope().getLog(getClass()).info("No changesets to add to the changelog output.");
            return;
        }

        Path target = Paths.get(uri);
        // A target with no parent resolves against the current working directory.
        Path dir = target.getParent() != null ? target.getParent() : Paths.get(".");
        Files.createDirectories(dir);
        // The temp file sits in the target's own directory so the move stays within one file
        // system and replaces the target in one step.
        Path tempFile = createTempFile(dir);
        boolean success = false;
        try {
            String encoding = GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue();
            try (OutputStream stream = Files.newOutputStream(tempFile);
                    PrintStream out = new PrintStream(stream, true, encoding)) {
                changeLogSerializer.write(changelogChildren, out);
            }
            // The move happens only after the stream is closed, so the target never holds a partly
            // written file.
            Files.move(tempFile, target, StandardCopyOption.REPLACE_EXISTING);
            success = true;
        } finally {
            // On any failure, including in the move, the temp file is removed and the target keeps
            // its previous content.
            if (!success) {
                Files.deleteIfExists(tempFile);
            }
        }
    }

    /**
     * Creates a temp file in {@code dir} with rw-r--r-- permissions. Where POSIX permissions are not
     * supported, the temp file is created with default permissions.
     *
     * @param dir directory to create the temp file in
     * @return path of the created temp file
     * @throws IOException if the temp file cannot be created
     */
    private static Path createTempFile(Path dir) throws IOException {
        try {
            FileAttribute<Set<PosixFilePermission>> attr =
                    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-r--r--"));
            return Files.createTempFile(dir, ".lbtmp-", null, attr);
        } catch (UnsupportedOperationException e) {
            return Files.createTempFile(dir, ".lbtmp-", null);
        }
    }


    /**
     * Moves changesets containing a foreign key whose referenced table receives an
     * {@code AddPrimaryKeyChange} to the end of the list, so the foreign key is created after the
     * primary key it depends on. Returns the original list when nothing needs to move.
     */
    List<ChangeSet> reorderForeignKeysAfterPrimaryKeys(List<ChangeSet> changeSets) {
        Set<String> tablesWithAddPk = new HashSet<>();
        for (ChangeSet cs : changeSets) {
            for (Change change : cs.getChanges()) {
                // The key is built from schema and table in lower case, so "PUBLIC.Orders" and
                // "public.orders" count as the same table.
                if (change instanceof AddPrimaryKeyChange addPk) {
                    tablesWithAddPk.add(buildTableKey(addPk.getSchemaName(), addPk.getTableName()));
                }
            }
        }
        if (tablesWithAddPk.isEmpty()) {
            return changeSets;
        }
        List<ChangeSet> dependentFKs = new ArrayList<>();
        List<ChangeSet> others = new ArrayList<>();
        for (ChangeSet cs : changeSets) {
            // A changeset counts as dependent if any of its changes is such a foreign key, even
            // when it also holds other changes.
            boolean isDependentFk = cs.getChanges().stream()
                .anyMatch(candidate -> candidate instanceof AddForeignKeyConstraintChange addFk
                    && tablesWithAddPk.contains(buildTableKey(
                        addFk.getReferencedTableSchemaName(),
                        addFk.getReferencedTableName())));
            if (isDependentFk) {
                dependentFKs.add(cs);
            } else {
                others.add(cs);
            }
        }
        if (dependentFKs.isEmpty()) {
            return changeSets;
        }
        // Relative order is kept within both groups; only dependent foreign-key changesets move to
        // the end.
        List<ChangeSet> result = new ArrayList<>(others);
        result.addAll(dependentFKs);
        return result;
    }

    private static String buildTableKey(String schema, String tableName) {
        if (schema == null || schema.isEmpty()) {
            // A null table name here throws a NullPointerException; an empty schema is treated
            // like no schema, e.g. ("", "T") gives "t".
            return tableName.toLowerCase();
        }
        return (schema + "." + tableName).toLowerCase();
    }

    private static Resource createObjectsDirResource() {
        // The objects directory must be provided in the scope; there is no default for it.
        Resource objectsDir = Scope.getCurrentScope().get("DiffToChangeLog.externalFilesDir", Resource.class);
        if (objectsDir == null) {
            throw new UnexpectedLiquibaseException(
                    "Internal error: DiffToChangeLog.externalFilesDir is not set; cannot determine objects "
                    + "directory for --object-changelogs output.");
        }
        return objectsDir;
    }

    /**
     * Creates the list of master changelog children.
     * A changeSet containing a change of one of the selected objectsChangelog types is written to its
     * own file in the objects directory and replaced by a ChangeLogInclude for that file; relative
     * external file paths in the changeSet are adjusted to the file's location.
     * All other changeSets are kept in the master changelog.
     *
     * @param changeLogSerializer changeLogSerializer
     * @param changeSets all the changeSets of the changelog
     * @param masterChangelogResource the master changelog that holds includes to the individual objects
     * @param objectsDir the directory the object files are written to
     * @return the master changelog children
     * @throws IOException if writing a file fails
     */
    private List<ChangeLogChild> createChangeLogChildren(ChangeLogSerializer changeLogSerializer, List<ChangeSet> changeSets,
            Resource masterChangelogResource, Resource objectsDir) throws IOException {

        List<ChangeLogChild> changeLogChildren = new ArrayList<>();
        for (ChangeSet changeSet : changeSets) {
            // Each changeset is either written individually or, if no changes need a separate
            // file, as part of the main changelog
            boolean hasChangesToSeparate = changeSet.getChanges().stream()
                .anyMatch(this::shouldCreateSeparateFileForType);

            if (hasChangesToSeparate) {

                ChangeLogInclude changeLogInclude = new ChangeLogInclude();
                // createFileName also sets the changeset's file path as a side effect, so it must
                // run before the changeset is serialized.
                String fileName = createFileName(changeSet);
                // child path will be objectsDirectory/[schema/]objectType/object.changelog.xml; the
                // directory name never ends in "/", whether or not the objects path does.
                String includeFile = new File(objectsDir.getPath()).getName() + "/" + fileName;
                changeLogInclude.setFile(includeFile);
                changeLogInclude.setRelativeToChangelogFile(true);
                // A missing child file fails the update instead of silently skipping its
                // changesets.
                changeLogInclude.setErrorIfMissing(true);
                changeLogChildren.add(changeLogInclude);

                // Adjust any relative external resource paths (e.g. procedure body .sql files)
                // so they point correctly from the child file's location.
                adjustExternalFilePaths(changeSet, includeFile);

                // Write the changeset to a separate file
                Resource outputResource = masterChangelogResource.resolveSibling(changeLogInclude.getFile());

                try (OutputStream stream = outputResource.openOutputStream(new OpenOptions())) {
                    // Write with the configured output file encoding.
                    PrintStream out = new PrintStream(stream, true,
                            GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue());
                    // Each separated changeset gets its own file; two changesets whose names give
                    // the same path overwrite each other's file.
                    changeLogSerializer.write(Collections.singletonList(changeSet), out);
                }
            }
            else {
                changeLogChildren.add(changeSet);
            }
        }
        return changeLogChildren;

    }

    private String createFileName(ChangeSet changeSet) {

        // The first change with a registered descriptor determines the file name.
        Change change = null;
        ChangeTypeDescriptor descriptor = null;
        for (Change c : changeSet.getChanges()) {
            descriptor = findDescriptor(c);
            if (descriptor != null) {
                change = c;
                break;
            }
        }

        // The extension is taken from the changeset's current file path before it is replaced
        // below.
        String extension = FilenameUtils.getExtension(changeSet.getFilePath());
        // Callers only pass changesets that contain a registered change, so this is reached only
        // if that precondition is broken.
        if (descriptor == null) {
            throw new IllegalStateException(
                    "No registry entry for any change type in changeset: " + changeSet.getId());
        }

        String objectName = descriptor.nameExtractor.apply(change);
        String schemaName = descriptor.schemaExtractor.apply(change);
        // A null schema drops the schema folder, e.g. table "orders" in schema "app" for XML gives
        // "app/tables/orders.xml".
        String fileName = schemaName != null
                ? schemaName + "/" + descriptor.folderName + objectName
                : descriptor.folderName + objectName;
        fileName = fileName + ".";

        // For SQL the database short name is inserted, e.g. "app/tables/orders.postgresql.sql"
        // when the short name is "postgresql".
        String databaseShortName = determineDatabaseShortName(extension);
        String pathToChangelog = fileName + databaseShortName + extension;

        // Set the full path to the changelog file so that it will be read correctly when the executor runs it.
        changeSet.setFilePath(pathToChangelog);
        return pathToChangelog;
    }

    /**
     * @param extension the extension of the changelog file
     * @return for a .sql extension the database short name from the scope followed by a dot, otherwise an empty string
     */
    private static String determineDatabaseShortName(String extension) {
        String databaseShortName = "";
        // The comparison ignores case, so "SQL" also gets the short name.
        if (extension.equalsIgnoreCase("sql")) {

            databaseShortName = Scope.getCurrentScope().get(DATABASE_SHORT_NAME, String.class);
            // Without a short name in scope the SQL file name has no database segment, e.g.
            // "tables/orders.sql".
            if (databaseShortName == null) {
                databaseShortName = "";
            }
            else {
                databaseShortName = databaseShortName + ".";
            }
        }
        return databaseShortName;
    }

    private boolean shouldCreateSeparateFileForType(Change change) {
        ChangeTypeDescriptor descriptor = findDescriptor(change);
        if (descriptor == null) {
            // If the change type is not supported, do not create a separate file.
            return false;
        }

        // A missing scope value here would throw a NullPointerException; callers reach this only
        // once the objectsChangelog key has been checked.
        String objectsChangelogEnumString = Scope.getCurrentScope().get("DiffToChangeLog.objectsChangelog", String.class);
        // The value is a comma-separated list such as "table, view"; entries are trimmed and
        // upper-cased, and an unknown entry makes valueOf throw IllegalArgumentException.
        for (String part : objectsChangelogEnumString.split(",")) {
            ObjectsChangelogEnum objectsChangelogEnum = ObjectsChangelogEnum.valueOf(part.trim().toUpperCase());
            // Entries are read in order and the first NONE or ALL decides, so "view,none"
            // separates views while "none,view" separates nothing.
            if (objectsChangelogEnum == ObjectsChangelogEnum.NONE) {
                return false;
            }
            if (objectsChangelogEnum == ObjectsChangelogEnum.ALL) {
                return true;
            }
            if (objectsChangelogEnum == descriptor.enumValue) {
                return true;
            }
        }
        return false;
    }

    /**
     * When a changeset is moved from the master changelog into a file in a subdirectory,
     * relative resource paths on any {@link CreateProcedureChange} or {@link SQLFileChange}
     * must be updated. One {@code ../} is prepended per directory level of the child file
     * so the path remains correct from the child file's location.
     *
     * @param changeSet the changeset being moved
     * @param includeFilePath the relative include path of the child file (e.g. "objects/tables/foo.postgresql.changelog.xml")
     */
    private static void adjustExternalFilePaths(ChangeSet changeSet, String includeFilePath) {
        // Depth counts directory components only, e.g. "objects/tables/foo.xml" has three names
        // and gives depth 2, so the prefix is "../../".
        int depth = Paths.get(includeFilePath).getNameCount() - 1; // number of directory components
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            prefix.append("../");
        }
        String relativePrefix = prefix.toString();
        for (Change change : changeSet.getChanges()) {
            if (change instanceof CreateProcedureChange procChange) {
                if (procChange.getPath() != null
                        && Boolean.TRUE.equals(procChange.isRelativeToChangelogFile())) {
                    // Only paths marked relative to the changelog file are rewritten; absolute or
                    // classpath paths keep their original value.
                    procChange.setPath(relativePrefix + procChange.getPath());
                }
            }
            else if (change instanceof SQLFileChange sqlFileChange) {
                if (sqlFileChange.getPath() != null
                        && Boolean.TRUE.equals(sqlFileChange.isRelativeToChangelogFile())) {
                    sqlFileChange.setPath(relativePrefix + sqlFileChange.getPath());
                }
            }
        }
    }

    /**
     * Looks up the {@link ChangeTypeDescriptor} for the given change, walking the class hierarchy
     * so that subclasses are matched.
     *
     * <p>Class-based lookup is checked first. If no class is found, the lookup falls back to the
     * {@link DatabaseChange} annotation name of the change's class.
     *
     * <p>Within the class-based chain, ancestors are walked in order: a leaf class with its own
     * registry entry wins immediately, otherwise the descriptor of the nearest registered ancestor
     * is returned.
     */
    static ChangeTypeDescriptor findDescriptor(Change change) {
        Class<?> changeClass = change.getClass();
        // The walk stops at the first class that is not a Change, so interfaces and Object are
        // never looked up.
        while (changeClass != null && Change.class.isAssignableFrom(changeClass)) {
            ChangeTypeDescriptor descriptor = CHANGE_TYPE_REGISTRY.get(changeClass);
            if (descriptor != null) {
                return descriptor;
            }
            changeClass = changeClass.getSuperclass();
        }
        // Fall back to name-based lookup for changes that carry their identity as a registered name
        // rather than a registered Java class.
        DatabaseChange annotation = change.getClass().getAnnotation(DatabaseChange.class);
        if (annotation != null) {
            // A name missing from the name-based map returns null, which leaves the changeset
            // inline.
            return NAME_BASED_REGISTRY.get(annotation.name());
        }
        return null;
    }

    // =========================================================================================
    // ByTable mode. ObjectsChangelogUtil.isByTable() is the canonical helper.
    // =========================================================================================

    /** True when the active scope's objectsChangelog value selects byTable mode. */
    private static boolean isByTableMode() {
        String scopeValue = Scope.getCurrentScope().get("DiffToChangeLog.objectsChangelog", String.class);
        return ObjectsChangelogUtil.isByTable(scopeValue);
    }

    /**
     * Result of per-changeset classification: the change that drives the bucket decision
     * (the "primary" change for naming), its descriptor (folder/extractors), and the
     * placement target. {@code primaryChange} is the first change in the ChangeSet that has a
     * registered descriptor; for ByTableLayout.FK_PAIR the {@code target} carries both endpoints.
     */
    record ChangeClassification(Change primaryChange, ChangeTypeDescriptor descriptor, ByTableTarget target) {}

    /**
     * Inspects every change in the changeSet and returns the first one with a registered
     * descriptor along with its placement target. Returns null if no change in the ChangeSet
     * is recognized — the caller keeps such a ChangeSet inline in the master changelog.
     */
    static ChangeClassification classifyChangeSet(ChangeSet changeSet) {
        for (Change c : changeSet.getChanges()) {
            ChangeTypeDescriptor descriptor = findDescriptor(c);
            if (descriptor != null) {
                return new ChangeClassification(c, descriptor, descriptor.byTableClassifier.apply(c));
            }
        }
        return null;
    }

    /**
     * Computes the relative output path for a ByTable bucket ChangeSet, sharing the
     * {@code databaseShortName.<changelogExtension>} suffix machinery with the per-type path
     * (see {@link #createFileName(ChangeSet)}).
     */
    static String resolveByTableFilePath(ChangeSet changeSet, ChangeClassification classification) {
        String extension = FilenameUtils.getExtension(changeSet.getFilePath());
        String databaseShortName = determineDatabaseShortName(extension);
        // determineDatabaseShortName returns "" for non-.sql, or "<short>." for .sql,
        // so the suffix is ".<short>.sql" for .sql and ".<extension>" otherwise.
        String suffix = "." + databaseShortName + extension;

        ByTableTarget target = classification.target();
        ChangeTypeDescriptor descriptor = classification.descriptor();
        Change primaryChange = classification.primaryChange();

        switch (target.layout()) {
            case STANDALONE -> {
                String objectName = descriptor.nameExtractor.apply(primaryChange);
                String schemaName = descriptor.schemaExtractor.apply(primaryChange);
                // Standalone objects keep the per-type folder, e.g. "app/views/v1.xml".
                return schemaPrefix(schemaName) + descriptor.folderName + objectName + suffix;
            }
            case FOLD_INTO_TABLE_STRUCTURAL -> {
                // Structural pieces share the table's own file, e.g. an index on app.orders goes
                // to "app/tables/orders.xml".
                return schemaPrefix(target.schema()) + TABLES + target.tableName() + suffix;
            }
            case FOLD_INTO_TABLE_POST -> {
                // Post pieces go to a sibling file, e.g. "app/tables/orders-post.xml".
                return schemaPrefix(target.schema()) + TABLES + target.tableName() + POST_BUCKET_SUFFIX + suffix;
            }
            case FK_PAIR -> {
                // An FK pair uses both qualified table names as its folder, e.g.
                // "app.orders_app.customers/fk_cust.xml", so it has no schema folder of its own.
                String baseRef = qualifyTable(target.schema(), target.tableName());
                String refRef = qualifyTable(target.referencedSchema(), target.referencedTable());
                String fkName = descriptor.nameExtractor.apply(primaryChange);
                return baseRef + "_" + refRef + "/" + fkName + suffix;
            }
            case DDL_TRIGGER -> {
                String triggerSchema = descriptor.schemaExtractor.apply(primaryChange);
                String triggerName = descriptor.nameExtractor.apply(primaryChange);
                return schemaPrefix(triggerSchema) + DDLTRIGGERS + triggerName + suffix;
            }
        }
        // Reached only if ByTableLayout gains a value the switch does not cover.
        throw new IllegalStateException("Unknown ByTableLayout: " + target.layout());
    }

    private static String schemaPrefix(String schema) {
        return (schema == null || schema.isBlank()) ? "" : schema + "/";
    }

    private static String qualifyTable(String schema, String tableName) {
        return (schema == null || schema.isBlank()) ? tableName : schema + "." + tableName;
    }

    /**
     * Result of bucketing changesets by table.
     *
     * @param buckets          map of include file path -> ChangeSets for that bucket
     * @param changeLogChildren master changelog children in emission order (bucket includes + inline ChangeSets)
     */
    record ByTableBucketing(LinkedHashMap<String, List<ChangeSet>> buckets, List<ChangeLogChild> changeLogChildren) {}

    /**
     * Writes each recognized ChangeSet to a per-table (or DDL-trigger / FK-pair / standalone) child file
     * referenced by a ChangeLogInclude in the master changelog; unrecognized ChangeSets stay inline in
     * the master changelog.
     */
    private List<ChangeLogChild> createChangeLogChildrenByTable(ChangeLogSerializer changeLogSerializer,
                                                                 List<ChangeSet> changeSets,
                                                                 Resource masterChangelogResource,
                                                                 Resource objectsDir) throws IOException {
        ByTableBucketing bucketing = bucketByTable(changeSets, objectsDir);

        String encoding = GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue();
        for (Map.Entry<String, List<ChangeSet>> entry : bucketing.buckets().entrySet()) {
            Resource outputResource = masterChangelogResource.resolveSibling(entry.getKey());
            try (OutputStream stream = outputResource.openOutputStream(new OpenOptions())) {
                PrintStream out = new PrintStream(stream, true, encoding);
                writeBucket(out, changeLogSerializer, entry.getValue(), entry.getKey(), encoding);
            }
        }
        return bucketing.changeLogChildren();
    }

    /**
     * Writes a per-table bucket file. For "-post" bucket files a literal multi-line comment block is
     * added so a reader can tell why its objects were deferred out of the table's structural file.
     *
     * Comment delimiter depends on extension so the block is valid syntax in each format:
     * - {@code .xml}:        {@code <!-- ... -->}, placed after the XML declaration
     * - {@code .yaml}/{@code .yml}: full-line {@code # ...} before the serializer output
     * - {@code .sql}:        full-line {@code -- ...} before the serializer output
     * - other extensions:    plain serializer output (no comment).
     *
     * Non-"-post" bucket files are written without a header.
     *
     * @param out output stream
     * @param serializer the changelog serializer
     * @param changeSets the ChangeSets destined for this bucket file
     * @param relativePath the bucket file's path relative to the master
     * @param encoding the output encoding
     * @throws IOException if writing fails
     */
    private static void writeBucket(PrintStream out,
                                    ChangeLogSerializer serializer,
                                    List<ChangeSet> changeSets,
                                    String relativePath,
                                    String encoding) throws IOException {
        String tableName = postBucketTableName(relativePath);
        if (tableName == null) {
            serializer.write(changeSets, out);
            return;
        }
        // Lowercase to handle upper-case extensions.
        String extension = FilenameUtils.getExtension(relativePath).toLowerCase(java.util.Locale.ROOT);
        switch (extension) {
            case "xml" -> writeXmlWithSplicedComment(out, serializer, changeSets, tableName, encoding);
            case "yaml", "yml" -> {
                printLinePrefixedHeader(out, "# ", tableName);
                serializer.write(changeSets, out);
            }
            case "sql" -> {
                printLinePrefixedHeader(out, "-- ", tableName);
                serializer.write(changeSets, out);
            }
            default -> serializer.write(changeSets, out);
        }
    }

    /**
     * Returns the table name for a "-post" bucket file (derived from its filename) or null if
     * the path is not a "-post" bucket — used by {@link #writeBucket} to decide whether to
     * add the header comment.
     */
    private static String postBucketTableName(String relativePath) {
        String fileName = FilenameUtils.getName(relativePath);
        // Matching on "-post." rather than "-post" means a table whose name merely contains
        // "-post" but not before the extension is not treated as deferred; the name is everything
        // before the first match.
        int postIdx = fileName.indexOf(POST_BUCKET_SUFFIX + ".");
        return postIdx < 0 ? null : fileName.substring(0, postIdx);
    }

    /**
     * Serializes the bucket's ChangeSets to an in-memory buffer, then splices the multi-line
     * XML comment in right after the XML declaration. If no XML declaration is found, the
     * serializer output is printed without the comment.
     */
    private static void writeXmlWithSplicedComment(PrintStream out,
                                                   ChangeLogSerializer serializer,
                                                   List<ChangeSet> changeSets,
                                                   String tableName,
                                                   String encoding) throws IOException {
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        PrintStream bufStream = new PrintStream(buf, true, encoding);
        serializer.write(changeSets, bufStream);
        // The buffer is decoded with the same encoding it was written in, so non-ASCII names
        // survive the splice.
        String content = buf.toString(encoding);
        int splice = xmlInsertionPoint(content);
        if (splice < 0) {
            // No XML declaration: emit the serialized output unchanged.
            out.print(content);
            return;
        }
        out.print(content.substring(0, splice));
        out.println("<!--");
        for (String line : postBucketHeaderLines(tableName)) {
            out.println("  " + line);
        }
        out.println("-->");
        out.print(content.substring(splice));
    }

    /**
     * Returns the offset in {@code content} right after the XML declaration plus its trailing newline,
     * or -1 when no XML declaration is present.
     */
    private static int xmlInsertionPoint(String content) {
        // The first "?>" is taken as the end of the declaration, so the comment lands right after
        // the prolog and before the root element.
        int piEnd = content.indexOf("?>");
        if (piEnd < 0) {
            return -1;
        }
        int splice = piEnd + "?>".length();
        // Only a single "\n" is skipped; after "\r\n" the comment follows the "\r" directly.
        if (splice < content.length() && content.charAt(splice) == '\n') {
            splice++;
        }
        return splice;
    }

    /**
     * Prints the header comment with a per-line prefix ("# " for YAML, "-- " for SQL).
     * Blank lines render as a bare prefix, then an additional blank line separates
     * the header from the serializer output.
     */
    private static void printLinePrefixedHeader(PrintStream out, String linePrefix, String tableName) {
        for (String line : postBucketHeaderLines(tableName)) {
            if (line.isEmpty()) {
                // Blank lines keep the prefix without its trailing space, e.g. "--" or "#", to
                // avoid trailing whitespace.
                out.println(linePrefix.stripTrailing());
            } else {
                out.println(linePrefix + line);
            }
        }
        out.println();
    }

    /**
     * Lines of the literal header comment for a "-post" bucket file. Kept as one list so every
     * format path (XML/YAML/SQL) emits identical wording.
     */
    private static List<String> postBucketHeaderLines(String tableName) {
        return List.of(
                "Deferred objects for " + tableName + ".",
                "",
                "This file is kept separate from " + tableName + " because the objects below may",
                "reference functions, types, or operator classes created elsewhere in the",
                "changelog. The master changelog includes this file AFTER those references",
                "exist, so deployment order is preserved.",
                "",
                "Children of this file include:",
                "  - indexes with expressions, custom storage, or non-default `using` values",
                "  - check constraints that may reference user-defined functions",
                "  - table-scoped triggers");
    }

    // Collects the stored-logic names and the index names referenced by forIndexName, and makes
    // them available to the classifiers through a child Scope while the changesets are bucketed.
    static ByTableBucketing bucketByTable(List<ChangeSet> changeSets, Resource objectsDir) {
        Set<String> udfNames = collectUserDefinedFunctionNames(changeSets);
        Set<String> deferredIndexNames = collectIndexNamesReferencedByForIndexName(changeSets);
        try {
            // Both sets are visible to the classifiers only for the duration of the child scope
            // and disappear when bucketing ends.
            return Scope.child(
                    Map.of(
                            "byTable.udfNames", udfNames,
                            "byTable.deferredIndexNames", deferredIndexNames),
                    () -> bucketByTableInner(changeSets, objectsDir));
        } catch (RuntimeException e) {
            // Scope.child declares `throws Exception`; rethrow unchecked.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static ByTableBucketing bucketByTableInner(List<ChangeSet> changeSets, Resource objectsDir) {
        LinkedHashMap<String, List<ChangeSet>> buckets = new LinkedHashMap<>();
        Map<String, Integer> firstArrival = new LinkedHashMap<>();
        Map<String, Integer> lastArrival = new LinkedHashMap<>();
        Map<String, ByTableLayout> bucketLayout = new LinkedHashMap<>();
        Map<Integer, String> indexToBucket = new LinkedHashMap<>();
        Map<Integer, ChangeSet> inlinePositions = new LinkedHashMap<>();

        // Only the last directory name is used, because includes are resolved relative to the
        // master changelog, which sits next to the objects directory.
        // "objects/" and "objects" both give "objects/tables/...".
        String objectsDirName = new File(objectsDir.getPath()).getName();

        for (int i = 0; i < changeSets.size(); i++) {
            ChangeSet cs = changeSets.get(i);
            ChangeClassification classification = classifyChangeSet(cs);
            if (classification == null) {
                inlinePositions.put(i, cs);
                continue;
            }
            String relativePath = resolveByTableFilePath(cs, classification);
            String includeFile = objectsDirName + "/" + relativePath;
            // The layout of a bucket is fixed by its first changeset; later changesets that
            // resolve to the same path only extend the bucket and move its last arrival.
            if (!buckets.containsKey(includeFile)) {
                buckets.put(includeFile, new ArrayList<>());
                firstArrival.put(includeFile, i);
                bucketLayout.put(includeFile, classification.target().layout());
            }
            lastArrival.put(includeFile, i);
            buckets.get(includeFile).add(cs);
            indexToBucket.put(i, includeFile);
            // Paths are adjusted before the file path is overwritten, and only once per changeset,
            // so a changeset seen twice would receive a second "../" prefix.
            adjustExternalFilePaths(cs, includeFile);
            // The changeset's file path becomes its own relative output path, which becomes part
            // of the identity the executor records for it.
            cs.setFilePath(relativePath);
        }
        List<ChangeLogChild> children = buildMasterChildren(
                changeSets.size(), bucketLayout, firstArrival, lastArrival, indexToBucket, inlinePositions);
        return new ByTableBucketing(buckets, children);
    }

    /**
     * Collects the upper-cased names of all functions, procedures, packages and package bodies
     * created by the given changesets.
     */
    static Set<String> collectUserDefinedFunctionNames(List<ChangeSet> changeSets) {
        Set<String> names = new LinkedHashSet<>();
        for (ChangeSet cs : changeSets) {
            for (Change c : cs.getChanges()) {
                String name = extractStoredLogicName(c);
                // Blank names are skipped; names are upper-cased in the root locale so matching
                // does not depend on the default locale.
                if (name != null && !name.isBlank()) {
                    names.add(name.toUpperCase(java.util.Locale.ROOT));
                }
            }
        }
        return names;
    }

    /** Returns the user-defined object name carried by {@code c}, or null if c is not a stored-logic change. */
    private static String extractStoredLogicName(Change c) {
        if (c instanceof CreateFunctionChange cf) {
            return cf.getFunctionName();
        }
        if (c instanceof CreateProcedureChange cp) {
            return cp.getProcedureName();
        }
        if (c instanceof CreatePackageChange packageChange) {
            return packageChange.getPackageName();
        }
        if (c instanceof CreatePackageBodyChange cpb) {
            return cpb.getPackageBodyName();
        }
        return null;
    }

    /**
     * Collects the upper-cased names of indexes referenced by a primary key's or unique
     * constraint's {@code forIndexName} attribute.
     */
    static Set<String> collectIndexNamesReferencedByForIndexName(List<ChangeSet> changeSets) {
        Set<String> names = new LinkedHashSet<>();
        for (ChangeSet cs : changeSets) {
            for (Change c : cs.getChanges()) {
                String forIndexName = extractForIndexName(c);
                // Upper-casing matches the stored-logic names, so lookups against either set must
                // use the same case.
                if (forIndexName != null && !forIndexName.isBlank()) {
                    names.add(forIndexName.toUpperCase(java.util.Locale.ROOT));
                }
            }
        }
        return names;
    }

    /** Returns the {@code forIndexName} attribute if {@code c} is a constraint that may reference one. */
    private static String extractForIndexName(Change c) {
        if (c instanceof AddUniqueConstraintChange uc) {
            return uc.getForIndexName();
        }
        if (c instanceof AddPrimaryKeyChange pk) {
            return pk.getForIndexName();
        }
        return null;
    }

    private static List<ChangeLogChild> buildMasterChildren(int size,
                                                            Map<String, ByTableLayout> bucketLayout,
                                                            Map<String, Integer> firstArrival,
                                                            Map<String, Integer> lastArrival,
                                                            Map<Integer, String> indexToBucket,
                                                            Map<Integer, ChangeSet> inlinePositions) {
        List<ChangeLogChild> children = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            if (inlinePositions.containsKey(i)) {
                children.add(inlinePositions.get(i));
                continue;
            }
            String bucketKey = indexToBucket.get(i);
            // Every index is either inline or mapped to a bucket, so this guard only skips indexes
            // that neither map holds.
            if (bucketKey == null) {
                continue;
            }
            // Post-layout buckets are included at their last arrival, all other layouts at their
            // first arrival.
            boolean isPost = bucketLayout.get(bucketKey) == ByTableLayout.FOLD_INTO_TABLE_POST;
            // A post bucket is included at its last contributing changeset, so every changeset
            // before it (functions, types and other objects its indexes, checks or triggers may
            // reference) is already applied; other buckets are included at their first arrival, so
            // the table exists before anything later in the list that needs it.
            int emitPos = isPost ? lastArrival.get(bucketKey) : firstArrival.get(bucketKey);
            // Each bucket key yields exactly one include, e.g. a post bucket fed by changesets 2,
            // 5 and 9 is emitted only at index 9, and one fed by 3 and 7 in any other layout only
            // at index 3.
            if (i == emitPos) {
                children.add(newInclude(bucketKey));
            }
        }
        return children;
    }

    private static ChangeLogInclude newInclude(String relativeFile) {
        ChangeLogInclude include = new ChangeLogInclude();
        include.setFile(relativeFile);
        include.setRelativeToChangelogFile(true);
        include.setErrorIfMissing(true);
        return include;
    }
}
