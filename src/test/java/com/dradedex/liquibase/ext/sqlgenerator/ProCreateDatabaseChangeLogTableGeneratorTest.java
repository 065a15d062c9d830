package com.dradedex.liquibase.ext.sqlgenerator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.dradedex.liquibase.ext.config.MySqlConfiguration;
import liquibase.Scope;
import liquibase.database.core.MySQLDatabase;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.core.CreateDatabaseChangeLogTableStatement;
import org.junit.jupiter.api.Test;

/**
 * The generator checks the licence in getPriority, so its SQL is taken from it directly.
 */
class ProCreateDatabaseChangeLogTableGeneratorTest {

    private static String sql(MySQLDatabase database) {
        return new ProCreateDatabaseChangeLogTableGenerator()
                .generateSql(new CreateDatabaseChangeLogTableStatement(), database, null)[0].toSql();
    }

    @Test
    void mysqlChangelogTableGetsCompositePrimaryKeyWhenSwitchedOn() throws Exception {
        MySQLDatabase mysql = new MySQLDatabase();
        assertFalse(sql(mysql).contains("PRIMARY KEY"), sql(mysql));
        String withKey = Scope.child(Map.of(MySqlConfiguration.ENABLE_PRIMARY_KEY.getKey(), true), () -> sql(mysql));
        assertTrue(withKey.contains("CONSTRAINT DATABASECHANGELOG_PK PRIMARY KEY (ID, AUTHOR, FILENAME)"), withKey);
        assertTrue(withKey.indexOf("ID VARCHAR(255) NOT NULL") < withKey.indexOf("DATEEXECUTED"), withKey);
        assertFalse(new ProCreateDatabaseChangeLogTableGenerator().supports(new CreateDatabaseChangeLogTableStatement(),
                new liquibase.database.core.MariaDBDatabase()));
        // Without a licence the host's own generator stays in use.
        String unlicensed = Scope.child(Map.of(MySqlConfiguration.ENABLE_PRIMARY_KEY.getKey(), true), () ->
                SqlGeneratorFactory.getInstance().generateSql(new CreateDatabaseChangeLogTableStatement(), mysql)[0].toSql());
        assertFalse(unlicensed.contains("DATABASECHANGELOG_PK"), unlicensed);
    }
}
