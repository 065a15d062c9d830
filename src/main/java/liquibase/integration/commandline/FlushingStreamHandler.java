package liquibase.integration.commandline;

import java.io.OutputStream;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * A stream handler that flushes after every record, so a log file is complete at any moment.
 */
public class FlushingStreamHandler extends StreamHandler {

    public FlushingStreamHandler(OutputStream out, Formatter formatter) {
        super(out, formatter);
    }

    @Override
    public synchronized void publish(LogRecord record) {
        super.publish(record);
        flush();
    }
}
