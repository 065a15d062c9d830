package com.dradedex.liquibase.ext.snapshot;

import com.dradedex.liquibase.ext.metadata.ProMySQLDatabaseMetadataService;
import com.dradedex.liquibase.ext.metadata.ProPostgresDatabaseMetadataService;
import com.dradedex.liquibase.ext.storedlogic.MySQLStoredLogicBulkLoader;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;

import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;
import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.metadata.DatabaseMetadataService;
import liquibase.metadata.DatabaseMetadataServiceFactory;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.JdbcDatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.SnapshotGeneratorChain;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.snapshot.SnapshotIdService;
import liquibase.snapshot.jvm.ColumnMetadataService;
import liquibase.snapshot.jvm.ColumnMetadataServiceFactory;
import liquibase.structure.DatabaseObject;
import liquibase.structure.DatabaseObjectCollection;
import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.ForeignKeyConstraintType;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;

public class ProJdbcDatabaseSnapshot extends JdbcDatabaseSnapshot {

    private Map<Class<? extends DatabaseObject>, Map<String, Set<DatabaseObject>>> hashIndexedKnownNull;
    private Map<Class<? extends DatabaseObject>, SortedSet<SnapshotGenerator>> generatorCache;
    private Set<String> processedSnapshotIds;
    private DatabaseObjectCollection allFound;
    private CachingDatabaseMetaData serviceMetaData;

    public ProJdbcDatabaseSnapshot(DatabaseObject[] examples, Database database, SnapshotControl snapshotControl) throws DatabaseException, InvalidExampleException {
        super(examples, database, snapshotControl);
    }

    /**
     * Called by the first include, which the super constructor makes: the whole snapshot is taken
     * inside that constructor, before subclass field initializers would run.
     */
    protected DatabaseObjectCollection createObjectCollection(Database database) {
        // These fields are created here rather than in the constructor, because the super
        // constructor starts including objects before subclass field initializers run. Until
        // then they are null, and every override falls back to the super behaviour.
        this.hashIndexedKnownNull = new ConcurrentHashMap<>();
        this.processedSnapshotIds = ConcurrentHashMap.newKeySet();
        // Caches generator SETS (not SnapshotGeneratorChain instances).
        this.generatorCache = new ConcurrentHashMap<>();
        return new ProDatabaseObjectCollection(database);
    }

    protected <T> Iterator<T> createDefensiveCopyIterator(Collection<T> collection) {
        // Iterate over a plain ArrayList copy of the collection.
        return new ArrayList<>(collection).iterator();
    }

    @Override
    protected SnapshotGeneratorChain createGeneratorChain(Class<? extends DatabaseObject> databaseObjectType, Database database) {
        // This is null while the super constructor is still running. See createObjectCollection.
        if (generatorCache == null) {
            return super.createGeneratorChain(databaseObjectType, database);
        }
        // Cache the sorted generator SET, not the chain. Each call constructs a fresh
        // SnapshotGeneratorChain.
        SortedSet<SnapshotGenerator> generators = generatorCache.computeIfAbsent(
                databaseObjectType,
                type -> ((ProSnapshotGeneratorFactory) SnapshotGeneratorFactory.getInstance())
                        .resolveGenerators(type, database));
        if (generators != null && !generators.isEmpty()) {
            return new NestedProcessingChain(generators);
        }
        // A null result means no generator handles this type, the same as when the factory returns
        // an empty set.
        return null;
    }

    @Override
    protected <T extends DatabaseObject> T include(T example) throws DatabaseException, InvalidExampleException {
        if (example == null) return null;

        // The first include: the snapshot's objects are kept in the Pro collection from here on.
        if (generatorCache == null) {
            allFound = createObjectCollection(getDatabase());
            setHostField("allFound", allFound);
        }

        // When a Schema is included, kick off background fetches for columns,
        // FKs and stored logic.
        if (example instanceof Schema) {
            // The fetches start before the object is looked up, so they overlap with the rest of
            // the schema processing even when the schema is already known.
            startEarlyAsyncFetches((Schema) example);
        }

        // If an equivalent object already exists in the collection, return it directly.
        T existing = get(example);
        if (existing != null) {
            // An object with a snapshotId has already been fully included. One without a
            // snapshotId was only pre-cached, for example by preCacheInAllFound, and still needs
            // its nested processing.
            if (existing.getSnapshotId() != null) {
                return existing;
            }
            // Existing object has no snapshotId yet — assign one and process its nested objects.
            existing.setSnapshotId(SnapshotIdService.getInstance().generateId());
            try {
                processNestedObjects(existing);
                includeNestedObjects(existing);
            } catch (ReflectiveOperationException e) {
                throw new UnexpectedLiquibaseException(e);
            }
            return existing;
        }
        if (isKnownNull(example)) {
            return null;
        }

        // Object not in collection yet — delegate to super.include() and prefer the
        // canonical instance from the collection if one is present.
        T result = super.include(example);
        if (result == null) {
            addKnownNull(example);
        } else {
            // Another path may have stored an equal object while the super call ran. Returning the
            // instance held in the collection keeps one object per identity.
            T canonical = get(result);
            if (canonical != null && canonical != result) {
                return canonical;
            }
        }
        return result;
    }

    protected boolean isKnownNull(DatabaseObject example) {
        // Before the first include nothing is known; the host's include also keeps its own list.
        if (hashIndexedKnownNull == null) {
            return false;
        }

        // Known nulls are bucketed by class, then by each comparator hash. A lookup only runs the
        // full isSameObject comparison against candidates that share a hash.
        Map<String, Set<DatabaseObject>> byHash = hashIndexedKnownNull.get(example.getClass());
        if (byHash == null) return false;

        String[] hashes = DatabaseObjectComparatorFactory.getInstance().hash(example, null, getDatabase());
        for (String hash : hashes) {
            Set<DatabaseObject> bucket = byHash.get(hash);
            if (bucket != null) {
                for (DatabaseObject obj : bucket) {
                    if (DatabaseObjectComparatorFactory.getInstance().isSameObject(obj, example, getSchemaComparisons(), getDatabase())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected void addKnownNull(DatabaseObject example) {
        // The host's include has already put the example in its own known-null list.
        if (hashIndexedKnownNull == null) return;

        Map<String, Set<DatabaseObject>> byHash = hashIndexedKnownNull.computeIfAbsent(
                example.getClass(),
                k -> new ConcurrentHashMap<>());

        String[] hashes = DatabaseObjectComparatorFactory.getInstance().hash(example, null, getDatabase());
        for (String hash : hashes) {
            // One object may produce several hashes, so it is stored in each matching bucket.
            // Buckets are synchronized because nested processing can add to them from several
            // threads.
            byHash.computeIfAbsent(hash, k -> Collections.synchronizedSet(new HashSet<>()))
                  .add(example);
        }
    }

    /**
     * Prepares an object for the nesting the host's include does right after the generators
     * return it (see {@link NestedProcessingChain}), once per snapshotId.
     * Objects whose snapshotId has already had nested processing done are skipped.
     */
    protected void processNestedObjects(DatabaseObject object) throws DatabaseException, InvalidExampleException, ReflectiveOperationException {
        if (processedSnapshotIds == null) {
            return;
        }

        // Set.add returns false when the id is already present, so the check and the marking
        // happen atomically in the concurrent key set. Objects without a snapshotId are never
        // deduplicated.
        if (object.getSnapshotId() != null
                && !processedSnapshotIds.add(object.getSnapshotId())) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "Skipping already-processed nested objects for "
                    + object.getClass().getSimpleName()
                    + " " + object.getName());
            return;
        }

        // Pre-warm caches before the host's include adds the nested objects to the collection.
        if (object instanceof Schema) {
            Schema schema = (Schema) object;

            // Pre-populate the unique constraint column cache (MySQL).
            prePopulateUcColumnCache(schema);

            // Pre-warm PostgreSQL bulk PK cache.
            prewarmPostgresPrimaryKeyCache(schema);
        }

        // Pre-register Table sub-objects before the host's include walks them.
        if (object instanceof Table) {
            preRegisterTableSubObjects((Table) object);
        }
    }

    /**
     * Kick off background JDBC fetches when a Schema object is included:
     * columns, FKs and stored logic.
     */
    private void startEarlyAsyncFetches(Schema schema) {
        startColumnPrefetchIfSupported(schema);
        startAsyncFkFetchIfSupported(schema);
        startStoredLogicPrefetchIfSupported(schema);
    }

    // --- Async pre-pull: stored logic (MySQL) ---
    private void startStoredLogicPrefetchIfSupported(Schema schema) {
        Database database = getDatabase();
        if (database instanceof MySQLDatabase) {
            MySQLStoredLogicBulkLoader.getInstance().startAsyncPrefetch(database, schema, this);
        }
    }

    // --- Async pre-pull: columns ---
    private void startColumnPrefetchIfSupported(Schema schema) {
        Database database = getDatabase();
        ColumnMetadataService service = ColumnMetadataServiceFactory.getInstance().getService(database);
        if (service instanceof ProMySQLColumnMetadataService) {
            // PRO service requires a String schema name — convert via getJdbcSchemaName()
            String schemaName = ((liquibase.database.AbstractJdbcDatabase) database).getJdbcSchemaName(schema);
            ((ProMySQLColumnMetadataService) service).startAsyncPrefetch(database, schemaName, this);
        }
    }

    private void startAsyncFkFetchIfSupported(Schema schema) {
        Database database = getDatabase();
        DatabaseMetadataService metadataService = DatabaseMetadataServiceFactory.getInstance().getService(database);
        if (metadataService instanceof ProMySQLDatabaseMetadataService) {
            ((ProMySQLDatabaseMetadataService) metadataService).startAsyncFkFetch(database, schema, this);
        }
    }

    private void prePopulateUcColumnCache(Schema schema) {
        Database database = getDatabase();
        if (!(database instanceof MySQLDatabase)) {
            return;
        }
        DatabaseMetadataService metadataService = DatabaseMetadataServiceFactory
                .getInstance().getService(database);
        if (metadataService instanceof ProMySQLDatabaseMetadataService) {
            // Ensure statistics are loaded via bulk call, then build the UC column cache from them
            ProMySQLDatabaseMetadataService proMetadataService =
                    (ProMySQLDatabaseMetadataService) metadataService;
            proMetadataService.ensureStatisticsLoaded(database, schema, this);
            Map<String, List<Map<String, ?>>> ucCache =
                    proMetadataService.buildUniqueConstraintColumnCache();
            // The key has to match the format the unique-constraint snapshot lookup uses for
            // scratch data. A different key would silently miss the cache and fall back to
            // per-table queries.
            if (ucCache != null && !ucCache.isEmpty()) {
                // Key format: "{prefix}-{className}-{catalogAndSchemaString}"
                String cacheKey = "uniqueConstraints-" + UniqueConstraint.class.getSimpleName()
                        + "-" + schema.toCatalogAndSchema().customize(database).toString();
                setScratchData(cacheKey, ucCache);
                Scope.getCurrentScope().getLog(getClass()).info(
                        "Pre-populated UC column cache with " + ucCache.size()
                                + " unique constraints from bulk STATISTICS data");
            }
        }
    }

    // --- PostgreSQL bulk PK pre-warming ---
    /**
     * Pre-warm the PostgreSQL primary key cache for the schema; failures fall back to lazy loading.
     */
    void prewarmPostgresPrimaryKeyCache(Schema schema) {
        // If primary keys are excluded from the snapshot, the bulk query is skipped entirely.
        if (!getSnapshotControl().shouldInclude(PrimaryKey.class)) {
            return;
        }
        Database database = getDatabase();
        if (!(database instanceof PostgresDatabase)) {
            return;
        }
        DatabaseMetadataService metadataService = DatabaseMetadataServiceFactory
                .getInstance().getService(database);
        if (metadataService instanceof ProPostgresDatabaseMetadataService) {
            try {
                ((ProPostgresDatabaseMetadataService) metadataService)
                        .warmPrimaryKeyCache(database, schema, this);
            } catch (DatabaseException e) {
                Scope.getCurrentScope().getLog(getClass()).fine(
                        "Failed to pre-warm PG primary key cache for schema "
                                + schema.getName() + ", falling back to lazy load: "
                                + e.getMessage());
            }
        }
    }

    /**
     * Pre-register Column, Index, PrimaryKey, and ForeignKey sub-objects on a Table
     * so they have snapshotIds before the host's include walks them.
     */
    void preRegisterTableSubObjects(Table table) {
        // Register table columns that have no snapshotId yet. If an equivalent column
        // already exists in allFound, reuse it in the table's column list instead.
        List<Column> columns = table.getColumns();
        if (columns != null) {
            for (int i = 0; i < columns.size(); i++) {
                Column col = columns.get(i);
                if (col.getSnapshotId() != null) {
                    continue;
                }

                // A matching column already found elsewhere replaces this copy in the list, so the
                // table and other references point at the same instance.
                Column existing = getAllFound().get(col, getSchemaComparisons());
                if (existing != null && existing.getSnapshotId() != null) {
                    // Reuse the existing column in the table's column list
                    columns.set(i, existing);
                } else {
                    // Clearing the marker makes later processing treat the column as an ordinary
                    // object rather than a completed snapshot.
                    col.setAttribute("liquibase-complete", null);
                    registerPreResolved(col);
                }
            }
        }

        // Pre-register indexes, resolving their columns against the table's columns.
        Map<String, Column> tableColumnsByName = buildTableColumnMap(table);
        List<Index> indexes = table.getIndexes();
        if (indexes != null) {
            for (Index idx : indexes) {
                // An index added without its unique flag has not been read fully, and goes through
                // the normal include path.
                if (idx.getSnapshotId() != null || idx.isUnique() == null) {
                    continue;
                }
                resolveIndexColumns(idx, tableColumnsByName);
                registerPreResolved(idx);
            }
        }

        // MySQL: pre-register PK and FKs from metadata.
        if (getDatabase() instanceof MySQLDatabase) {
            preRegisterPrimaryKey(table, tableColumnsByName);
            preRegisterForeignKeys(table, tableColumnsByName);
        } else {
            // Other databases: if the PK is marked complete, use an already-collected
            // equivalent PK, or otherwise cache it in allFound.
            PrimaryKey pk = table.getPrimaryKey();
            // Only a PK explicitly marked complete is reused or cached. Any other unregistered PK
            // is left for the normal include path and is only logged.
            if (pk != null && pk.getSnapshotId() == null
                    && Boolean.TRUE.equals(pk.getAttribute("liquibase-complete", Boolean.class))) {
                PrimaryKey existingPk = get(pk);
                if (existingPk != null) {
                    table.setPrimaryKey(existingPk);
                } else {
                    pk.setAttribute("liquibase-complete", null);
                    // This PK is added without a snapshotId, so a later include will assign one
                    // and process its nested objects.
                    preCacheInAllFound(pk);
                }
            } else if (pk != null && pk.getSnapshotId() == null) {
                Scope.getCurrentScope().getLog(getClass()).fine(
                        "PK " + pk.getName() + " on " + table.getName()
                                + " NOT pre-cached: liquibase-complete="
                                + pk.getAttribute("liquibase-complete", Object.class));
            }
        }
    }

    private Map<String, Column> buildTableColumnMap(Table table) {
        Map<String, Column> map = new HashMap<>();
        List<Column> tableColumns = table.getColumns();
        if (tableColumns != null) {
            for (Column col : tableColumns) {
                if (col.getName() != null) {
                    // Keys are lower-cased with Locale.US so matching ignores case and is not
                    // affected by locale rules such as the Turkish dotless i. When names collide,
                    // the last column in the list wins.
                    map.put(col.getName().toLowerCase(Locale.US), col);
                }
            }
        }
        return map;
    }

    /**
     * Resolve index column references to table column objects.
     * Only plain column entries are resolved; descending, computed and prefix-length
     * entries get their own snapshotId and are added to the referenced objects.
     */
    private void resolveIndexColumns(Index index, Map<String, Column> tableColumnsByName) {
        List<Column> indexColumns = index.getColumns();
        if (indexColumns == null) {
            return;
        }

        List<Column> resolved = null;
        for (int i = 0; i < indexColumns.size(); i++) {
            Column stub = indexColumns.get(i);
            // Entries that are already registered, or that have no name to match against, are left
            // as they are.
            if (stub.getSnapshotId() != null || stub.getName() == null) {
                continue;
            }
            // Descending and computed entries are registered as they are
            if (Boolean.TRUE.equals(stub.getDescending()) || Boolean.TRUE.equals(stub.getComputed())) {
                stub.setSnapshotId(SnapshotIdService.getInstance().generateId());
                getReferencedObjects().add(stub);
                continue;
            }
            // Prefix-length entries are registered as they are
            if (stub.getAttribute("prefixLength", Integer.class) != null) {
                stub.setSnapshotId(SnapshotIdService.getInstance().generateId());
                getReferencedObjects().add(stub);
                continue;
            }

            Column tableColumn = tableColumnsByName.get(stub.getName().toLowerCase(Locale.US));
            if (tableColumn != null) {
                // The list is copied only when the first match is found, so the index's own list
                // is never changed in place. If nothing matches, setColumns is never called.
                if (resolved == null) {
                    resolved = new ArrayList<>(indexColumns);
                }
                resolved.set(i, tableColumn);
            }
        }
        if (resolved != null) {
            index.setColumns(resolved);
        }
    }

    /**
     * Pre-register the table's PrimaryKey: populate its columns from the metadata
     * service's primary key rows, attach a backing index and add both to allFound.
     */
    void preRegisterPrimaryKey(Table table, Map<String, Column> tableColumnsByName) {
        PrimaryKey pk = table.getPrimaryKey();
        if (pk == null || pk.getSnapshotId() != null) {
            return;
        }

        try {
            Database database = getDatabase();
            DatabaseMetadataService metadataService = DatabaseMetadataServiceFactory
                    .getInstance().getService(database);
            List<CachedRow> rows = metadataService.getPrimaryKeys(database, table.getSchema(), table.getName(), this);
            // With no metadata rows, the PK stays unregistered and is handled by the normal
            // include path.
            if (rows.isEmpty()) {
                return;
            }

            // Populate PK columns from cached rows
            for (CachedRow row : rows) {
                String columnName = row.getString("COLUMN_NAME");
                if (columnName != null) {
                    columnName = columnName.trim();
                }
                short position = row.getShort("KEY_SEQ");
                String ascOrDesc = row.getString("ASC_OR_DESC");
                Boolean descending = null;
                if ("D".equals(ascOrDesc)) {
                    descending = true;
                } else if ("A".equals(ascOrDesc)) {
                    descending = false;
                }
                // When ASC_OR_DESC is "D", computed becomes true as well, so descending PK columns
                // are always flagged as computed. Only "A" or a missing value resolves to the real
                // table column below.
                boolean computed = (descending != null ? descending : false);

                Column pkColumn;
                if (Boolean.TRUE.equals(descending) || computed) {
                    // Descending columns get synthetic Column objects with their own snapshotId
                    pkColumn = new Column(columnName).setDescending(descending).setComputed(computed).setRelation(table);
                    pkColumn.setSnapshotId(SnapshotIdService.getInstance().generateId());
                    getReferencedObjects().add(pkColumn);
                } else {
                    // Resolve to the actual table Column object
                    pkColumn = (columnName != null)
                            ? tableColumnsByName.get(columnName.toLowerCase(Locale.US))
                            : null;
                    if (pkColumn == null) {
                        pkColumn = new Column(columnName).setDescending(descending).setComputed(computed).setRelation(table);
                    }
                }
                // KEY_SEQ is 1-based in JDBC metadata, so position 1 goes to list index 0. Rows
                // are expected in any order, which is why the column is added by position rather
                // than appended.
                pk.addColumn(position - 1, pkColumn);
            }

            // Find the backing index by PK name (case-insensitive) among the table's
            // indexes, or create one from the PK columns.
            Index backingIndex = null;
            List<Index> tableIndexes = table.getIndexes();
            if (tableIndexes != null && pk.getName() != null) {
                for (Index idx : tableIndexes) {
                    // A PK with no name never matches an index, so a new backing index is created
                    // for it.
                    if (pk.getName().equalsIgnoreCase(idx.getName())) {
                        backingIndex = idx;
                        break;
                    }
                }
            }
            if (backingIndex == null) {
                backingIndex = new Index().setRelation(table);
                backingIndex.setColumns(pk.getColumns());
                registerPreResolved(backingIndex);
            } else {
                // Use the PK's columns for the found index
                backingIndex.setColumns(pk.getColumns());
            }
            pk.setBackingIndex(backingIndex);
            pk.setAttribute("liquibase-complete", null);
            // Cached without a snapshotId: its include walks the backing index, which may still be
            // the table's placeholder, and puts the included instance in its place.
            preCacheInAllFound(pk);
        } catch (DatabaseException e) {
            // If pre-caching fails, fall back to normal include() path
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "Failed to pre-cache PK for table " + table.getName()
                            + ", falling back to normal include(): " + e.getMessage());
        }
    }

    /**
     * Pre-register the table's foreign keys into allFound as standalone collection entries.
     * Uses DatabaseMetadataService.getForeignKeys() with a null foreign key name (all FKs for
     * the table) and groups rows by FK_NAME to build each ForeignKey object individually.
     */
    void preRegisterForeignKeys(Table table, Map<String, Column> tableColumnsByName) {
        List<ForeignKey> outgoingFKs = table.getOutgoingForeignKeys();
        if (outgoingFKs == null || outgoingFKs.isEmpty()) {
            return;
        }

        Database database = getDatabase();
        List<CachedRow> allFkRows;
        try {
            DatabaseMetadataService metadataService = DatabaseMetadataServiceFactory
                    .getInstance().getService(database);
            // A null FK name asks for every FK on the table in a single query. The table name is
            // first put into the database's stored case.
            allFkRows = metadataService.getForeignKeys(database, table.getSchema(),
                    database.correctObjectName(table.getName(), Table.class), null, this);
        } catch (DatabaseException e) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                    "Failed to pre-cache FKs for table " + table.getName()
                            + ", falling back to normal include(): " + e.getMessage());
            return;
        }

        if (allFkRows.isEmpty()) {
            return;
        }

        // Group rows by FK_NAME to build each ForeignKey individually
        Map<String, List<CachedRow>> rowsByFkName = new LinkedHashMap<>();
        for (CachedRow row : allFkRows) {
            String fkName = row.getString("FK_NAME");
            // LinkedHashMap keeps the FKs in the order their first row appeared. Rows with a null
            // FK_NAME are grouped together under a null key.
            rowsByFkName.computeIfAbsent(fkName, k -> new ArrayList<>()).add(row);
        }

        for (List<CachedRow> fkRows : rowsByFkName.values()) {
            ForeignKey fk = buildForeignKey(fkRows, table, database, tableColumnsByName);
            if (fk != null) {
                // These FKs are placed in allFound only. The table's outgoing FK list is left
                // unchanged.
                getAllFound().add(fk);
            }
        }
    }

    /**
     * Build a ForeignKey object from cached rows sharing the same FK_NAME.
     */
    private ForeignKey buildForeignKey(List<CachedRow> rows, Table fkTable, Database database,
                                       Map<String, Column> tableColumnsByName) {
        ForeignKey foreignKey = new ForeignKey();
        // Every row in the group overwrites name, tables, rules and deferrability with that row's
        // values, so the last row wins for those fields. Columns are appended once per row, so a
        // two-column key yields two FK and two PK columns in row order.
        for (CachedRow row : rows) {
            String fkName = row.getString("FK_NAME");
            if (fkName != null) {
                fkName = fkName.trim();
            }
            foreignKey.setName(fkName);
            foreignKey.setForeignKeyTable(fkTable);

            // FK column — resolve from pre-built table columns map
            String fkColName = row.getString("FKCOLUMN_NAME");
            if (fkColName != null) {
                fkColName = fkColName.trim();
            }
            Column fkColumn = (fkColName != null)
                    ? tableColumnsByName.get(fkColName.toLowerCase(Locale.US)) : null;
            if (fkColumn == null) {
                fkColumn = new Column(fkColName).setRelation(fkTable);
            }

            // Primary key table and column
            CatalogAndSchema pkTableSchema = ((liquibase.database.AbstractJdbcDatabase) database)
                    .getSchemaFromJdbcInfo(
                            row.getString("PKTABLE_CAT"),
                            row.getString("PKTABLE_SCHEM"));
            Table tempPkTable = (Table) new Table()
                    .setName(row.getString("PKTABLE_NAME"))
                    .setSchema(new Schema(pkTableSchema.getCatalogName(),
                            pkTableSchema.getSchemaName()));
            foreignKey.setPrimaryKeyTable(tempPkTable);

            String pkColName = row.getString("PKCOLUMN_NAME");
            if (pkColName != null) {
                pkColName = pkColName.trim();
            }
            // The PK-side column is always a new stub tied to a temporary table, because the
            // referenced table may not be snapshotted yet.
            Column pkColumn = new Column(pkColName).setRelation(tempPkTable);

            foreignKey.addForeignKeyColumn(fkColumn);
            foreignKey.addPrimaryKeyColumn(pkColumn);

            foreignKey.setUpdateRule(mapJdbcFkRule(row.getInt("UPDATE_RULE")));
            foreignKey.setDeleteRule(mapJdbcFkRule(row.getInt("DELETE_RULE")));

            short deferrability = row.getShort("DEFERRABILITY");
            // A zero DEFERRABILITY is treated the same as importedKeyNotDeferrable, which also
            // covers a null column read as 0. Any other unknown value leaves both flags unset.
            if ((deferrability == 0)
                    || (deferrability == DatabaseMetaData.importedKeyNotDeferrable)) {
                foreignKey.setDeferrable(false);
                foreignKey.setInitiallyDeferred(false);
            } else if (deferrability == DatabaseMetaData.importedKeyInitiallyDeferred) {
                foreignKey.setDeferrable(true);
                foreignKey.setInitiallyDeferred(true);
            } else if (deferrability == DatabaseMetaData.importedKeyInitiallyImmediate) {
                foreignKey.setDeferrable(true);
                foreignKey.setInitiallyDeferred(false);
            }

            // Backing index built from the foreign key columns
            Index exampleIndex = new Index().setRelation(fkTable);
            exampleIndex.getColumns().addAll(foreignKey.getForeignKeyColumns());
            exampleIndex.addAssociatedWith("foreignKey");
            foreignKey.setBackingIndex(exampleIndex);
        }
        return foreignKey;
    }

    /**
     * Maps the integer JDBC rule codes 0 to 4 onto constraint types. A null or out-of-range code
     * falls back to importedKeyRestrict, the same result as code 1.
     */
    private static ForeignKeyConstraintType mapJdbcFkRule(Integer rule) {
        if (rule == null) return ForeignKeyConstraintType.importedKeyRestrict;
        switch (rule) {
            case DatabaseMetaData.importedKeyCascade: return ForeignKeyConstraintType.importedKeyCascade;
            case DatabaseMetaData.importedKeyRestrict: return ForeignKeyConstraintType.importedKeyRestrict;
            case DatabaseMetaData.importedKeySetNull: return ForeignKeyConstraintType.importedKeySetNull;
            case DatabaseMetaData.importedKeyNoAction: return ForeignKeyConstraintType.importedKeyNoAction;
            case DatabaseMetaData.importedKeySetDefault: return ForeignKeyConstraintType.importedKeySetDefault;
            default: return ForeignKeyConstraintType.importedKeyRestrict;
        }
    }

    /**
     * Add an object to allFound without assigning a snapshotId.
     */
    public void preCacheInAllFound(DatabaseObject object) {
        getAllFound().add(object);
    }

    /**
     * Assign a snapshotId to the object if it has none, then add it to allFound.
     */
    public void registerPreResolved(DatabaseObject object) {
        // An existing snapshotId is kept, so calling this twice on the same object does not change
        // its identity.
        if (object.getSnapshotId() == null) {
            object.setSnapshotId(SnapshotIdService.getInstance().generateId());
        }
        getAllFound().add(object);
    }

    /**
     * The snapshot's objects (the host keeps them in a private field).
     */
    private DatabaseObjectCollection getAllFound() {
        return allFound;
    }

    /**
     * Objects the snapshot refers to without holding them (the host keeps them in a private field).
     */
    private DatabaseObjectCollection getReferencedObjects() {
        return (DatabaseObjectCollection) getSerializableFieldValue("referencedObjects");
    }

    /**
     * The host's own walk over an object's nested objects (private in the host), for an object
     * that was put into the collection before it was included.
     */
    private void includeNestedObjects(DatabaseObject object)
            throws DatabaseException, InvalidExampleException, ReflectiveOperationException {
        Method method = liquibase.snapshot.DatabaseSnapshot.class.getDeclaredMethod("includeNestedObjects", DatabaseObject.class);
        method.setAccessible(true);
        try {
            method.invoke(this, object);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof DatabaseException) {
                throw (DatabaseException) e.getCause();
            }
            if (e.getCause() instanceof InvalidExampleException) {
                throw (InvalidExampleException) e.getCause();
            }
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw e;
        }
    }

    private void setHostField(String name, Object value) {
        try {
            Field field = liquibase.snapshot.DatabaseSnapshot.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(this, value);
        } catch (ReflectiveOperationException e) {
            throw new UnexpectedLiquibaseException(e);
        }
    }

    /**
     * The host generators read their metadata rows here: the database's metadata service answers
     * first, and the host's caching JDBC metadata answers what the service leaves (null).
     */
    @Override
    public CachingDatabaseMetaData getMetaDataFromCache() throws SQLException {
        if (serviceMetaData == null) {
            serviceMetaData = new ServiceMetaData(getDatabase(), super.getMetaDataFromCache().getDatabaseMetaData());
        }
        return serviceMetaData;
    }

    private interface ServiceCall {
        List<CachedRow> rows(DatabaseMetadataService service) throws DatabaseException;
    }

    private class ServiceMetaData extends CachingDatabaseMetaData {
        // Set while a service answers, so a service that reads this metadata itself (directly or
        // through the standard service) gets the host's rows instead of asking itself again.
        private final ThreadLocal<Boolean> inService = new ThreadLocal<>();

        ServiceMetaData(Database database, DatabaseMetaData metaData) {
            super(database, metaData);
        }

        private List<CachedRow> fromService(ServiceCall call) throws DatabaseException {
            if (Boolean.TRUE.equals(inService.get())) {
                return null;
            }
            DatabaseMetadataService service = DatabaseMetadataServiceFactory.getInstance().getService(getDatabase());
            inService.set(Boolean.TRUE);
            try {
                return call.rows(service);
            } finally {
                inService.remove();
            }
        }

        private Schema schema(String catalogName, String schemaName) {
            CatalogAndSchema schema = ((AbstractJdbcDatabase) getDatabase()).getSchemaFromJdbcInfo(catalogName, schemaName);
            return new Schema(schema.getCatalogName(), schema.getSchemaName());
        }

        @Override
        public List<CachedRow> getForeignKeys(String catalogName, String schemaName, String tableName, String fkName)
                throws DatabaseException {
            List<CachedRow> rows = fromService(service -> service.getForeignKeys(getDatabase(),
                    schema(catalogName, schemaName), tableName, fkName, ProJdbcDatabaseSnapshot.this));
            return rows != null ? rows : super.getForeignKeys(catalogName, schemaName, tableName, fkName);
        }

        @Override
        public List<CachedRow> getIndexInfo(String catalogName, String schemaName, String tableName, String indexName)
                throws DatabaseException, SQLException {
            List<CachedRow> rows = fromService(service -> service.getIndexInfo(getDatabase(),
                    schema(catalogName, schemaName), tableName, indexName, ProJdbcDatabaseSnapshot.this));
            return rows != null ? rows : super.getIndexInfo(catalogName, schemaName, tableName, indexName);
        }

        @Override
        public List<CachedRow> getColumns(String catalogName, String schemaName, String tableName, String columnName)
                throws SQLException, DatabaseException {
            List<CachedRow> rows = fromService(service -> service.getColumns(getDatabase(),
                    schema(catalogName, schemaName), tableName, columnName, ProJdbcDatabaseSnapshot.this));
            if (rows != null) {
                return rows;
            }
            // The column metadata service reads whole tables; a single column keeps the host's query.
            ColumnMetadataService columnService = ColumnMetadataServiceFactory.getInstance().getService(getDatabase());
            String jdbcSchemaName = schemaName != null ? schemaName : catalogName;
            if (columnName == null && tableName != null) {
                rows = columnService.fetchColumnMetadata(getDatabase(), jdbcSchemaName, tableName, ProJdbcDatabaseSnapshot.this);
                if (rows != null) {
                    return rows;
                }
            }
            rows = super.getColumns(catalogName, schemaName, tableName, columnName);
            columnService.enrichColumnMetadata(getDatabase(), jdbcSchemaName, tableName, rows);
            return rows;
        }

        @Override
        public List<CachedRow> getNotNullConst(String catalogName, String schemaName, String tableName)
                throws DatabaseException {
            List<CachedRow> rows = fromService(service -> service.getNotNullConstraints(getDatabase(),
                    catalogName, schemaName, tableName, tableName == null));
            return rows != null ? rows : super.getNotNullConst(catalogName, schemaName, tableName);
        }

        @Override
        public List<CachedRow> getTables(String catalogName, String schemaName, String tableName)
                throws DatabaseException {
            List<CachedRow> rows = fromService(service -> service.getTables(getDatabase(),
                    catalogName, schemaName, tableName, new String[]{"TABLE"}, ProJdbcDatabaseSnapshot.this));
            return rows != null ? rows : super.getTables(catalogName, schemaName, tableName);
        }

        @Override
        public List<CachedRow> getViews(String catalogName, String schemaName, String viewName)
                throws DatabaseException {
            List<CachedRow> rows = fromService(service -> service.getViews(getDatabase(),
                    catalogName, schemaName, viewName, ProJdbcDatabaseSnapshot.this));
            return rows != null ? rows : super.getViews(catalogName, schemaName, viewName);
        }

        @Override
        public List<CachedRow> getPrimaryKeys(String catalogName, String schemaName, String tableName)
                throws DatabaseException {
            List<CachedRow> rows = fromService(service -> service.getPrimaryKeys(getDatabase(),
                    schema(catalogName, schemaName), tableName, ProJdbcDatabaseSnapshot.this));
            return rows != null ? rows : super.getPrimaryKeys(catalogName, schemaName, tableName);
        }

        @Override
        public List<CachedRow> getUniqueConstraints(String catalogName, String schemaName, String tableName)
                throws DatabaseException {
            List<CachedRow> rows = fromService(service -> service.getUniqueConstraints(getDatabase(),
                    schema(catalogName, schemaName), tableName, ProJdbcDatabaseSnapshot.this));
            return rows != null ? rows : super.getUniqueConstraints(catalogName, schemaName, tableName);
        }
    }

    /**
     * The host's include walks an object's nested objects right after the generators return it;
     * this chain hands the object to processNestedObjects first, once per include.
     */
    private class NestedProcessingChain extends SnapshotGeneratorChain {
        // The generators call back into the chain; only the outermost call returns the object.
        private int depth;

        NestedProcessingChain(SortedSet<SnapshotGenerator> generators) {
            super(generators);
        }

        @Override
        public <T extends DatabaseObject> T snapshot(T example, DatabaseSnapshot snapshot)
                throws DatabaseException, InvalidExampleException {
            T object;
            depth++;
            try {
                object = super.snapshot(example, snapshot);
            } finally {
                depth--;
            }
            if (depth == 0 && object != null) {
                try {
                    processNestedObjects(object);
                } catch (ReflectiveOperationException e) {
                    throw new UnexpectedLiquibaseException(e);
                }
            }
            return object;
        }
    }
}
