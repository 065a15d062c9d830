/*
 * Keeps snapshot objects in per-class hash buckets so that finding an object that matches an
 * example looks at a few candidates instead of every object of its type. add() stores each object
 * under every hash the comparator factory gives it, adding the object's name to the key on
 * case-sensitive databases. It records each plain-hash-to-named-key link in baseHashIndex and
 * clears the memoised per-type set. get(example) hashes the example the same way, tests bucket
 * members with isSameObject, and uses baseHashIndex when an unnamed example must reach objects
 * filed under named keys. get(type) builds and memoises a read-only union of one class's buckets.
 */
package com.dradedex.liquibase.ext.snapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import liquibase.database.Database;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;
import liquibase.structure.DatabaseObject;
import liquibase.structure.DatabaseObjectCollection;

public class ProDatabaseObjectCollection extends DatabaseObjectCollection {
    /**
     * Memo of the sets get(Class) returns, keyed by exact runtime class; add() evicts the entry
     * for the added object's class so the next read rebuilds it.
     */
    private final Map<Class<? extends DatabaseObject>, Set<? extends DatabaseObject>> typeSetCache;
    // base hash -> composite (hash + name) bucket keys, used to find named objects by an unnamed example
    private final Map<Class<? extends DatabaseObject>, Map<String, Set<String>>> baseHashIndex;
    // The host collection keeps its buckets and database private: these are the Pro buckets, and
    // add() also fills the host's, which serialization and toMap read.
    private final Map<Class<? extends DatabaseObject>, Map<String, Set<DatabaseObject>>> cache = new ConcurrentHashMap<>();
    private final Database database;

    public ProDatabaseObjectCollection(Database database) {
        super(database);
        this.database = database;
        this.typeSetCache = new ConcurrentHashMap();
        this.baseHashIndex = new ConcurrentHashMap();
    }

    @Override
    public void add(final DatabaseObject databaseObject) {
        // A null object is ignored rather than stored.
        if (databaseObject == null) {
            return;
        }
        super.add(databaseObject);
        this.typeSetCache.remove(databaseObject.getClass());
        // Buckets are keyed by the object's exact class, so get(type) and get(example) only find
        // objects whose runtime class equals the requested class or the example's class.
        final Map<String, Set<DatabaseObject>> collectionMap = this.cache.computeIfAbsent(databaseObject.getClass(), k -> new ConcurrentHashMap());
        // One object may yield several hashes; it is put in a bucket for each, so any one of them
        // can find it.
        final String[] hashes = DatabaseObjectComparatorFactory.getInstance().hash(databaseObject, null, this.database);
        for (final String hash : hashes) {
            final String key = bucketKey(hash, databaseObject.getName());
            collectionMap.computeIfAbsent(key, k -> new HashSet()).add(databaseObject);
            // The key differs from the hash only when a name was appended, and only then does the
            // plain hash need a link to the named key.
            if (!key.equals(hash)) {
                this.baseHashIndex.computeIfAbsent(databaseObject.getClass(), k -> new ConcurrentHashMap<>()).computeIfAbsent(hash, k -> ConcurrentHashMap.newKeySet()).add(key);
            }
        }
    }

    /**
     * On a case-sensitive database with a named object, appends a NUL character and the name to
     * the hash, so "Orders" and "ORDERS" with hash "h" land in different buckets; otherwise,
     * including for the literal hash "null", the hash alone is the key.
     */
    private String bucketKey(final String hash, final String name) {
        return (this.database == null || !this.database.isCaseSensitive() || name == null || "null".equals(hash)) ? hash : hash + (char) 0 + name;
    }

    @Override
    public <DatabaseObjectType extends DatabaseObject> Set<DatabaseObjectType> get(final Class<DatabaseObjectType> type) {
        // Returns the memoised set when present; an empty result is memoised too and is evicted by
        // the next add() of that class.
        final Set<? extends DatabaseObject> cached = this.typeSetCache.get(type);
        if (cached != null) {
            return (Set<DatabaseObjectType>) (Set) cached;
        }
        final Map<String, Set<DatabaseObject>> allFound = this.cache.get(type);
        if (allFound == null) {
            final Set<DatabaseObjectType> empty = (Set) Collections.emptySet();
            this.typeSetCache.put(type, empty);
            return empty;
        }
        // An identity-based set drops an object that sits in several buckets by reference, not by
        // equals().
        final Set<DatabaseObject> returnSet = Collections.newSetFromMap(new IdentityHashMap());
        for (final Set<DatabaseObject> objects : allFound.values()) {
            returnSet.addAll(objects);
        }
        final Set<DatabaseObjectType> result = (Set) Collections.unmodifiableSet(returnSet);
        this.typeSetCache.put(type, result);
        return result;
    }

    @Override
    public <DatabaseObjectType extends DatabaseObject> DatabaseObjectType get(final DatabaseObjectType example, final CompareControl.SchemaComparison[] schemaComparisons) {
        // No bucket map for the example's class means nothing of that class was ever added.
        final Map<String, Set<DatabaseObject>> databaseObjectsByHash = this.cache.get(example.getClass());
        if (databaseObjectsByHash == null) {
            return null;
        }
        String[] hashes = DatabaseObjectComparatorFactory.getInstance().hash(example, null, this.database);
        String exampleName = example.getName();
        // The common single-hash case skips the list building and sorting done for several hashes.
        if (hashes.length == 1) {
            return getSingleHash(hashes[0], exampleName, databaseObjectsByHash, example, schemaComparisons);
        }
        return getMultiHash(hashes, exampleName, databaseObjectsByHash, example, schemaComparisons);
    }

    private <DatabaseObjectType extends DatabaseObject> DatabaseObjectType getSingleHash(final String hash, final String exampleName, final Map<String, Set<DatabaseObject>> databaseObjectsByHash, final DatabaseObjectType example, final CompareControl.SchemaComparison[] schemaComparisons) {
        // Uses the same key rule as add(), so a named example on a case-sensitive database only
        // reaches objects with exactly that name; the first candidate isSameObject accepts is
        // returned.
        String key = bucketKey(hash, exampleName);
        Set<DatabaseObject> bucket = databaseObjectsByHash.get(key);
        if (bucket != null) {
            for (DatabaseObject obj : bucket) {
                if (DatabaseObjectComparatorFactory.getInstance().isSameObject(obj, example, schemaComparisons, this.database)) {
                    return (DatabaseObjectType) obj;
                }
            }
        }
        // An unnamed example produced a plain-hash key, but on a case-sensitive database named
        // objects were filed only under hash-plus-name keys, so the index is walked to test those
        // buckets too.
        if (exampleName == null && this.database != null && this.database.isCaseSensitive()) {
            Map<String, Set<String>> typeIndex = this.baseHashIndex.get(example.getClass());
            if (typeIndex != null) {
                Set<String> compositeKeys = typeIndex.get(hash);
                if (compositeKeys != null) {
                    for (String compositeKey : compositeKeys) {
                        Set<DatabaseObject> compositeBucket = databaseObjectsByHash.get(compositeKey);
                        if (compositeBucket != null) {
                            for (DatabaseObject obj : compositeBucket) {
                                if (DatabaseObjectComparatorFactory.getInstance().isSameObject(obj, example, schemaComparisons, this.database)) {
                                    return (DatabaseObjectType) obj;
                                }
                            }
                        }
                    }
                    return null;
                }
                return null;
            }
            return null;
        }
        return null;
    }

    private <DatabaseObjectType extends DatabaseObject> DatabaseObjectType getMultiHash(final String[] hashes, final String exampleName, final Map<String, Set<DatabaseObject>> databaseObjectsByHash, final DatabaseObjectType example, final CompareControl.SchemaComparison[] schemaComparisons) {
        // Collects the bucket behind each of the example's hashes, skipping hashes with no bucket.
        List<Set<DatabaseObject>> objectSets = new ArrayList<>(hashes.length);
        for (String hash : hashes) {
            Set<DatabaseObject> bucket = databaseObjectsByHash.get(bucketKey(hash, exampleName));
            if (bucket != null) {
                objectSets.add(bucket);
            }
        }
        // check the smallest buckets first
        if (objectSets.size() > 1) {
            objectSets.sort(Comparator.comparingInt(Set::size));
        }
        for (Set<DatabaseObject> bucket : objectSets) {
            for (DatabaseObject obj : bucket) {
                if (DatabaseObjectComparatorFactory.getInstance().isSameObject(obj, example, schemaComparisons, this.database)) {
                    return (DatabaseObjectType) obj;
                }
            }
        }
        // Same fallback as for a single hash, repeated for each of the example's hashes in array
        // order.
        if (exampleName == null && this.database != null && this.database.isCaseSensitive()) {
            Map<String, Set<String>> typeIndex = this.baseHashIndex.get(example.getClass());
            if (typeIndex != null) {
                for (String hash : hashes) {
                    Set<String> compositeKeys = typeIndex.get(hash);
                    if (compositeKeys != null) {
                        for (String compositeKey : compositeKeys) {
                            Set<DatabaseObject> compositeBucket = databaseObjectsByHash.get(compositeKey);
                            if (compositeBucket != null) {
                                for (DatabaseObject obj : compositeBucket) {
                                    if (DatabaseObjectComparatorFactory.getInstance().isSameObject(obj, example, schemaComparisons, this.database)) {
                                        return (DatabaseObjectType) obj;
                                    }
                                }
                            }
                        }
                    }
                }
                return null;
            }
            return null;
        }
        return null;
    }
}
