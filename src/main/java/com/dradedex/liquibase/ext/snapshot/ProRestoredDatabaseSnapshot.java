package com.dradedex.liquibase.ext.snapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.OfflineConnection;
import liquibase.exception.DatabaseException;
import liquibase.parser.core.ParsedNode;
import liquibase.parser.core.ParsedNodeException;
import liquibase.resource.ResourceAccessor;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.RestoredDatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.structure.DatabaseObjectCollection;
import liquibase.structure.core.Column;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Relation;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;
import liquibase.util.ObjectUtil;

/**
 * Extended RestoredDatabaseSnapshot that tracks non-resolvable references separately.
 */
public class ProRestoredDatabaseSnapshot extends RestoredDatabaseSnapshot {

    /**
     * Filled while resolving references; exposed read-only through getUnresolvedReferences.
     */
    private final List<UnresolvedReference> unresolvedReferences = new ArrayList<>();
    // Map of snapshotId -> object name for resolving unresolved references
    private final Map<String, String> snapshotIdToName = new HashMap<>();

    /**
     * Delegates to the parent constructor; the object collection comes from
     * createObjectCollection, overridden below.
     */
    public ProRestoredDatabaseSnapshot(Database database) throws DatabaseException, InvalidExampleException {
        super(database);
    }

    @Override
    protected DatabaseObjectCollection createObjectCollection(Database database) {
        // Swaps in the Pro collection type so every object added by load lands in it.
        return new ProDatabaseObjectCollection(database);
    }

    /**
     * Returns the list of unresolved references encountered during snapshot loading.
     * These are references that could not be resolved because the referenced object
     * is not present in the snapshot.
     *
     * @return an unmodifiable list of unresolved references
     */
    public List<UnresolvedReference> getUnresolvedReferences() {
        return Collections.unmodifiableList(unresolvedReferences);
    }

    /**
     * Sets the mapping of snapshot IDs to object names for resolving unresolved references.
     * This should be called before the snapshot is loaded from file.
     *
     * @param snapshotIdToNameMap map of snapshotId -> object name
     */
    public void setSnapshotIdToNameMap(Map<String, String> snapshotIdToNameMap) {
        // Merges into the existing map rather than replacing it, so names captured during load and
        // names supplied here coexist; later puts win on a duplicate id.
        this.snapshotIdToName.putAll(snapshotIdToNameMap);
    }

    /**
     * Overrides the restoration method in the super class.
     * This loads the object collection 'by hand', keying each object by its
     * type name and snapshot id.
     * 
     * @param parsedNode
     *            the source context to pull the data from
     * @param resourceAccessor
     *            the resource accessor passed on to each loaded object
     */
    @Override
    public void load(ParsedNode parsedNode, ResourceAccessor resourceAccessor) throws ParsedNodeException {
        try {
            // Objects are keyed "<fully qualified class name>#<snapshotId>", the same form that
            // serialized reference strings take, so a string attribute can be looked up directly
            // in allObjects.
            Map<String, DatabaseObject> referencedObjects = new HashMap<>();
            Map<String, DatabaseObject> objects = new HashMap<>();
            Map<String, DatabaseObject> allObjects = new HashMap<>();

            // restore database info
            ParsedNode databaseNode = parsedNode.getChild(null, "database");
            DatabaseConnection connection = this.getDatabase().getConnection();
            // Version and user info is only written back for offline connections; a live
            // connection reports its own values.
            if ((databaseNode != null) && (connection instanceof OfflineConnection)) {
                OfflineConnection offlineConnection = (OfflineConnection) connection;
                offlineConnection.setDatabaseMajorVersion(databaseNode.getChildValue(null, "majorVersion", Integer.class));
                offlineConnection.setDatabaseMinorVersion(databaseNode.getChildValue(null, "minorVersion", Integer.class));
                offlineConnection.setProductVersion(databaseNode.getChildValue(null, "productVersion", String.class));
                offlineConnection.setConnectionUserName(databaseNode.getChildValue(null, "user", String.class));
            }

            // Referenced objects load first and objects second, so an entry in both sections with
            // the same key ends up in allObjects as the instance from "objects".
            loadObjectsWithNameCapture(referencedObjects, allObjects, parsedNode.getChild(null, "referencedObjects"), resourceAccessor);
            loadObjectsWithNameCapture(objects, allObjects, parsedNode.getChild(null, "objects"), resourceAccessor);

            // Resolve references and populate the collections
            resolveReferencesAndPopulate(objects, referencedObjects, allObjects);
        }
        catch (Exception e) {
            // Any failure, including reflection errors from instantiating object types, surfaces
            // as a ParsedNodeException.
            throw new ParsedNodeException(e);
        }
    }

    /**
     * Resolves object references within the loaded objects and populates the main
     * objects and referencedObjects collections.
     */
    public void resolveReferencesAndPopulate(
        Map<String, DatabaseObject> objectsMap,
        Map<String, DatabaseObject> referencedObjectsMap,
        Map<String, DatabaseObject> allObjects
    ) throws ParsedNodeException {
        try {
            // Fix references to other objects.
            for (DatabaseObject object : allObjects.values()) {
                // Make a copy so iteration doesnt fail
                for (String attr : new ArrayList<>(object.getAttributes())) {
                    // The attribute list was copied above because the steps below set attributes
                    // to null or replace them while iterating.
                    Object value = object.getAttribute(attr, Object.class);
                    // A string that matches a loaded key is a reference; it is replaced by the
                    // object itself, preferring a bean property over the attributes map.
                    if ((value instanceof String) && allObjects.containsKey(value)) {
                        /** reconnect simple reference attribute **/
                        if (ObjectUtil.hasProperty(object, attr)) {
                            ObjectUtil.setProperty(object, attr, allObjects.get((String) value));
                        }
                        else {
                            // fall back to attributes map
                            object.setAttribute(attr, allObjects.get((String) value));
                        }
                        continue;
                    }
                    // Only the first element decides whether a collection is treated as
                    // references; if the first is neither a known key nor a snapshot reference,
                    // the whole collection falls through unchanged.
                    if (value instanceof Collection && !((Collection) value).isEmpty()) {
                        Object first = ((Collection) value).iterator().next();
                        if (first instanceof String && (allObjects.containsKey(first)
                                || UnresolvedReference.isSnapshotReference((String) first))) {
                            // Unresolvable reference strings are dropped from the new list and
                            // recorded; plain strings are skipped, so the list holds only
                            // DatabaseObjects.
                            List<DatabaseObject> newList = new ArrayList<>();

                            for (Object element : ((Collection) value)) {
                                if (element instanceof String) {
                                    DatabaseObject resolved = allObjects.get((String) element);
                                    if (resolved != null) {
                                        newList.add(resolved);
                                    } else if (UnresolvedReference.isSnapshotReference((String) element)) {
                                        // Track unresolved references in collections
                                        recordUnresolvedReference(object, attr, (String) element);
                                    } else {
                                        // Not a snapshot reference format - log and skip to avoid classcast
                                        Scope.getCurrentScope().getLog(getClass()).fine(
                                            "Skipping non-reference string in collection for " +
                                            object.getClass().getSimpleName() + "." + attr);
                                    }
                                } else if (element instanceof DatabaseObject) {
                                    newList.add((DatabaseObject) element);
                                }
                            }

                            if (ObjectUtil.hasProperty(object, attr)) {
                                ObjectUtil.setProperty(object, attr, newList);
                            } else {
                                // fall back to attributes map
                                object.setAttribute(attr, newList);
                            }
                            continue;
                        }
                    }
                    // A lone reference string with no loaded target is recorded and cleared, so
                    // the object never keeps a raw id where an object is expected.
                    if ((value instanceof String) && UnresolvedReference.isSnapshotReference((String) value)) {
                        // Track unresolved single reference
                        recordUnresolvedReference(object, attr, (String) value);
                        object.setAttribute(attr, null); // Set to null as reference can't be resolved
                    } else if (value != null && ObjectUtil.hasProperty(object, attr)) {
                        // Move the value onto the property, converting bytes to text for String properties
                        if (value instanceof byte[] && ObjectUtil.getPropertyType(object, attr).equals(String.class)) {
                            // Byte arrays headed for a String property are decoded with the
                            // configured output file encoding.
                            value = new String((byte[]) value, GlobalConfiguration.OUTPUT_FILE_ENCODING.getCurrentValue());
                        }
                        // The attribute is cleared before the property is set so the value is not
                        // held twice.
                        object.setAttribute(attr, null);
                        ObjectUtil.setProperty(object, attr, value);
                    }
                }
            }

            // Re-stamp columns that lost their relation: those whose containing table can be recovered, and computed (virtual) columns.
            reparentColumnsToContainingTables(allObjects);

            // Populate the main collections
            for (DatabaseObject object : objectsMap.values()) {
                // Collections are populated only after every reference is resolved and columns
                // re-stamped, so added objects are already fully linked.
                getAllFound().add(object);
            }
            for (DatabaseObject object : referencedObjectsMap.values()) {
                getReferencedObjects().add(object);
            }
        } catch (Exception e) {
            throw new ParsedNodeException(e);
        }
    }

    /**
     * Post-parse relation re-stamping for columns that have no relation. Runs over the fully-resolved
     * {@code allObjects} map so the link is recovered regardless of the order in which entries were deserialized.
     * <p>
     * <b>Regular columns.</b>
     * <ol>
     * <li>A table's own columns get the table as their relation.</li>
     * <li>Index, primary key and unique constraint columns get the owning relation.</li>
     * </ol>
     * Columns that already have a relation are left untouched.
     * <p>
     * <b>Computed (virtual) columns.</b> A computed column without a relation is matched by name against the
     * columns of indexes whose relation is known. A relation is only adopted when the name maps to a single
     * relation; ambiguous names leave the column untouched.
     */
    private static void reparentColumnsToContainingTables(Map<String, DatabaseObject> allObjects) {
        // First pass: containers hand their relation to their own columns; reparent never
        // overwrites a relation already set.
        for (DatabaseObject obj : allObjects.values()) {
            if (obj instanceof Table) {
                reparent(((Table) obj).getColumns(), (Table) obj);
            } else if (obj instanceof Index) {
                Relation rel = ((Index) obj).getRelation();
                if (rel != null) {
                    reparent(((Index) obj).getColumns(), rel);
                }
            } else if (obj instanceof PrimaryKey) {
                Table t = ((PrimaryKey) obj).getTable();
                if (t != null) {
                    reparent(((PrimaryKey) obj).getColumns(), t);
                }
            } else if (obj instanceof UniqueConstraint) {
                Relation rel = ((UniqueConstraint) obj).getRelation();
                if (rel != null) {
                    reparent(((UniqueConstraint) obj).getColumns(), rel);
                }
            }
        }

        // Maps each index column name to the single relation it appears under; a name seen under
        // two different relations is marked ambiguous and never used.
        Map<String, Relation> nameToRelation = new HashMap<>();
        Set<String> ambiguousNames = new HashSet<>();
        for (DatabaseObject obj : allObjects.values()) {
            if (obj instanceof Index && ((Index) obj).getRelation() != null) {
                List<Column> idxCols = ((Index) obj).getColumns();
                if (idxCols == null) {
                    continue;
                }
                for (Column ic : idxCols) {
                    // Null columns and unnamed columns cannot be matched by name, so they are
                    // skipped.
                    if (ic == null || ic.getName() == null) {
                        continue;
                    }
                    Relation existing = nameToRelation.get(ic.getName());
                    if (existing == null) {
                        nameToRelation.put(ic.getName(), ((Index) obj).getRelation());
                    } else if (!existing.equals(((Index) obj).getRelation())) {
                        ambiguousNames.add(ic.getName());
                    }
                }
            }
        }

        // Only computed columns still lacking a relation after the first pass are matched here, by
        // name alone.
        for (DatabaseObject obj : allObjects.values()) {
            if (!(obj instanceof Column)) {
                continue;
            }
            Column c = (Column) obj;
            if (c.getRelation() != null) {
                continue;
            }
            if (!Boolean.TRUE.equals(c.getComputed())) {
                continue;
            }
            if (ambiguousNames.contains(c.getName())) {
                continue;
            }
            Relation rel = nameToRelation.get(c.getName());
            if (rel != null) {
                c.setRelation(rel);
            }
        }
    }

    /**
     * A null list is a no-op; existing relations and null entries are left untouched.
     */
    private static void reparent(List<Column> cols, Relation relation) {
        if (cols == null) {
            return;
        }
        for (Column c : cols) {
            if (c != null && c.getRelation() == null) {
                c.setRelation(relation);
            }
        }
    }

    private void loadObjectsWithNameCapture(Map<String, DatabaseObject> objectMap, Map<String, DatabaseObject> allObjects, ParsedNode node, ResourceAccessor resourceAccessor)
            throws ReflectiveOperationException, ParsedNodeException {
        if (node == null) {
            return;
        }
        for (ParsedNode typeNode : node.getChildren()) {
            // Each child of the section is a type name; its children are instances of that type,
            // built with a no-arg constructor.
            Class<? extends DatabaseObject> objectType = DatabaseSnapshot.loadObjectType(typeNode.getName());
            for (ParsedNode objectNode : typeNode.getChildren()) {
                DatabaseObject databaseObject = objectType.getConstructor().newInstance();
                databaseObject.load(objectNode, resourceAccessor);
                String snapshotId = databaseObject.getSnapshotId();
                String key = objectType.getName() + "#" + snapshotId;
                objectMap.put(key, databaseObject);
                allObjects.put(key, databaseObject);

                // Capture the name for this snapshot ID
                String name = databaseObject.getName();
                // Objects without a name or snapshot id are still loaded but add nothing to the
                // id-to-name map.
                if (name != null && snapshotId != null) {
                    snapshotIdToName.put(snapshotId, name);
                }
            }
        }
    }

    /**
     * Records a reference whose target is not in the snapshot.
     */
    private void recordUnresolvedReference(DatabaseObject object, String attributeName, String unresolvedRef) {
        // "(unnamed)" keeps the recorded entry and log message readable when the owning object has
        // no name.
        String objectName = object.getName() != null ? object.getName() : "(unnamed)";
        String objectType = object.getClass().getSimpleName();

        // Try to extract the referenced type from the reference
        String referencedType = UnresolvedReference.extractReferencedType(unresolvedRef);

        // Try to resolve the referenced object's name from our map (which is built while the snapshot is loading)
        String referencedName = resolveReferenceName(unresolvedRef);

        unresolvedReferences.add(new UnresolvedReference(
                objectType,
                objectName,
                attributeName,
                unresolvedRef,
                referencedType,
                referencedName
        ));

        Scope.getCurrentScope().getLog(getClass()).fine(
            "Skipped unresolved reference: " + objectType + "." + attributeName +
            " references " + unresolvedRef + " which is not in the snapshot");
    }

    /**
     * Attempts to resolve the name of the referenced object from the snapshotId -> name map.
     *
     * For Schema references without a known name, the next snapshot ID (incremented hex value)
     * is tried as well, which is usually the matching Catalog.
     */
    private String resolveReferenceName(String unresolvedRef) {
        // Returns null when no snapshot id can be extracted; no fallback is tried then.
        String snapshotId = UnresolvedReference.extractSnapshotId(unresolvedRef);
        if (snapshotId == null) {
            return null;
        }

        // First, try the exact snapshot ID
        String name = snapshotIdToName.get(snapshotId);
        if (name != null) {
            return name;
        }

        // If it's a Schema reference, try the next snapshot ID (likely the Catalog)
        if (unresolvedRef.contains("Schema#")) {
            // Fallback for Schema references only: the id one higher is looked up, e.g. "f8bb"
            // tries "f8bc".
            String catalogSnapshotId = incrementSnapshotId(snapshotId);
            if (catalogSnapshotId != null) {
                name = snapshotIdToName.get(catalogSnapshotId);
                if (name != null) {
                    return name;
                }
            }
        }

        return null;
    }

    /**
     * Increments a hex snapshot ID by 1.
     * e.g., "f8bb" becomes "f8bc", "1ff" becomes "200"
     */
    private String incrementSnapshotId(String snapshotId) {
        try {
            // Parsed as hex; a non-hex id or one too large for a long gives null instead of
            // throwing.
            long value = Long.parseLong(snapshotId, 16);
            return Long.toHexString(value + 1);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
