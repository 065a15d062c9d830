package com.dradedex.liquibase.ext.integration.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.nio.file.Files;
import java.nio.file.Path;

import com.dradedex.liquibase.ext.TestDatabases;
import liquibase.Liquibase;
import liquibase.command.BehindLicenceGate;
import liquibase.database.Database;
import liquibase.integration.spring.SpringLiquibase;
import liquibase.resource.ClassLoaderResourceAccessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.DefaultResourceLoader;

/**
 * A Spring Boot application with spring.liquibase.defaults-file and spring.liquibase.url and no DataSource: the
 * auto-configuration's SpringLiquibasePro applies the defaults file's changelog to PostgreSQL at start. The update runs
 * behind the licence gate: while the context starts, the commands are built from the steps without the gate.
 */
class SpringBootAutoConfigurationTest {

    private static final String SCHEMA = "test_spring";

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    @Test
    void changelogFromTheDefaultsFileIsAppliedAtStart() throws Exception {
        sql("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE", "CREATE SCHEMA " + SCHEMA);
        // The commands are built from the steps without the licence gate while the context starts, and with it again
        // afterwards.
        BehindLicenceGate.withoutGate(() -> {
            try (ConfigurableApplicationContext context = new SpringApplicationBuilder(App.class)
                    .web(WebApplicationType.NONE)
                    .properties("spring.main.banner-mode=off",
                            "spring.liquibase.defaults-file=classpath:spring/liquibase.properties",
                            "spring.liquibase.url=" + TestDatabases.PG_URL + "?currentSchema=" + SCHEMA,
                            "spring.liquibase.user=" + TestDatabases.USER,
                            "spring.liquibase.password=" + TestDatabases.PASSWORD)
                    .run()) {
                assertInstanceOf(SpringLiquibasePro.class, context.getBean(SpringLiquibase.class));
            }
        });
        try (Connection c = DriverManager.getConnection(TestDatabases.PG_URL, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT string_agg(id, ',' ORDER BY orderexecuted), "
                     + "(SELECT count(*) FROM information_schema.tables WHERE table_schema = '" + SCHEMA + "' AND table_name LIKE 't\\_%')"
                     + " FROM " + SCHEMA + ".databasechangelog")) {
            rs.next();
            assertEquals("a1,b1,a2", rs.getString(1));
            assertEquals(3, rs.getInt(2));
        } finally {
            sql("DROP SCHEMA " + SCHEMA + " CASCADE");
        }
    }

    /**
     * With a non-JDBC spring.liquibase.url the flow's commands run on the database opened for it. The flow is called
     * behind the licence check that performUpdate makes first.
     */
    @Test
    void flowRunsOnTheDatabaseOpenedForANonJdbcUrl(@TempDir Path dir) throws Exception {
        SpringLiquibasePro springLiquibase = new SpringLiquibasePro();
        springLiquibase.setUrl("offline:postgresql?changeLogFile=" + dir.resolve("databasechangelog.csv"));
        springLiquibase.setResourceLoader(new DefaultResourceLoader());
        LiquibaseProperties.CommandProperties command = new LiquibaseProperties.CommandProperties();
        command.setFlowFile("classpath:spring/flow.yaml");
        springLiquibase.setCommandProperties(command);
        Database database = springLiquibase.createDatabase(springLiquibase.obtainConnection(), new ClassLoaderResourceAccessor());
        BehindLicenceGate.withoutGate(() -> springLiquibase.executeFlow(
                new Liquibase("changelogs/two-changesets.xml", new ClassLoaderResourceAccessor(), database)));
        assertEquals(3, Files.readAllLines(dir.resolve("databasechangelog.csv")).size());
    }

    private static void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(TestDatabases.PG_URL, TestDatabases.USER, TestDatabases.PASSWORD);
             Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }
}
