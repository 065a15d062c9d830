/*
 * Turns each Logback event into bytes. With a valid license, it builds a map of timestamp,
 * JUL-style level, logger, thread, message, masked stack trace and every MDC entry, then
 * serializes that map through one shared SnakeYAML instance into JSON text, minified to one line
 * unless pretty output is set. Without a valid license, it writes a plain text line instead. Keys
 * named in the custom log data file, for all commands or for the running one, are removed before
 * serialization, and any that matched nothing are retried on the re-parsed output. start must run
 * before encode so the sanitizer chain exists.
 */
package liquibase.logging.core;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;
import ch.qos.logback.core.encoder.EncoderBase;

import com.dradedex.liquibase.ext.config.ExtendedLiquibaseCommandLineConfiguration;
import com.dradedex.liquibase.ext.flow.action.LiquibaseCommandAction;
import com.dradedex.liquibase.ext.logging.custommdc.CustomLogDataFile;
import com.dradedex.liquibase.ext.logging.structured.ExceptionDetailsMdcEnricher;
import com.dradedex.liquibase.ext.util.JsonMinifyUtil;
import com.dradedex.liquibase.ext.util.ProSnakeYamlUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import liquibase.Scope;
import liquibase.analytics.AnalyticsFactory;
import liquibase.analytics.Event;
import liquibase.configuration.ConfiguredValue;
import liquibase.integration.commandline.LiquibaseCommandLineConfiguration;
import liquibase.license.LicenseServiceFactory;
import liquibase.license.LicenseServiceUtils;
import liquibase.logging.ExceptionMessageSanitizerChain;
import liquibase.logging.LogFormat;
import liquibase.logging.mdc.CustomMdcObject;
import liquibase.logging.mdc.MdcManager;
import liquibase.logging.mdc.customobjects.ExceptionDetails;
import liquibase.parser.core.yaml.YamlParser;
import liquibase.resource.Resource;
import liquibase.serializer.core.yaml.YamlSerializer;
import liquibase.util.CollectionUtil;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Tag;

/**
 * Logback encoder that writes log events as structured JSON, including MDC entries
 * and a sanitized exception trace. Without a valid Pro license it falls back to
 * plain text lines.
 */
public class LogbackStructuredJsonEncoder extends EncoderBase<ILoggingEvent> {

    /**
     * Text fallback layout: bracketed timestamp, level left-aligned in five columns, bracketed
     * logger, message, then the platform line separator; a WARN event prints "WARNING", whose
     * seven characters overflow the pad without truncation.
     */
    private static final String TEXT_PATTERN = "[%s] %-5s [%s] %s%n";
    /**
     * Second-resolution local time, used by both the text fallback and the reentrant stub; the
     * JSON path instead uses Instant.toString, which is UTC.
     */
    private static final DateTimeFormatter TEXT_TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // Built lazily on first use.
    private static volatile Yaml yaml;
    /**
     * Static, so shared by every encoder instance; toJson uses it only when the log format is not
     * JSON_PRETTY.
     */
    private static final JsonMinifyUtil minify = new JsonMinifyUtil();

    /**
     * Double-checked locking on the class monitor; the volatile field lets other threads see the
     * fully built instance. The one Yaml serves every encoder and thread, so each load and dumpAs
     * call synchronizes on it.
     */
    private static Yaml getYaml() {
        if (yaml == null) {
            synchronized (LogbackStructuredJsonEncoder.class) {
                if (yaml == null) {
                    // Flow style with double-quoted scalars, no line splitting and unlimited width
                    // gives JSON-compatible text; pretty flow adds line breaks that the minifier
                    // removes later.
                    DumperOptions opts = new DumperOptions();
                    opts.setPrettyFlow(true);
                    opts.setSplitLines(false);
                    opts.setDefaultFlowStyle(DumperOptions.FlowStyle.FLOW);
                    opts.setDefaultScalarStyle(DumperOptions.ScalarStyle.DOUBLE_QUOTED);
                    opts.setWidth(Integer.MAX_VALUE);

                    YamlSerializer.LiquibaseRepresenter representer =
                            new YamlSerializer.LiquibaseRepresenter(opts);
                    // Each CustomMdcObject implementation found by the service locator is tagged
                    // as a plain map, so its fields serialize as a mapping. The list is read only
                    // once, when the Yaml is built.
                    List<CustomMdcObject> customMdcObjects =
                            Scope.getCurrentScope().getServiceLocator().findInstances(CustomMdcObject.class);
                    for (CustomMdcObject customMdcObject : customMdcObjects) {
                        representer.addClassTag(customMdcObject.getClass(), Tag.MAP);
                    }

                    // SafeConstructor limits load in retryExclusionsOnJson to standard types, so
                    // the re-parsed output comes back as plain maps, lists and scalars.
                    yaml = new Yaml(
                            new SafeConstructor(YamlParser.createLoaderOptions()),
                            representer,
                            opts,
                            new YamlSerializer.LiquibaseResolver()
                    );
                }
            }
        }
        return yaml;
    }

    /**
     * These flags are static, so they hold per JVM across all encoders: the filter error and the
     * license notice each print once, and licenseValidCached is never set back to false once true.
     */
    private static final AtomicBoolean filterErrorOccurred = new AtomicBoolean(false);
    private static final AtomicBoolean printedNoLicenseMessage = new AtomicBoolean(false);
    private static final AtomicBoolean licenseValidCached = new AtomicBoolean(false);
    /**
     * Set for the duration of encode on this thread, so logging that reaches this encoder again
     * from inside encode gets a stub instead of recursing.
     */
    private static final ThreadLocal<Boolean> inEncode = ThreadLocal.withInitial(() -> false);

    /**
     * Assigned in start; until then buildElements falls back to the static sanitize.
     */
    private ExceptionMessageSanitizerChain chain;

    @Override
    public void start() {
        // Only a positive result is cached; a failed check leaves the flag false so encode checks
        // again on each event, and a key loaded later can still switch output to JSON.
        if (LicenseServiceUtils.isProLicenseValid()) {
            licenseValidCached.set(true);
        }
        super.start();
        // Warm up lazily initialized services before the first event is encoded.
        getYaml();
        ExtendedLiquibaseCommandLineConfiguration.CUSTOM_LOG_DATA_FILE.getCurrentConfiguredValue();
        Scope.getCurrentScope().getSingleton(LicenseServiceFactory.class).getLicenseService();
        Scope.getCurrentScope().getMdcManager();
        LiquibaseCommandLineConfiguration.LOG_FORMAT.getCurrentValue();
        Scope.getCurrentScope().getSingleton(AnalyticsFactory.class).getListener();
        // Build the sanitizer chain once for this encoder.
        this.chain = ExceptionMessageSanitizerChain.forCurrentScope();
        this.chain.mask("");
    }

    @Override
    public byte[] headerBytes() {
        return null;
    }

    @Override
    public byte[] footerBytes() {
        return null;
    }

    @Override
    public byte[] encode(ILoggingEvent event) {
        if (Boolean.TRUE.equals(inEncode.get())) {
            // Nested call on the same thread: return a minimal JSON stub, never null.
            return reentrantEncodeStub(event);
        }
        // Cleared in finally so an exception from serialization or filtering does not leave this
        // thread stuck returning stubs.
        inEncode.set(true);
        try {
            // Once the license has been seen as valid, the check is skipped. While it keeps
            // failing, every event goes to textFallback.
            if (!licenseValidCached.get()) {
                if (!LicenseServiceUtils.isProLicenseValid()) {
                    printNoLicenseMessageOnce();
                    return textFallback(event);
                }
                licenseValidCached.set(true);
            }

            // Marks the current analytics event as having used structured logs, writing only when
            // the flag is not already set.
            Event analyticsEvent = Scope.getCurrentScope().getAnalyticsEvent();
            if (analyticsEvent != null && !analyticsEvent.isStructuredLogsEnabled()) {
                analyticsEvent.setStructuredLogsEnabled(true);
            }

            Map<String, Object> elements = buildElements(event);

            // Empty by default, so when applyExclusions throws, the error is reported once and the
            // event is still serialized with no retry.
            List<Object> failedExcludes = java.util.Collections.emptyList();
            try {
                failedExcludes = applyExclusions(elements);
            } catch (Exception e) {
                warnFilterError(e);
            }

            String json = toJson(elements);

            // Retries only keys that matched nothing in the map, for example a nested path inside
            // a custom MDC object. Such an object is only a map after serialization and re-parse.
            if (!failedExcludes.isEmpty()) {
                try {
                    json = retryExclusionsOnJson(json, failedExcludes);
                } catch (Exception e) {
                    warnFilterError(e);
                }
            }
            // Always UTF-8, independent of the platform charset.
            return json.getBytes(StandardCharsets.UTF_8);
        } finally {
            inEncode.set(false);
        }
    }

    private void printNoLicenseMessageOnce() {
        // The license message is held back until value providers are registered, because before
        // that point the key may simply not be loaded yet. The message is printed at most once per
        // JVM. 4.33 sets REGISTERED_VALUE_PROVIDERS only in a short scope of its own that logs
        // nothing; the command line's scope holds its settings (logLevel among them) once they are.
        boolean registeredValueProviders = Scope.getCurrentScope().get("REGISTERED_VALUE_PROVIDERS", false)
                || Scope.getCurrentScope().has("logLevel");
        // Returns before touching the flag, so a later call made after settings are loaded can
        // still print the notice.
        if (!registeredValueProviders) {
            return;
        }
        // getAndSet lets exactly one caller print, even when several threads fail the check at
        // once.
        if (!printedNoLicenseMessage.getAndSet(true)) {
            Scope.getCurrentScope().getUI().sendMessage(
                "Liquibase structured logging requires a valid Liquibase Pro license. " +
                "Get a free license key at https://liquibase.com/trial. " +
                "Add liquibase.licenseKey=<yourKey> into your defaults file or " +
                "use --license-key=<yourKey> before your command in the CLI.");
        }
    }

    /**
     * Uses the system default zone, unlike the UTC timestamp in the JSON output; a null formatted
     * message becomes an empty string.
     */
    private byte[] textFallback(ILoggingEvent event) {
        LocalDateTime ts = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(event.getTimeStamp()), ZoneId.systemDefault());
        String line = String.format(TEXT_PATTERN,
                ts.format(TEXT_TIMESTAMP_FORMAT),
                toJulLevelName(event.getLevel()),
                event.getLoggerName(),
                event.getFormattedMessage() != null ? event.getFormattedMessage() : "");
        return line.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Compact JSON stub returned when {@link #encode} is invoked from inside another
     * {@code encode} call on the same thread. Timestamp, level and logger are kept;
     * the rest of the event is dropped and a marker field is set.
     */
    private byte[] reentrantEncodeStub(ILoggingEvent event) {
        // Only the logger name needs escaping. The timestamp comes from a digit pattern and the
        // level from toJulLevelName. %n ends the stub with the platform line separator, like the
        // minified JSON path.
        LocalDateTime ts = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(event.getTimeStamp()), ZoneId.systemDefault());
        String stub = String.format(Locale.ROOT,
                "{\"timestamp\":\"%s\",\"level\":\"%s\",\"logger\":\"%s\",\"reentrant_encode_dropped\":true}%n",
                ts.format(TEXT_TIMESTAMP_FORMAT),
                toJulLevelName(event.getLevel()),
                escapeJsonString(event.getLoggerName()));
        return stub.getBytes(StandardCharsets.UTF_8);
    }

    private static String escapeJsonString(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':  sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n");  break;
                case '\r': sb.append("\\r");  break;
                case '\t': sb.append("\\t");  break;
                default:
                    if (c < 0x20) sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.toString();
    }

    private Map<String, Object> buildElements(ILoggingEvent event) {
        // Insertion order puts the fixed fields first and MDC entries after them. An MDC key equal
        // to a fixed one, such as "message", replaces that value in place and keeps its position.
        Map<String, Object> elements = new LinkedHashMap<>();
        elements.put("timestamp", Instant.ofEpochMilli(event.getTimeStamp()).toString());
        elements.put("level", toJulLevelName(event.getLevel()));
        elements.put("class", event.getLoggerName());
        elements.put("thread", event.getThreadName());
        elements.put("message", event.getFormattedMessage() != null ? event.getFormattedMessage() : "");

        IThrowableProxy throwable = event.getThrowableProxy();
        // The trace is masked with the chain built in start when present, otherwise with the
        // static sanitize.
        if (throwable != null) {
            String trace = formatThrowable(throwable);
            elements.put("exception", chain != null ? chain.mask(trace)
                    : ExceptionMessageSanitizerChain.sanitize(trace));
        }

        addMdcEntries(elements);
        return elements;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void addMdcEntries(Map<String, Object> elements) {
        MdcManager mdcManager = Scope.getCurrentScope().getMdcManager();
        if (mdcManager == null) {
            return;
        }
        Map<String, Object> mdc = mdcManager.getAll();
        if (mdc == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : mdc.entrySet()) {
            Object value = entry.getValue();
            // ExceptionDetails values are replaced by the enricher's version, and null values
            // become empty strings, so every MDC key shows up in the output.
            if (value instanceof ExceptionDetails) {
                value = ExceptionDetailsMdcEnricher.withLeadingNewline((ExceptionDetails) value);
            }
            elements.put(entry.getKey(), value != null ? value : "");
        }
    }

    /**
     * Maps Logback levels to JUL names so lines match JUL output. A null level maps to INFO, and
     * any other level, such as OFF or ALL, keeps its Logback name.
     */
    private String toJulLevelName(Level level) {
        if (level == null) {
            return "INFO";
        }
        switch (level.toInt()) {
            case Level.TRACE_INT: return "FINEST";
            case Level.DEBUG_INT: return "FINE";
            case Level.INFO_INT: return "INFO";
            case Level.WARN_INT: return "WARNING";
            case Level.ERROR_INT: return "SEVERE";
            default:    return level.toString();
        }
    }

    /**
     * The leading newline puts the trace below the field label. Each level prints "class: message"
     * with tab-indented frames, then recurses through causes prefixed "Caused by: ". Suppressed
     * exceptions are not written, and every frame is printed in full.
     */
    private String formatThrowable(IThrowableProxy proxy) {
        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            pw.println();
            writeThrowable(pw, proxy);
        }
        return sw.toString();
    }

    private void writeThrowable(PrintWriter pw, IThrowableProxy proxy) {
        if (proxy == null) {
            return;
        }
        // A null message prints as the word null through string concatenation.
        pw.println(proxy.getClassName() + ": " + proxy.getMessage());
        for (StackTraceElementProxy step : proxy.getStackTraceElementProxyArray()) {
            pw.println("\t" + step.getSTEAsString());
        }
        if (proxy.getCause() != null) {
            pw.print("Caused by: ");
            writeThrowable(pw, proxy.getCause());
        }
    }

    /**
     * Returns the keys that could not be removed. The result is empty when the
     * CUSTOM_LOG_DATA_FILE setting is not found or its resource does not exist. The global list is
     * applied before the command-specific one.
     */
    private List<Object> applyExclusions(Map<String, Object> elements) throws Exception {
        ConfiguredValue<String> customLogDataFileConfig = ExtendedLiquibaseCommandLineConfiguration
                .CUSTOM_LOG_DATA_FILE.getCurrentConfiguredValue();
        if (!customLogDataFileConfig.found()) {
            return java.util.Collections.emptyList();
        }
        Resource resource = CustomLogDataFile.getResource();
        if (!resource.exists()) {
            return java.util.Collections.emptyList();
        }

        List<Object> failed = new ArrayList<>();
        Map<String, Object> fileContents = CustomLogDataFile.getFileContents();
        applyCommandAgnosticExclusions(elements, failed, fileContents);
        applyCommandSpecificExclusions(elements, failed, fileContents);
        return failed;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void applyCommandAgnosticExclusions(
            Map<String, Object> elements, List<Object> failed, Map<String, Object> fileContents) {
        // The lookup ignores case, so "LIQUIBASE.EXCLUDEDATA" also matches; a value that is not a
        // list is ignored.
        String key = CollectionUtil.findKeyInMapIgnoreCase("liquibase.excludeData", fileContents);
        Object value = fileContents.get(key);
        if (value instanceof List) {
            failed.addAll(removeKeys(elements, (List) value));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void applyCommandSpecificExclusions(
            Map<String, Object> elements, List<Object> failed, Map<String, Object> fileContents) {
        MdcManager mdcManager = Scope.getCurrentScope().getMdcManager();
        if (mdcManager == null) {
            return;
        }
        Map<String, Object> mdc = mdcManager.getAll();
        if (mdc == null) {
            return;
        }
        // The running command comes from this MDC entry; without it, only the global exclusions
        // apply.
        String commandName = (String) mdc.get("liquibaseCommandName");
        if (commandName == null || commandName.isEmpty()) {
            return;
        }

        // The first exception stops the loop and is reported once; removals and failed keys
        // gathered before it are kept.
        try {
            for (Map.Entry<String, Object> entry : fileContents.entrySet()) {
                applyCommandEntry(elements, failed, entry, commandName);
            }
        } catch (Exception e) {
            warnFilterError(e);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void applyCommandEntry(
            Map<String, Object> elements, List<Object> failed, Map.Entry<String, Object> entry, String commandName)
            throws Exception {
        // Lowercased before matching. For example, "liquibase.command.update" gives desiredCommand
        // "update", which is resolved to an actual command name before comparison.
        String entryKey = entry.getKey().toLowerCase();
        if (!entryKey.contains("liquibase.command.")) {
            return;
        }
        String desiredCommand = entryKey.replace("liquibase.command.", "");
        // Resolves the name inside a child scope whose log service is a NoOpLogService, so logging
        // from the lookup is discarded. Element 0 is then compared with the MDC command name,
        // ignoring case.
        String[] actualCommandName = Scope.child(
                java.util.Collections.singletonMap(Scope.Attr.logService.toString(), new NoOpLogService()),
                () -> LiquibaseCommandAction.getActualCommandName(desiredCommand));
        if (!actualCommandName[0].equalsIgnoreCase(commandName)) {
            return;
        }
        Object cmdExclude = entry.getValue();
        if (!(cmdExclude instanceof List)) {
            return;
        }
        // Only the first list element is read; it is treated as a map holding the excludeData
        // list.
        Map cmdMap = (Map) ((List) cmdExclude).get(0);
        Object excludeData = cmdMap.get("excludeData");
        if (excludeData instanceof List) {
            failed.addAll(removeKeys(elements, (List) excludeData));
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<Object> removeKeys(Map<String, Object> elements, List<Object> keys) {
        List<Object> failed = new ArrayList<>();
        for (Object keyObj : keys != null ? keys : java.util.Collections.emptyList()) {
            String keyStr = String.valueOf(keyObj);
            String found = CollectionUtil.findKeyInMapIgnoreCase(keyStr, elements);
            boolean removed = elements.remove(found) != null;
            if (!removed) {
                removed = removeNested(elements, keyStr.split("\\."));
            }
            if (!removed) {
                // Some top-level keys may have been moved under exceptionDetails.
                if (!keyStr.contains(".") && isPromotedIntoExceptionDetails(keyStr)) {
                    removed = removeNested(elements, "exceptionDetails", keyStr);
                }
                if (!removed) {
                    failed.add(keyStr);
                }
            }
        }
        return failed;
    }

    private static boolean isPromotedIntoExceptionDetails(String key) {
        return "exception".equalsIgnoreCase(key)
                || "primaryException".equalsIgnoreCase(key)
                || "primaryExceptionReason".equalsIgnoreCase(key)
                || "primaryExceptionSource".equalsIgnoreCase(key);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static boolean removeNested(Map map, String... keys) {
        Object current = map;
        for (java.util.Iterator<String> it = java.util.Arrays.stream(keys).iterator(); it.hasNext(); ) {
            String key = it.next();
            if (!(current instanceof Map)) {
                return false;
            }
            Map m = (Map) current;
            String actual = CollectionUtil.findKeyInMapIgnoreCase(key, m);
            if (!it.hasNext()) {
                return m.remove(actual) != null;
            }
            current = m.get(actual);
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private String retryExclusionsOnJson(String json, List<Object> failedKeys) {
        // Re-parse the serialized output into plain maps and retry the keys
        // that could not be removed before serialization.
        Map<String, Object> parsed;
        // Synchronized because the single Yaml instance is shared across threads and SnakeYAML
        // instances are not thread-safe. Keys that still fail after this retry are dropped without
        // any report.
        Yaml y = getYaml();
        synchronized (y) {
            parsed = y.load(json);
        }
        removeKeys(parsed, failedKeys);
        return toJson(parsed);
    }

    private String toJson(Map<String, Object> elements) {
        // Strip any class type tags left in the serialized output.
        String out;
        Yaml y = getYaml();
        synchronized (y) {
            out = y.dumpAs(elements, Tag.MAP, DumperOptions.FlowStyle.FLOW);
        }
        out = ProSnakeYamlUtil.removeClassTypeMarksFromSerializedJson(out);
        // JSON_PRETTY keeps the pretty flow output unchanged. Any other format is minified and
        // ended with the platform line separator, so each event takes one line.
        if (LiquibaseCommandLineConfiguration.LOG_FORMAT.getCurrentValue() == LogFormat.JSON_PRETTY) {
            return out;
        }
        return minify.minify(out) + System.lineSeparator();
    }

    private void warnFilterError(Exception e) {
        // Only the first filter failure per JVM reaches the UI error output; later ones are
        // silently swallowed.
        if (!filterErrorOccurred.getAndSet(true)) {
            Scope.getCurrentScope().getUI().sendErrorMessage(
                    "Failed to filter log message elements; suppressing additional exceptions of this type.", e);
        }
    }
}
