package liquibase.logging.core;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import liquibase.logging.ExceptionMessageSanitizerChain;

/**
 * JUL {@link Formatter} decorator that delegates the standard formatting to a
 * {@link SimpleFormatter} and then masks the stack trace in the output with an
 * {@link ExceptionMessageSanitizerChain}.
 *
 * <p>Head / Tail are pass-through so the delegate's envelope renders
 * unchanged.
 */
public class SanitizingFormatter extends Formatter {

    private final SimpleFormatter delegate;
    private final ExceptionMessageSanitizerChain chain;

    public SanitizingFormatter(SimpleFormatter delegate, ExceptionMessageSanitizerChain chain) {
        this.delegate = delegate;
        this.chain = chain;
    }

    @Override
    public String format(LogRecord logRecord) {
        // Records without a throwable pass through unmasked.
        String formatted = delegate.format(logRecord);
        if (logRecord.getThrown() == null) {
            return formatted;
        }
        // The trace is rebuilt the way SimpleFormatter renders it (a leading newline, then
        // printStackTrace) so it can be found in the output as an exact substring.
        String trace = simpleFormatterTrace(logRecord.getThrown());
        if (formatted.contains(trace)) {
            // Only the trace part is masked, so the message and header are left as they were.
            return formatted.replace(trace, chain.mask(trace));
        }
        // Delegate output did not contain the expected stack trace verbatim;
        // mask the whole formatted output instead.
        return chain.mask(formatted);
    }

    @Override
    public String getHead(Handler handler) {
        return delegate.getHead(handler);
    }

    @Override
    public String getTail(Handler handler) {
        return delegate.getTail(handler);
    }

    private static String simpleFormatterTrace(Throwable thrown) {
        StringWriter writer = new StringWriter();
        PrintWriter printer = new PrintWriter(writer);
        printer.println();
        thrown.printStackTrace(printer);
        printer.close();
        return writer.toString();
    }
}
