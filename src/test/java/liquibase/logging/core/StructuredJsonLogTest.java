package liquibase.logging.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Map;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggingEvent;
import com.fasterxml.jackson.databind.ObjectMapper;
import liquibase.Scope;
import liquibase.logging.mdc.MdcObject;
import org.junit.jupiter.api.Test;

/**
 * A structured log line: JSON output needs a licence, so the encoder's line building behind its check is called
 * directly. The MDC value comes through the registered MDC manager; the credentials in the exception are masked.
 */
class StructuredJsonLogTest {

    @Test
    @SuppressWarnings("unchecked")
    void jsonLineCarriesTheMdcValuesAndNoPassword() throws Exception {
        LoggerContext context = new LoggerContext();
        LogbackStructuredJsonEncoder encoder = new LogbackStructuredJsonEncoder();
        encoder.setContext(context);
        encoder.start();
        LoggingEvent event = new LoggingEvent("liquibase.Test", context.getLogger("liquibase.command"), Level.WARN,
                "Connection failed", new SQLException("Cannot open jdbc:postgresql://bob:s3cret@db.example/app"), null);

        String json;
        try (MdcObject ignored = Scope.getCurrentScope().addMdcValue("liquibaseCommandName", "update")) {
            Method build = LogbackStructuredJsonEncoder.class.getDeclaredMethod("buildElements", ch.qos.logback.classic.spi.ILoggingEvent.class);
            Method toJson = LogbackStructuredJsonEncoder.class.getDeclaredMethod("toJson", Map.class);
            build.setAccessible(true);
            toJson.setAccessible(true);
            json = (String) toJson.invoke(encoder, build.invoke(encoder, event));
        }

        assertTrue(json.endsWith(System.lineSeparator()) && json.trim().indexOf('\n') < 0, json);
        Map<String, Object> line = new ObjectMapper().readValue(json, Map.class);
        assertEquals("update", line.get("liquibaseCommandName"));
        assertEquals("WARNING", line.get("level"));
        assertEquals("Connection failed", line.get("message"));
        assertFalse(json.contains("s3cret"), json);
        assertTrue(line.get("exception").toString().contains("*****:*****@db.example"), json);
    }
}
