package com.dradedex.liquibase.ext.storedlogic;

import com.dradedex.liquibase.ext.executor.RowQuery;
import com.dradedex.liquibase.ext.storedlogic.function.Function;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.DbUrlConnectionCommandStep;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.DatabaseFactory;
import liquibase.database.core.MariaDBDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.resource.ResourceAccessor;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;
import liquibase.structure.core.StoredProcedure;

import org.apache.commons.lang3.StringUtils;

/**
 * Bulk-loads MySQL stored-logic bodies (procedures, functions) for a schema.
 *
 * <p>Routine names are enumerated with a single {@code information_schema.routines} query, then
 * one {@code SHOW CREATE PROCEDURE/FUNCTION} is issued per routine. The load can be started
 * asynchronously via {@link #startAsyncPrefetch}, in which case the {@code SHOW CREATE} calls are
 * fanned out across a small pool of dedicated connections and the results are cached until
 * {@link #bulkLoadProcedures} / {@link #bulkLoadFunctions} are called for the same schema.
 *
 * <p>If the async connection cannot be established, or the prefetch fails, the loader falls back
 * to a synchronous bulk load through the regular executor.
 */
public class MySQLStoredLogicBulkLoader {
    private static final MySQLStoredLogicBulkLoader INSTANCE = new MySQLStoredLogicBulkLoader();

    /**
     * Maximum number of parallel connections used for the {@code SHOW CREATE} callouts. The number
     * of connections used is the lesser of this value and the larger routine count (procedures or
     * functions), or 1 when that count is below {@link #PARALLELISM_THRESHOLD}.
     */
    static final int PARALLELISM = 8;

    /**
     * Routine counts below this value skip the fan-out pool; the prefetch then uses a single
     * connection that loads the bodies sequentially.
     */
    static final int PARALLELISM_THRESHOLD = 50;

    private static final String ROUTINES_QUERY = "SELECT ROUTINE_NAME FROM information_schema.routines WHERE ROUTINE_SCHEMA = ? AND ROUTINE_TYPE = ?";
    private static final Pattern CREATE_DEFINER_CLAUSE = Pattern.compile("^CREATE DEFINER=.+? (PROCEDURE|FUNCTION) ");
    private static final String CANNOT_READ_BODY = " [CANNOT READ OBJECT BODY]";

    /**
     * Monotonic counter used to give worker threads distinct names.
     */
    private static final AtomicInteger WORKER_THREAD_SEQ = new AtomicInteger();

    // Async state: set by startAsyncPrefetch, consumed by bulkLoadProcedures/bulkLoadFunctions,
    // cleared by discardCrossSnapshotState.
    private volatile CompletableFuture<Void> prefetchFuture;
    private volatile String prefetchedSchema;
    private volatile Map<String, StoredProcedure> procedureCache;
    private volatile Map<String, Function> functionCache;

    /**
     * The constructor is package-private so tests can create separate instances; production code
     * uses the shared singleton.
     */
    MySQLStoredLogicBulkLoader() {
    }

    public static MySQLStoredLogicBulkLoader getInstance() {
        return INSTANCE;
    }

    // ==================== Async Prefetch ====================

    /**
     * Kick off the bulk body fetch in the background. Returns immediately; the prefetched data
     * is kept in this loader's caches so subsequent
     * {@link #bulkLoadProcedures}/{@link #bulkLoadFunctions} calls for the same schema return quickly.
     *
     * <p>No-op when there is no current CommandScope (no proSnapshotCommandScope, no URL). On any
     * failure inside the prefetch the caches are cleared and the bulk-load calls fall back to the
     * synchronous path.
     */
    public void startAsyncPrefetch(Database database, Schema schema, DatabaseSnapshot snapshot) {
        // Only MySQL-family databases are prefetched; any other database returns without touching
        // the loader state.
        if (!(database instanceof MySQLDatabase)) {
            return;
        }
        String schemaName = schema.getCatalogName();
        // Prefetch is keyed by the catalog name. If that name is null, nothing is started and both
        // bulk-load calls use the synchronous path.
        if (schemaName == null || !claimPrefetchSlot(snapshot, schemaName)) {
            return;
        }

        ConnectionArgs args = resolveConnectionArgs();
        if (args == null) {
            return;
        }

        DatabaseConnection leader = openConnection(args);
        if (leader == null) {
            // Cannot reach the DB from this CommandScope — fall back to sync, which uses the
            // regular executor.
            Scope.getCurrentScope().getLog(getClass()).info(
                "Async stored-logic prefetch unavailable for schema " + schemaName +
                    " — parallel connections cannot be opened from the current CommandScope;" +
                    " falling back to synchronous bulk load");
            return;
        }

        // The schema is recorded before the future is assigned. A reader that sees the schema but
        // no future yet treats the cache as unavailable and loads synchronously.
        this.prefetchedSchema = schemaName;
        Scope.getCurrentScope().getLog(getClass()).info(
            "Starting async stored-logic prefetch for schema " + schemaName);

        // The leader is handed to runPrefetch, and its finally block closes it, so ownership of
        // this connection moves to the worker.
        this.prefetchFuture = CompletableFuture.runAsync(() -> {
            try {
                // Scope.child so the caller's ClassLoader is in scope on the worker thread.
                Scope.child(Map.of(Scope.Attr.classLoader.name(), args.classLoader), () ->
                    runPrefetch(database, schemaName, args, leader));
            } catch (Exception e) {
                Scope.getCurrentScope().getLog(getClass()).info(
                    "Async stored-logic prefetch scope-wrap failed: " + e.getMessage());
                // This runs only if the scope wrapper itself throws. Nulling the caches sends both
                // bulk-load calls to the synchronous path.
                this.procedureCache = null;
                this.functionCache = null;
            }
        });
    }

    private boolean claimPrefetchSlot(DatabaseSnapshot snapshot, String schemaName) {
        // Claim the per-snapshot slot for this schema. The sentinel key is per-schema so every
        // schema in a multi-schema snapshot can claim its own prefetch.
        //
        // Standalone callers (no snapshot) can only claim the slot while no prefetch future
        // is set.
        if (snapshot != null) {
            // The key holds the schema name, so each schema of a snapshot claims its own slot
            // once. Repeat calls for the same schema and snapshot are ignored.
            String sentinel = "MySQLStoredLogic_prefetchStarted_" + schemaName;
            if (snapshot.getScratchData(sentinel) != null) {
                return false;
            }
            // Clear any state left over from a previous schema or snapshot before claiming.
            discardCrossSnapshotState();
            snapshot.setScratchData(sentinel, Boolean.TRUE);
            return true;
        }
        // With no snapshot, a prefetch can start only when no future is set, until
        // discardCrossSnapshotState clears it.
        return prefetchFuture == null;
    }

    /**
     * Reads connection parameters off the current CommandScope. Returns null when the
     * proSnapshotCommandScope or its URL is missing.
     *
     * <p>The {@link ClassLoader} is captured here, on the calling thread, so it can be passed
     * into the prefetch worker via {@link Scope.Attr#classLoader}.
     */
    private ConnectionArgs resolveConnectionArgs() {
        var scope = Scope.getCurrentScope();
        // The attribute name must match what the snapshot command stores in the scope. Without it,
        // no prefetch is started.
        CommandScope commandScope = scope.get("proSnapshotCommandScope", CommandScope.class);
        if (commandScope == null) {
            scope.getLog(getClass()).fine(
                "CommandScope not available — async stored-logic prefetch skipped");
            return null;
        }
        String url = commandScope.getArgumentValue(DbUrlConnectionCommandStep.URL_ARG);
        if (url == null) {
            scope.getLog(getClass()).fine(
                "URL not available on CommandScope — async stored-logic prefetch skipped");
            return null;
        }
        return new ConnectionArgs(
            url,
            commandScope.getArgumentValue(DbUrlConnectionCommandStep.USERNAME_ARG),
            commandScope.getArgumentValue(DbUrlConnectionCommandStep.PASSWORD_ARG),
            scope.getResourceAccessor(),
            scope.getClassLoader()
        );
    }

    private record ConnectionArgs(String url, String username, String password,
                                  ResourceAccessor resourceAccessor, ClassLoader classLoader) {}

    // ==================== Synchronous API (cache fast-path) ====================

    /**
     * Bulk-load procedures for {@code schema}. Returns the prefetched cache if {@link
     * #startAsyncPrefetch} populated one for the same schema; otherwise runs a single-connection
     * sync fetch and returns the result.
     *
     * @throws DatabaseException if the enumeration or any {@code SHOW CREATE PROCEDURE} fails
     *                           during the synchronous fetch.
     */
    public Map<String, StoredProcedure> bulkLoadProcedures(Database database, Schema schema)
        throws DatabaseException {
        Map<String, StoredProcedure> cached = tryConsumeCache(schema, () -> procedureCache);
        if (cached != null) {
            return cached;
        }
        return syncBulkLoad(database, schema, "PROCEDURE", "Create Procedure", StoredProcedure::new);
    }

    /**
     * Bulk-load functions for {@code schema}. Returns the prefetched cache if {@link
     * #startAsyncPrefetch} populated one for the same schema; otherwise runs a single-connection
     * sync fetch and returns the result.
     */
    public Map<String, Function> bulkLoadFunctions(Database database, Schema schema)
        throws DatabaseException {
        Map<String, Function> cached = tryConsumeCache(schema, () -> functionCache);
        if (cached != null) {
            return cached;
        }
        return syncBulkLoad(database, schema, "FUNCTION", "Create Function", Function::new);
    }

    /**
     * Drop the prefetch state (caches, future and prefetched schema name), after a prefetch still
     * running has finished, so it cannot fill the caches for the next schema. The scratch-data
     * sentinel on the snapshot is left in place.
     */
    public void discardCrossSnapshotState() {
        CompletableFuture<Void> running = this.prefetchFuture;
        if (running != null) {
            try {
                running.join();
            } catch (Exception ignored) {
                // The prefetch worker logs its own failures.
            }
        }
        this.prefetchFuture = null;
        this.prefetchedSchema = null;
        this.procedureCache = null;
        this.functionCache = null;
    }

    private <T extends StoredDatabaseLogic<?>> Map<String, T> tryConsumeCache(
        Schema schema, Supplier<Map<String, T>> cacheGetter) {
        CompletableFuture<Void> future = this.prefetchFuture;
        // The cache is used only when a prefetch was started for this exact catalog name. Any
        // other schema takes the synchronous path, so results from one schema are never returned
        // for another.
        if (future == null || !Objects.equals(this.prefetchedSchema, schema.getCatalogName())) {
            return null;
        }
        try {
            // This blocks until the prefetch finishes. Failures inside runPrefetch are caught and
            // leave null caches rather than failing the future, so a null cache is checked next.
            future.join();
        } catch (Exception e) {
            // Any async failure: fall through to a sync bulk load.
            Scope.getCurrentScope().getLog(getClass()).info(
                "Async stored-logic prefetch join failed, falling back to sync fetch: " + e.getMessage());
            return null;
        }
        Map<String, T> cache = cacheGetter.get();
        if (cache == null) {
            return null;
        }
        // The cache was built on the prefetch worker thread without a Schema instance, so stamp
        // the caller's schema on each cached object.
        for (T obj : cache.values()) {
            // The same cached objects are handed out, and setSchema mutates them in place. The
            // cache itself is not cleared here, so a second call for the same schema returns these
            // same instances.
            obj.setSchema(schema);
        }
        return cache;
    }

    // ==================== Async Worker ====================

    /**
     * Run on the prefetch future thread. Enumerates the routine names on the leader, opens
     * additional worker connections, fans out the {@code SHOW CREATE}s, and populates both caches.
     * On any failure both caches are nulled so the bulk-load calls fall through to the
     * synchronous bulk load.
     */
    private void runPrefetch(Database database, String schemaName, ConnectionArgs args,
                             DatabaseConnection leader) {
        List<DatabaseConnection> workers = Collections.emptyList();
        try {
            // The cast assumes the factory returned a JDBC-backed connection. Plain JDBC is used
            // here, not the executor, because this runs off the caller's thread on dedicated
            // connections.
            Connection leaderRaw = ((JdbcConnection) leader).getUnderlyingConnection();

            List<String> procNames = enumerateRoutineNames(leaderRaw, schemaName, "PROCEDURE");
            List<String> funcNames = enumerateRoutineNames(leaderRaw, schemaName, "FUNCTION");

            int biggest = Math.max(procNames.size(), funcNames.size());
            // Both routine types share one pool, sized by the larger list. For example, 120
            // procedures and 10 functions give min(8, 120) = 8 connections, while 49 and 30 give
            // 1, which is the leader alone.
            int workerCount = biggest >= PARALLELISM_THRESHOLD ? Math.min(PARALLELISM, biggest) : 1;
            // workerCount includes the leader, so we open workerCount-1 additional connections.
            workers = openAdditionalWorkers(workerCount - 1, args);

            // Leader + any successfully-opened workers. If the open loop bailed early, we proceed
            // with what we have rather than fail — fewer workers means slower fan-out, not
            // incorrectness.
            List<Connection> workerRaws = new ArrayList<>(workers.size() + 1);
            // The leader always sits at index 0. fetchAll uses index 0 for the sequential path.
            workerRaws.add(leaderRaw);
            for (DatabaseConnection dc : workers) {
                workerRaws.add(((JdbcConnection) dc).getUnderlyingConnection());
            }

            this.procedureCache = fetchAll(database, workerRaws, procNames, schemaName, "PROCEDURE",
                "Create Procedure", StoredProcedure::new);
            // The two fetches run one after the other on the same connections. If the procedure
            // fetch fails, the function cache is never built and both caches are nulled.
            this.functionCache = fetchAll(database, workerRaws, funcNames, schemaName, "FUNCTION",
                "Create Function", Function::new);
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).info(
                "Async stored-logic prefetch failed, falling back to sync fetch: " + e.getMessage());
            this.procedureCache = null;
            this.functionCache = null;
        } finally {
            // Connections are closed even on failure. The parsed bodies are already plain strings,
            // so the caches do not depend on these connections.
            for (DatabaseConnection dc : workers) {
                closeConnection(dc);
            }
            closeConnection(leader);
        }
    }

    /**
     * Best-effort: opens up to {@code count} additional connections, returning what was opened.
     * Short of the requested count is graceful — the worker pool just shrinks.
     */
    private List<DatabaseConnection> openAdditionalWorkers(int count, ConnectionArgs args) {
        if (count <= 0) {
            return Collections.emptyList();
        }
        List<DatabaseConnection> opened = new ArrayList<>(count);
        try {
            for (int i = 0; i < count; i++) {
                DatabaseConnection dc = openConnection(args);
                if (dc == null) {
                    Scope.getCurrentScope().getLog(getClass()).info(
                        "Opened only " + i + " of " + count + " worker connections; continuing with reduced parallelism");
                    // A null return from openConnection stops the loop and keeps the connections
                    // opened so far. Only an unexpected runtime exception closes them all and
                    // rethrows.
                    return opened;
                }
                opened.add(dc);
            }
            return opened;
        } catch (RuntimeException e) {
            for (DatabaseConnection dc : opened) {
                closeConnection(dc);
            }
            throw e;
        }
    }

    /**
     * Best-effort: open one additional connection. Returns null on failure (logs at INFO).
     */
    private DatabaseConnection openConnection(ConnectionArgs args) {
        try {
            return DatabaseFactory.getInstance().openConnection(
                args.url, args.username, args.password, null, args.resourceAccessor);
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).info(
                "Failed to open parallel connection for stored-logic prefetch: " + e.getMessage());
            return null;
        }
    }

    private void closeConnection(DatabaseConnection conn) {
        if (conn == null) {
            return;
        }
        try {
            conn.close();
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                "Failed to close parallel connection: " + e.getMessage());
        }
    }

    private List<String> enumerateRoutineNames(Connection conn, String schemaName, String routineType)
        throws SQLException {
        List<String> names = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(ROUTINES_QUERY)) {
            ps.setString(1, schemaName);
            ps.setString(2, routineType);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    names.add(rs.getString("ROUTINE_NAME"));
                }
            }
        }
        return names;
    }

    private <T extends StoredDatabaseLogic<?>> Map<String, T> fetchAll(Database database,
                                                                       List<Connection> workerConns,
                                                                       List<String> names,
                                                                       String schemaName,
                                                                       String routineType,
                                                                       String bodyColumnKey,
                                                                       Supplier<T> factory)
        throws Exception {
        long startTime = System.currentTimeMillis();
        MissingBodyTracker tracker = new MissingBodyTracker(database);

        // Body slots line up with names by index, so the map built below pairs each name with its
        // own body.
        String[] bodies = new String[names.size()];

        // Below the threshold or with only the leader connection, the bodies load sequentially on
        // the leader; otherwise they are spread across all connections. This mirrors the
        // worker-count rule in runPrefetch, so a list of 49 names stays sequential even if extra
        // connections were opened for the other routine type.
        if (workerConns.size() == 1 || names.size() < PARALLELISM_THRESHOLD) {
            Connection leader = workerConns.get(0);
            for (int i = 0; i < names.size(); i++) {
                bodies[i] = fetchAndNormalize(leader, schemaName, names.get(i), routineType,
                    bodyColumnKey, tracker);
            }
        } else {
            fanOutFetch(workerConns, names, bodies, schemaName, routineType, bodyColumnKey, tracker);
        }

        // LinkedHashMap keeps the routine enumeration order. The initial capacity of twice the
        // size avoids rehashing at the default load factor.
        Map<String, T> result = new LinkedHashMap<>(names.size() * 2);
        for (int i = 0; i < names.size(); i++) {
            T obj = factory.get();
            obj.setName(names.get(i));
            obj.setBody(bodies[i]);
            result.put(names.get(i), obj);
        }

        long elapsed = System.currentTimeMillis() - startTime;
        Scope.getCurrentScope().getLog(getClass()).info(
            String.format("Bulk-loaded %d %s %ss for schema %s in %.2f sec (parallelism=%d)%s",
                result.size(), database.getShortName(), routineType.toLowerCase(),
                schemaName, elapsed / 1000.0, workerConns.size(),
                tracker.count() > 0 ? " (" + tracker.count() + " with unreadable bodies)" : ""));
        return result;
    }

    private void fanOutFetch(List<Connection> workerConns, List<String> names, String[] bodies,
                             String schemaName, String routineType, String bodyColumnKey,
                             MissingBodyTracker tracker) throws Exception {
        int workerCount = workerConns.size();
        // Round-robin assignment so workers stay balanced even with sorted caller input.
        List<List<Integer>> chunks = new ArrayList<>(workerCount);
        for (int w = 0; w < workerCount; w++) {
            chunks.add(new ArrayList<>(names.size() / workerCount + 1));
        }
        for (int i = 0; i < names.size(); i++) {
            // Index i goes to worker i % workerCount: with 3 workers, names 0,3,6 go to worker 0,
            // names 1,4,7 to worker 1, and names 2,5,8 to worker 2. Each task writes only its own
            // slots of bodies, so the shared array needs no locking.
            chunks.get(i % workerCount).add(i);
        }

        ExecutorService pool = Executors.newFixedThreadPool(workerCount, workerThreadFactory());
        try {
            List<Callable<Void>> tasks = new ArrayList<>(workerCount);
            for (int w = 0; w < workerCount; w++) {
                final java.sql.Connection conn = workerConns.get(w);
                final List<Integer> indices = chunks.get(w);
                tasks.add(() -> {
                    for (int idx : indices) {
                        bodies[idx] = fetchAndNormalize(conn, schemaName, names.get(idx),
                            routineType, bodyColumnKey, tracker);
                    }
                    return null;
                });
            }
            // invokeAll waits until every task has finished, so the bodies array is complete
            // before any result is read. The loop below rethrows the first task failure, wrapped
            // as a DatabaseException.
            List<Future<Void>> futures = pool.invokeAll(tasks);
            for (Future<Void> f : futures) {
                try {
                    f.get();
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    throw new DatabaseException(
                        "Parallel SHOW CREATE fetch failed: " + cause.getMessage(), cause);
                }
            }
        } finally {
            // Shutdown is enough here because invokeAll has already waited for every task. The
            // threads are daemon threads, so an idle pool cannot keep the JVM alive.
            pool.shutdown();
        }
    }

    private String fetchAndNormalize(Connection conn, String schemaName, String routineName,
                                     String routineType, String bodyColumnKey,
                                     MissingBodyTracker tracker) throws SQLException {
        String body = fetchShowCreateBody(conn, schemaName, routineName, routineType, bodyColumnKey);
        // A missing row or a null body column means the body could not be read. The marker text
        // stands in for it, and the warning is logged once per tracker.
        if (body == null) {
            tracker.recordMissing();
            body = CANNOT_READ_BODY;
        }
        // Normalization runs after the marker is substituted, so the stored marker is trimmed to
        // "[CANNOT READ OBJECT BODY]".
        return normalize(body);
    }

    private static String fetchShowCreateBody(Connection conn, String schemaName, String routineName,
                                              String routineType, String bodyColumnKey)
        throws SQLException {
        String sql = buildShowCreateSql(routineType, schemaName, routineName);
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            if (rs.next()) {
                String objectBody = rs.getString(bodyColumnKey);
                if (objectBody != null) {
                    return stripDefinerClause(objectBody);
                }
            }
        }
        return null;
    }

    /**
     * Normalize a SHOW CREATE result: converts CRLF/CR line endings to LF and trims the body via
     * {@link StringUtils#trimToEmpty(String)}.
     */
    private static String normalize(String body) {
        // For example, "a\r\nb\rc " becomes "a\nb\nc". A body made only of whitespace becomes "",
        // never null.
        return StringUtils.trimToEmpty(body.replace("\r\n", "\n").replace("\r", "\n"));
    }

    // ==================== Sync Fallback ====================

    /**
     * Single-connection sync bulk fetch through the regular executor. Used whenever no prefetched
     * cache is available for the requested schema.
     */
    private <T extends StoredDatabaseLogic<?>> Map<String, T> syncBulkLoad(
        Database database, Schema schema, String routineType, String bodyColumnKey,
        Supplier<T> factory) throws DatabaseException {
        String schemaName = schema.getCatalogName();
        Executor executor = Scope.getCurrentScope()
            .getSingleton(liquibase.executor.ExecutorService.class)
            .getExecutor("jdbc", database);

        long startTime = System.currentTimeMillis();

        List<String> routineNames = new ArrayList<>();
        RowQuery.query(executor,
            new RawParameterizedSqlStatement(ROUTINES_QUERY, schemaName, routineType),
            rs -> {
                try {
                    routineNames.add(rs.getString("ROUTINE_NAME"));
                } catch (SQLException e) {
                    // The row-callback interface cannot throw SQLException, so it is wrapped as
                    // unchecked and propagates out of the query.
                    throw new RuntimeException("Error reading routine name", e);
                }
            });

        MissingBodyTracker tracker = new MissingBodyTracker(database);
        Map<String, T> result = new LinkedHashMap<>(routineNames.size() * 2);
        for (String routineName : routineNames) {
            String body = fetchShowCreateBody(executor, schemaName, routineName, routineType,
                bodyColumnKey);

            if (body == null) {
                tracker.recordMissing();
                body = CANNOT_READ_BODY;
            }

            T obj = factory.get();
            obj.setName(routineName);
            // Unlike cached objects, synchronous results get their schema when they are built.
            obj.setSchema(schema);
            obj.setBody(normalize(body));
            result.put(routineName, obj);
        }

        long elapsed = System.currentTimeMillis() - startTime;
        Scope.getCurrentScope().getLog(getClass()).info(
            String.format("Bulk-loaded %d %s %ss for schema %s in %.2f sec (sync)%s",
                result.size(), database.getShortName(), routineType.toLowerCase(),
                schemaName, elapsed / 1000.0,
                tracker.count() > 0 ? " (" + tracker.count() + " with unreadable bodies)" : ""));
        return result;
    }

    private static String fetchShowCreateBody(Executor executor, String schemaName, String routineName,
                                              String routineType, String bodyColumnKey)
        throws DatabaseException {
        String showCreateSql = buildShowCreateSql(routineType, schemaName, routineName);
        List<Map<String, ?>> rs = executor.queryForList(new RawParameterizedSqlStatement(showCreateSql));
        for (Map<String, ?> row : rs) {
            String objectBody = (String) row.get(bodyColumnKey);
            if (objectBody != null) {
                return stripDefinerClause(objectBody);
            }
        }
        return null;
    }

    /**
     * Build {@code SHOW CREATE <type> `<schema>`.`<name>`} with backtick-doubled identifiers so
     * names containing {@code `} are quoted correctly.
     */
    static String buildShowCreateSql(String routineType, String schemaName, String routineName) {
        // Doubling backticks keeps a name like a`b as one identifier: `a``b`. The routineType is
        // inserted unquoted and comes only from the constants in this class.
        return "SHOW CREATE " + routineType + " `" + schemaName.replace("`", "``")
            + "`.`" + routineName.replace("`", "``") + "`";
    }

    /**
     * Strips the {@code DEFINER=<account>} clause from MySQL's {@code SHOW CREATE PROCEDURE}/{@code
     * SHOW CREATE FUNCTION} output, so that a changed definer does not show up as a difference in
     * the object body.
     */
    public static String stripDefinerClause(String showCreateDdl) {
        // The non-greedy match stops at the first " PROCEDURE " or " FUNCTION " after DEFINER=.
        // For example, "CREATE DEFINER=`u`@`%` PROCEDURE p()" becomes "CREATE PROCEDURE p()". The
        // anchor means only a leading clause is removed.
        return CREATE_DEFINER_CLAUSE.matcher(showCreateDdl).replaceFirst("CREATE $1 ");
    }

    private static ThreadFactory workerThreadFactory() {
        return r -> {
            // Numbers come from a static counter, so thread names stay distinct across pools and
            // across prefetches.
            Thread t = new Thread(r, "liquibase-mysql-storedlogic-" + WORKER_THREAD_SEQ.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    /**
     * Counts routines whose body could not be read, across worker threads, and emits the
     * permission warning only once per tracker.
     */
    private static final class MissingBodyTracker {
        private final Database database;
        private final AtomicInteger count = new AtomicInteger();
        private volatile boolean warned;

        MissingBodyTracker(Database database) {
            this.database = database;
        }

        void recordMissing() {
            count.incrementAndGet();
            // Double-checked on a volatile flag: after the first warning, later calls skip the
            // lock, and the lock ensures only one thread logs.
            if (!warned) {
                synchronized (this) {
                    if (!warned) {
                        warned = true;
                        logMissingBodyWarning(database);
                    }
                }
            }
        }

        int count() {
            return count.get();
        }
    }

    private static void logMissingBodyWarning(Database database) {
        String warningMessage = null;
        // MariaDBDatabase is tested first because a MariaDB database also passes the MySQLDatabase
        // check. Any other database logs nothing.
        if (database instanceof MariaDBDatabase) {
            warningMessage = """

                The current MariaDB user does not have permissions to access Stored Logic object bodies needed for this Liquibase command.
                Please search the changelog for '[CANNOT READ OBJECT BODY]' to locate inaccessible objects. Learn more about altering permissions with suggested MariaDB GRANTs at https://docs.liquibase.com/pro/integration-guide/liquibase-pro-and-mariadb-grant-best-practices
                """;
        } else if (database instanceof MySQLDatabase) {
            warningMessage = """

                The current MySQL user does not have permissions to access Stored Logic object bodies needed for this Liquibase command.
                Please search the changelog for '[CANNOT READ OBJECT BODY]' to locate inaccessible objects. This is potentially due to a known
                MySQL bug https://bugs.mysql.com/bug.php?id=22763. Learn more about altering permissions with suggested MySQL GRANTs at
                https://docs.liquibase.com/pro/integration-guide/best-practices-liquibase-pro-and-mysql-grant
                """;
        }
        if (warningMessage != null) {
            Scope.getCurrentScope().getUI().sendMessage("WARNING: " + warningMessage);
            Scope.getCurrentScope().getLog(MySQLStoredLogicBulkLoader.class).warning(warningMessage);
        }
    }
}
