package com.dradedex.liquibase.ext.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.dradedex.liquibase.ext.serializer.ProFormattedSqlChangeLogSerializer;
import com.dradedex.liquibase.ext.serializer.ProYamlChangeLogSerializer;
import liquibase.ChecksumVersion;
import liquibase.Scope;
import liquibase.change.core.RawSQLChange;
import liquibase.change.core.SQLFileChange;
import liquibase.change.core.TagDatabaseChange;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.DatabaseFactory;
import liquibase.parser.ChangeLogParser;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.parser.core.formattedsql.FormattedSqlChangeLogParser;
import liquibase.resource.DirectoryResourceAccessor;
import liquibase.resource.ResourceAccessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The extension's formatted SQL parser and its formatted SQL and YAML serializers.
 */
class FormattedSqlChangelogTest {

    @TempDir
    Path dir;

    @Test
    void parserReadsIncludeRollbackSqlFileAndTagDatabaseDirectives() throws Exception {
        // root.sql mixes include, rollbackSqlFile and tagDatabase directives; the "-- include"
        // line in r2 has a space after the dashes and is a plain comment.
        Files.writeString(dir.resolve("root.sql"), """
                --liquibase formatted sql

                --changeset me:r1
                CREATE TABLE t_root (id INT);
                --rollbackSqlFile path:rb.sql relativeToChangelogFile:true
                --tagDatabase tag:v1

                --include file:child.sql relativeToChangelogFile:true
                --include file:child2.sql relativeToChangelogFile:true

                --changeset me:r2
                -- include soft-deleted rows
                CREATE TABLE t_after (id INT);
                """);
        Files.writeString(dir.resolve("child.sql"), "--liquibase formatted sql\n\n--changeset me:c1\nCREATE TABLE t_child (id INT);\n");
        Files.writeString(dir.resolve("child2.sql"), "--liquibase formatted sql\n\n--changeset me:c2\nCREATE TABLE t_child2 (id INT);\n");
        Files.writeString(dir.resolve("rb.sql"), "DROP TABLE t_root;\n");

        ResourceAccessor accessor = new DirectoryResourceAccessor(dir.toFile());
        // The accessor is put in scope so that includes and the rollback file resolve against the
        // temp dir.
        DatabaseChangeLog changeLog = Scope.child(Map.of(Scope.Attr.resourceAccessor.name(), accessor), () -> {
            ChangeLogParser parser = ChangeLogParserFactory.getInstance().getParser("root.sql", accessor);
            // The extension's parser must be chosen over the host's for .sql changelogs.
            assertInstanceOf(ProFormattedSqlChangeLogParser.class, parser);
            return parser.parse("root.sql", new ChangeLogParameters(), accessor);
        });

        List<ChangeSet> changeSets = changeLog.getChangeSets();
        // The included changesets stand where their directives stood, in file order.
        assertEquals(List.of("r1", "c1", "c2", "r2"), changeSets.stream().map(ChangeSet::getId).toList());
        // A comment that only looks like a directive stays in the body: the checksum is the host parser's.
        assertEquals(new FormattedSqlChangeLogParser().parse("root.sql", new ChangeLogParameters(), accessor)
                .getChangeSet("root.sql", "me", "r2").generateCheckSum(ChecksumVersion.latest()),
                changeSets.get(3).generateCheckSum(ChecksumVersion.latest()));
        ChangeSet first = changeSets.get(0);
        assertEquals("CREATE TABLE t_root (id INT);", ((RawSQLChange) first.getChanges().get(0)).getSql().trim());
        assertEquals("v1", assertInstanceOf(TagDatabaseChange.class, first.getChanges().get(1)).getTag());
        SQLFileChange rollback = assertInstanceOf(SQLFileChange.class, first.getRollback().getChanges().get(0));
        // The rollback file is read only when getSql is called, so the accessor has to be in scope
        // again.
        assertEquals("DROP TABLE t_root;", Scope.child(Map.of(Scope.Attr.resourceAccessor.name(), accessor),
                () -> rollback.getSql().trim()));
    }

    @Test
    void formattedSqlSerializerWritesRollbackAndRunOnChange() throws Exception {
        DatabaseChangeLog changeLog = new DatabaseChangeLog("x.sql");
        ChangeSet table = changeSet(changeLog, "1", "CREATE TABLE t (a INT)", ";", "DROP TABLE t");
        // "\n/$" is a pattern for a slash alone on the last line; the id "p" makes this changeset
        // runOnChange.
        ChangeSet procedure = changeSet(changeLog, "p", "CREATE OR REPLACE PROCEDURE p AS BEGIN NULL; END;", "\n/$");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The serializer takes the database from the scope; Oracle is set here for the slash
        // terminator.
        Scope.child("snapshotDatabase", DatabaseFactory.getInstance().getDatabase("oracle"),
                () -> write(new ProFormattedSqlChangeLogSerializer(), List.of(table, procedure), out));
        String sql = out.toString();

        // The semicolon delimiter is appended to the statement, and the rollback follows as a "--
        // rollback" line.
        assertTrue(sql.contains("-- changeset me:1\nCREATE TABLE t (a INT);\n-- rollback DROP TABLE t"), sql);
        assertTrue(sql.contains("-- changeset me:p runOnChange:true"), sql);
        // The internal slash delimiter is written as the plain SQL*Plus terminator.
        assertTrue(sql.contains("END;\n/\n") && !sql.contains("/$"), sql);
    }

    @Test
    void yamlSerializerWritesAMultiChangeRollbackTheParserReadsBack() throws Exception {
        DatabaseChangeLog changeLog = new DatabaseChangeLog("out.yaml");
        ChangeSet changeSet = changeSet(changeLog, "1", "CREATE TABLE t (a INT)", ";", "DROP TABLE t");
        // A second rollback change, so the round trip has to keep a list of two, in order.
        changeSet.addRollbackChange(new RawSQLChange("DROP TABLE u"));

        try (OutputStream out = Files.newOutputStream(dir.resolve("out.yaml"))) {
            write(new ProYamlChangeLogSerializer(), List.of(changeSet), out);
        }
        ResourceAccessor accessor = new DirectoryResourceAccessor(dir.toFile());
        DatabaseChangeLog read = ChangeLogParserFactory.getInstance().getParser("out.yaml", accessor)
                .parse("out.yaml", new ChangeLogParameters(), accessor);

        assertEquals(List.of("DROP TABLE t", "DROP TABLE u"), read.getChangeSets().get(0).getRollback().getChanges()
                .stream().map(change -> ((RawSQLChange) change).getSql()).toList());
    }

    private static ChangeSet changeSet(DatabaseChangeLog changeLog, String id, String sql, String endDelimiter,
                                       String... rollback) {
        // Only the changeset with id "p" is runOnChange; none is alwaysRun.
        ChangeSet changeSet = new ChangeSet(id, "me", false, "p".equals(id), changeLog.getFilePath(), null, null, changeLog);
        RawSQLChange change = new RawSQLChange(sql);
        change.setEndDelimiter(endDelimiter);
        changeSet.addChange(change);
        for (String statement : rollback) {
            changeSet.addRollbackChange(new RawSQLChange(statement));
        }
        return changeSet;
    }

    private static void write(liquibase.serializer.ChangeLogSerializer serializer, List<ChangeSet> changeSets,
                              OutputStream out) throws Exception {
        serializer.write(changeSets, out);
    }
}
