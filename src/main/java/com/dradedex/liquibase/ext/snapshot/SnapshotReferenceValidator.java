/*
 * Scans a Liquibase DatabaseSnapshot for attribute values that point at database objects the
 * snapshot does not contain, and returns each such dangling reference once as an
 * UnresolvedReference. validateReferences reads the snapshot's found objects and referenced
 * objects as DatabaseObjectCollections. It first feeds both through collectSnapshotIds and
 * collectColumnLookupKeys to build shared lookup sets, then runs validateCollection over both.
 * validateObject walks each object's attributes and hands every DatabaseObject it finds, directly
 * or inside a Collection, to checkReference. checkReference accepts a match by snapshotId or, for
 * columns, by a lowercased schema.table.column key. The lookup sets and the result list are local
 * to one call, so nothing is kept between calls.
 */
package com.dradedex.liquibase.ext.snapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.DatabaseObject;
import liquibase.structure.DatabaseObjectCollection;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Column;
import liquibase.structure.core.Relation;
import liquibase.structure.core.Schema;

public class SnapshotReferenceValidator {

    /**
     * Returns an empty list, never null, when the snapshot is null or neither field holds a
     * DatabaseObjectCollection; otherwise references from found objects are listed before those
     * from referenced objects.
     */
    public static List<UnresolvedReference> validateReferences(DatabaseSnapshot snapshot) {
        List<UnresolvedReference> unresolvedRefs = new ArrayList<>();

        if (snapshot == null) {
            return unresolvedRefs;
        }

        // Build sets of valid snapshotIds and their corresponding names
        Set<String> validSnapshotIds = new HashSet<>();
        Map<String, String> snapshotIdToName = new HashMap<>();
        // Column identities ("schema.table.column") form a second lookup set, so a column
        // reference can be resolved by qualified name against the columns the snapshot found.
        Set<String> validColumnLookupKeys = new HashSet<>();

        // Get all objects from the snapshot
        Object allFoundObj = snapshot.getSerializableFieldValue("objects");
        // The instanceof test also rejects a null field value, so a snapshot without an objects
        // collection adds no ids and has nothing validated.
        if (allFoundObj instanceof DatabaseObjectCollection) {
            DatabaseObjectCollection allFound = (DatabaseObjectCollection) allFoundObj;
            collectSnapshotIds(allFound, validSnapshotIds, snapshotIdToName);
            collectColumnLookupKeys(allFound, validColumnLookupKeys);
        }

        // Every id is collected before validation starts, so a reference can resolve to an object
        // in either collection whatever the order of the two.
        // 4.33 has no getter for the referenced objects; they are the "referencedObjects" serializable field.
        Object referencedObj = snapshot.getSerializableFieldValue("referencedObjects");
        DatabaseObjectCollection referencedObjects = referencedObj instanceof DatabaseObjectCollection
                ? (DatabaseObjectCollection) referencedObj : null;
        if (referencedObjects != null) {
            collectSnapshotIds(referencedObjects, validSnapshotIds, snapshotIdToName);
            collectColumnLookupKeys(referencedObjects, validColumnLookupKeys);
        }

        // Now validate all references in the snapshot objects
        if (allFoundObj instanceof DatabaseObjectCollection) {
            DatabaseObjectCollection allFound = (DatabaseObjectCollection) allFoundObj;
            validateCollection(allFound, validSnapshotIds, validColumnLookupKeys, unresolvedRefs);
        }

        // Also validate referenced objects
        if (referencedObjects != null) {
            validateCollection(referencedObjects, validSnapshotIds, validColumnLookupKeys, unresolvedRefs);
        }

        return unresolvedRefs;
    }

    /**
     * Adds every non-null snapshotId from all type buckets of the collection; objects with a null
     * id are left out, and a name is recorded only when present. An id seen in both collections
     * collapses in the set, and the later name overwrites the earlier one in the map.
     */
    private static void collectSnapshotIds(DatabaseObjectCollection collection, Set<String> validIds, Map<String, String> idToName) {
        Map<Class<? extends DatabaseObject>, Set<? extends DatabaseObject>> objectMap = collection.toMap();
        for (Set<? extends DatabaseObject> objects : objectMap.values()) {
            for (DatabaseObject obj : objects) {
                String snapshotId = obj.getSnapshotId();
                if (snapshotId != null) {
                    validIds.add(snapshotId);
                    if (obj.getName() != null) {
                        idToName.put(snapshotId, obj.getName());
                    }
                }
            }
        }
    }

    /**
     * Only the Column bucket of the collection is read, so a collection holding no columns adds
     * nothing.
     */
    private static void collectColumnLookupKeys(DatabaseObjectCollection collection, Set<String> keys) {
        Map<Class<? extends DatabaseObject>, Set<? extends DatabaseObject>> objectMap = collection.toMap();
        Set<? extends DatabaseObject> columns = objectMap.get(Column.class);
        if (columns == null) {
            return;
        }
        for (DatabaseObject obj : columns) {
            String key = columnLookupKey((Column) obj);
            if (key != null) {
                keys.add(key);
            }
        }
    }

    /**
     * Builds a case-insensitive column identity, or null when the column or its relation has no
     * name; the catalog is not part of it. A column "Id" on table "Orders" in schema "PUBLIC"
     * gives "public.orders.id", and the same column with no schema gives ".orders.id" because the
     * first segment stays empty.
     */
    private static String columnLookupKey(Column column) {
        String name = column.getName();
        if (name == null) {
            return null;
        }
        Relation relation = column.getRelation();
        if (relation == null || relation.getName() == null) {
            return null;
        }
        String schemaName = "";
        if (relation.getSchema() != null && relation.getSchema().getName() != null) {
            schemaName = relation.getSchema().getName();
        }
        return (schemaName + "." + relation.getName() + "." + name).toLowerCase(Locale.ROOT);
    }

    private static void validateCollection(DatabaseObjectCollection collection, Set<String> validSnapshotIds, Set<String> validColumnLookupKeys, List<UnresolvedReference> unresolvedRefs) {
        Map<Class<? extends DatabaseObject>, Set<? extends DatabaseObject>> objectMap = collection.toMap();
        for (Set<? extends DatabaseObject> objects : objectMap.values()) {
            for (DatabaseObject obj : objects) {
                validateObject(obj, validSnapshotIds, validColumnLookupKeys, unresolvedRefs);
            }
        }
    }

    /**
     * Attribute values that are neither a DatabaseObject nor a Collection, such as strings or
     * maps, are skipped; inside a collection only direct DatabaseObject items are checked, and
     * nested collections are not descended into.
     */
    private static void validateObject(DatabaseObject obj, Set<String> validSnapshotIds, Set<String> validColumnLookupKeys, List<UnresolvedReference> unresolvedRefs) {
        Set<String> attributes = obj.getAttributes();
        if (attributes == null) {
            return;
        }
        for (String attrName : attributes) {
            Object attrValue = obj.getAttribute(attrName, Object.class);
            if (attrValue == null) {
                continue;
            }

            // Check if the attribute is a DatabaseObject reference
            if (attrValue instanceof DatabaseObject) {
                DatabaseObject dbObj = (DatabaseObject) attrValue;
                checkReference(obj, attrName, dbObj, validSnapshotIds, validColumnLookupKeys, unresolvedRefs);
            }
            // Check if the attribute is a collection containing DatabaseObjects
            else if (attrValue instanceof Collection<?>) {
                Collection<?> coll = (Collection<?>) attrValue;
                for (Object item : coll) {
                    if (item instanceof DatabaseObject) {
                        DatabaseObject dbObj = (DatabaseObject) item;
                        checkReference(obj, attrName, dbObj, validSnapshotIds, validColumnLookupKeys, unresolvedRefs);
                    }
                }
            }
        }
    }

    /**
     * A reference whose snapshotId is null counts as resolved and is never reported.
     */
    private static void checkReference(DatabaseObject sourceObj, String attrName, DatabaseObject refObj, Set<String> validSnapshotIds, Set<String> validColumnLookupKeys, List<UnresolvedReference> unresolvedRefs) {
        String refSnapshotId = refObj.getSnapshotId();
        if (refSnapshotId == null || validSnapshotIds.contains(refSnapshotId)) {
            return; // Valid reference
        }
        // A column reference that names a found column by qualified name resolves even though its
        // snapshotId is not in the valid set.
        if (refObj instanceof Column) {
            String key = columnLookupKey((Column) refObj);
            if (key != null && validColumnLookupKeys.contains(key)) {
                return;
            }
        }

        // Get the simple class name instead of the full name
        String referencedType = refObj.getClass().getSimpleName();
        // Built as "fully.qualified.ClassName#snapshotId", for example
        // "liquibase.structure.core.Column#12345", the same form that
        // UnresolvedReference.extractReferencedType and extractSnapshotId take apart.
        String unresolvedRef = refObj.getClass().getName() + "#" + refSnapshotId;
        String referencedName = refObj.getName();
        // An unnamed schema is shown by its catalog name; referencedName can still stay null, and
        // toDisplayString then prints the quoted raw reference instead.
        if (referencedName == null && refObj instanceof Schema) {
            referencedName = ((Schema) refObj).getCatalogName();
        }
        if (referencedName == null && refObj instanceof Catalog) {
            referencedName = ((Catalog) refObj).getName();
        }

        // A source object without a name is reported as "(unknown)".
        UnresolvedReference unresolved = new UnresolvedReference(
            sourceObj.getClass().getSimpleName(),
            sourceObj.getName() != null ? sourceObj.getName() : "(unknown)",
            attrName,
            unresolvedRef,
            referencedType,
            referencedName
        );

        // UnresolvedReference is a record, so contains compares all six fields: the same target
        // reached through the same source object and attribute is stored and logged once, while
        // the same target reached from another object or attribute becomes a separate entry. Each
        // check scans the whole list.
        if (!unresolvedRefs.contains(unresolved)) {
            unresolvedRefs.add(unresolved);
            Scope.getCurrentScope().getLog(SnapshotReferenceValidator.class).fine(
                "Found unresolved reference: " + unresolved.toDisplayString()
            );
        }
    }
}
