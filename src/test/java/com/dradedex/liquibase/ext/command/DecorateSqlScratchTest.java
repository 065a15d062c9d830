package com.dradedex.liquibase.ext.command;

import java.nio.file.*;
import liquibase.command.BehindLicenceGate;
import liquibase.command.CommandScope;
import org.junit.jupiter.api.Test;

class DecorateSqlScratchTest {
    void go(String out, String... kv) throws Exception {
        try {
            CommandScope s = new CommandScope("decorateSql").addArgumentValue("changelogFile", out);
            for (int i = 0; i < kv.length; i += 2) s.addArgumentValue(kv[i], kv[i+1].equals("true") ? (Object) Boolean.TRUE : kv[i+1]);
            BehindLicenceGate.run(s, System.out);
            System.out.println("=====" + out + "\n" + Files.readString(Paths.get(out)));
        } catch (Exception e) { System.out.println("EXC " + e.getClass().getSimpleName() + ": " + e.getMessage() + " code=" + codeOf(e)); }
    }
    static String codeOf(Exception e) { try { return String.valueOf(e.getClass().getMethod("getErrorCode").invoke(e)); } catch (Exception x) { return "?"; } }
    @Test
    void run() throws Exception {
        go("/tmp/s11run/ms-out.xml", "sqlFile", "/tmp/s11run/ms.sql", "dbType", "mssql", "overwriteOutputFile", "true");
        go("/tmp/s11run/g3.xml", "sqlFile", "/tmp/s11run/go3.sql", "dbType", "mssql", "overwriteOutputFile", "true");
        go("/tmp/s11run/e.xml", "sqlFile", "/tmp/s11run/empty.sql", "dbType", "oracle", "overwriteOutputFile", "true");
        go("/tmp/s11run/batch-out/root.xml", "sqlFolder", "/tmp/s11run/batch", "recursive", "true", "dbType", "oracle", "overwriteOutputFile", "true");
        go("/tmp/s11run/at.sql", "sqlFile", "/tmp/s11run/atomic.sql", "rollbackFile", "/tmp/s11run/atomic-rb.sql", "url", "jdbc:oracle:thin:@localhost:1521/x", "overwriteOutputFile", "true");
        go("/tmp/s11run/at.xml", "sqlFile", "/tmp/s11run/atomic.sql", "rollbackFile", "/tmp/s11run/atomic-rb.sql", "url", "jdbc:oracle:thin:@localhost:1521/x", "overwriteOutputFile", "true");
    }
}
