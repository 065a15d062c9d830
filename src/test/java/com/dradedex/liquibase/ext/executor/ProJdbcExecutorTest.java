package com.dradedex.liquibase.ext.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ProJdbcExecutorTest {

    @Test
    void storedLogicHeaderIsReadAfterCommentsAreStripped() {
        // The leading comment names a view, so the header is only read right once comments are
        // stripped; the extra spaces inside PACKAGE BODY still yield the single-spaced type, while
        // owner and name keep their case.
        ProJdbcExecutor.ObjectInfo info = ProJdbcExecutor.extractObjectInfo(
                "-- replaces the old one; create view old_v\ncreate or replace package   body hr.pkg as\nend;");
        assertEquals("PACKAGE BODY", info.type);
        assertEquals("hr", info.owner);
        assertEquals("pkg", info.name);
    }
}
