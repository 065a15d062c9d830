package com.dradedex.liquibase.ext.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.stubs.UsageTrackingSink;
import liquibase.Scope;
import liquibase.command.BehindLicenceGate;
import liquibase.command.CommandScope;
import liquibase.license.LicenseTrack;
import liquibase.license.LicenseTrackList;
import liquibase.license.LicenseTrackingFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Usage tracking through the host's LicenseTrackingFactory, as a command run hands it its usage, against the
 * recording sink on this machine.
 */
class LicenseTrackingListenerTest {

    /**
     * A fresh directory for each test; only the spool test points the tracker at it.
     */
    @TempDir
    Path spool;

    @Test
    void theUsageEventReachesTheSink() throws Exception {
        try (UsageTrackingSink sink = new UsageTrackingSink()) {
            // An empty settings map, so only the enable flag and the sink address are set.
            track(sink, Map.of());
            assertEquals(1, sink.posts().size());
            UsageTrackingSink.Post post = sink.posts().get(0);
            assertEquals("/v1/track", post.path());
            // Matched as raw JSON text, so the field must serialize with no spaces around the
            // colon.
            assertTrue(post.body().contains("\"schemaVersion\":2"), post.body());
        }
    }

    @Test
    void anUpdateRunSendsItsCommandAndOutcome() throws Exception {
        try (UsageTrackingSink sink = new UsageTrackingSink();
             Connection c = DriverManager.getConnection(TestDatabases.PG_URL, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement()) {
            // Dropped first so a schema left by an interrupted run does not make the create fail.
            s.execute("DROP SCHEMA IF EXISTS test_track CASCADE");
            s.execute("CREATE SCHEMA test_track");
            // A run starts with an empty MDC, as from the command line; an earlier test's command name would stay in it.
            Scope.getCurrentScope().getMdcManager().clear();
            try {
                Scope.child(Map.of("liquibase.license.utility.enabled", true, "liquibase.license.utility.url", sink.url()),
                        // The host hands the usage over at the end of the command's own execution.
                        () -> BehindLicenceGate.withoutGate(() -> new CommandScope("update")
                                .addArgumentValue("url", TestDatabases.PG_URL + "?currentSchema=test_track")
                                .addArgumentValue("username", TestDatabases.USER).addArgumentValue("password", TestDatabases.PASSWORD)
                                .addArgumentValue("changelogFile", "changelogs/two-changesets.xml").addArgumentValue("reportEnabled", false)
                                .execute()));
            } finally {
                // Dropped even when the update fails, so later runs start without it.
                s.execute("DROP SCHEMA test_track CASCADE");
            }
            // The sink is new for this test, so the first post is this run's event.
            String body = sink.posts().get(0).body();
            assertTrue(body.contains("\"execution\":{\"command\":\"update\",\"result\":\"success\"}"), body);
        }
    }

    @Test
    void aRefusedPostIsSpooledAndSentOnTheNextRun() throws Exception {
        try (UsageTrackingSink sink = new UsageTrackingSink()) {
            Map<String, Object> settings = Map.of(
                    "liquibase.license.tracking.spoolDir", spool.toString(),
                    "liquibase.license.tracking.retryDelaysMillis", "0");
            // Every post is refused until the sink is told otherwise.
            sink.answer(503);
            track(sink, settings);
            assertEquals(2, sink.posts().size(), "one try and one retry");
            assertEquals(1, spooled().size());
            // The spool file's name must end in -track.json for this check.
            assertTrue(spooled().get(0).getFileName().toString().endsWith("-track.json"));

            sink.answer(202);
            track(sink, settings);
            // Posts 0 and 1 are the refused ones, post 2 is the spooled body sent again, and post
            // 3 is this run's event.
            assertEquals(4, sink.posts().size(), "the spooled body first, then this run's");
            // The resent body must equal the first refused one, so spooling must not change it.
            assertEquals(sink.posts().get(0).body(), sink.posts().get(2).body());
            // Once it has been delivered, the spooled file is removed.
            assertEquals(List.of(), spooled());
        }
    }

    /**
     * The settings are copied because Map.of gives an immutable map and put would throw on it.
     */
    private static void track(UsageTrackingSink sink, Map<String, Object> settings) throws Exception {
        Map<String, Object> scope = new java.util.HashMap<>(settings);
        // These two keys replace any entries of the same name in settings.
        scope.put("liquibase.license.utility.enabled", true);
        scope.put("liquibase.license.utility.url", sink.url());
        Scope.child(scope, () -> {
            LicenseTrackList usage = new LicenseTrackList();
            usage.getLicenseTracks().add(new LicenseTrack("jdbc:postgresql://localhost:5432/lbtest", "public", "lbtest"));
            Scope.getCurrentScope().getSingleton(LicenseTrackingFactory.class).handleEvent(usage);
        });
    }

    /**
     * Lists the files in whatever order the file system gives; the tests only expect zero or one.
     */
    private List<Path> spooled() throws Exception {
        // The stream holds the directory open, so it is closed before returning.
        try (Stream<Path> files = Files.list(spool)) {
            return files.toList();
        }
    }
}
