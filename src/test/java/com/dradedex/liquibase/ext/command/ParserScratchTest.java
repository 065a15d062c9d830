package com.dradedex.liquibase.ext.command;

import liquibase.Scope;
import liquibase.changelog.*;
import liquibase.parser.*;
import liquibase.resource.*;
import java.util.*;
import org.junit.jupiter.api.Test;

class ParserScratchTest {
    @Test
    void run() throws Exception {
        ResourceAccessor ra = new DirectoryResourceAccessor(new java.io.File("/tmp/s11run/fs"));
        Map<String,Object> m = new HashMap<>(); m.put(Scope.Attr.resourceAccessor.name(), ra);
        Scope.child(m, () -> {
            ChangeLogParser p = ChangeLogParserFactory.getInstance().getParser("root.sql", ra);
            System.out.println("PARSER " + p.getClass());
            DatabaseChangeLog log = p.parse("root.sql", new ChangeLogParameters(), ra);
            for (ChangeSet cs : log.getChangeSets()) {
                System.out.println(cs + " changes=" + cs.getChanges() + " rollback=" + cs.getRollback().getChanges());
            }
        });
    }
}
