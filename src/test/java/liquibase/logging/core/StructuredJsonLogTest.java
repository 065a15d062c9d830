package liquibase.logging.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Map;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggingEvent;
import com.fasterxml.jackson.databind.ObjectMapper;
import liquibase.Scope;
import liquibase.logging.mdc.MdcObject;
import liquibase.ui.ConsoleUIService;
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

    @Test
    void withoutALicenceLinesAreTextAndTheNoticeIsShownOnce() throws Exception {
        LoggerContext context = new LoggerContext();
        LogbackStructuredJsonEncoder encoder = new LogbackStructuredJsonEncoder();
        encoder.setContext(context);
        encoder.start();
        LoggingEvent event = new LoggingEvent("liquibase.Test", context.getLogger("liquibase.command"), Level.INFO,
                "Update done", null, null);
        ByteArrayOutputStream messages = new ByteArrayOutputStream();
        ConsoleUIService ui = new ConsoleUIService();
        ui.setOutputStream(new PrintStream(messages, true, StandardCharsets.UTF_8));

        // Logged from the command line's scope, which holds its settings once its value providers are registered.
        String lines = Scope.child(Map.of(Scope.Attr.ui.name(), ui, "logLevel", java.util.logging.Level.INFO), () ->
                new String(encoder.encode(event), StandardCharsets.UTF_8) + new String(encoder.encode(event), StandardCharsets.UTF_8));

        assertTrue(lines.startsWith("[") && lines.contains("[liquibase.command] Update done"), lines);
        assertEquals(1, messages.toString(StandardCharsets.UTF_8).split("structured logging requires a valid", -1).length - 1,
                messages.toString(StandardCharsets.UTF_8));
    }
}
