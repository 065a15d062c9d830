package com.dradedex.liquibase.ext.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import liquibase.Scope;
import liquibase.database.core.PostgresDatabase;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.executor.jvm.JdbcExecutor;
import org.junit.jupiter.api.Test;

class ProJdbcExecutorTest {

    @Test
    void registeredButYieldsToTheHostsExecutorWithoutALicence() {
        assertTrue(Scope.getCurrentScope().getServiceLocator().findInstances(Executor.class).stream()
                .anyMatch(e -> e instanceof ProJdbcExecutor));
        Executor jdbc = Scope.getCurrentScope().getSingleton(ExecutorService.class)
                .getExecutor("jdbc", new PostgresDatabase());
        assertSame(JdbcExecutor.class, jdbc.getClass());
    }

    @Test
    void storedLogicHeaderIsReadAfterCommentsAreStripped() {
        ProJdbcExecutor.ObjectInfo info = ProJdbcExecutor.extractObjectInfo(
                "-- replaces the old one; create view old_v\ncreate or replace package   body hr.pkg as\nend;");
        assertEquals("PACKAGE BODY", info.type);
        assertEquals("hr", info.owner);
        assertEquals("pkg", info.name);
    }
}
