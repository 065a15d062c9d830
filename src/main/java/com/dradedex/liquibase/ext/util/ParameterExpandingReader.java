package com.dradedex.liquibase.ext.util;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.DatabaseChangeLog;

/**
 * Expands changelog parameters (${name}) in a character stream while it is read, so a large file is never
 * held whole. Each ${...} is handed to {@link ChangeLogParameters#expandExpressions}, which leaves unknown
 * names as written; text that opens ${ and does not close it within a line passes through unchanged.
 */
public class ParameterExpandingReader extends FilterReader {

    /** A parameter name never spans a line; longer spans are passed through as written. */
    private static final int MAX_EXPRESSION_LENGTH = 1024;

    private final ChangeLogParameters parameters;
    private final DatabaseChangeLog changeLog;
    /**
     * pending holds output not yet copied out and is read from pendingPos on. lookahead holds one
     * character read too far: -2 means none, because -1 is end of stream.
     */
    private final StringBuilder pending = new StringBuilder();
    private int pendingPos;
    private int lookahead = -2;

    public ParameterExpandingReader(Reader in, ChangeLogParameters parameters, DatabaseChangeLog changeLog) {
        super(in);
        this.parameters = parameters;
        this.changeLog = changeLog;
    }

    @Override
    public int read() throws IOException {
        // Single-character reads go through the bulk read, so expansion is handled in one place.
        char[] one = new char[1];
        int n = read(one, 0, 1);
        return n == -1 ? -1 : one[0];
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        int count = 0;
        while (count < length) {
            if (pendingPos < pending.length()) {
                buffer[offset + count++] = pending.charAt(pendingPos++);
                continue;
            }
            // pending is cleared only once it is fully copied out. An expansion longer than the
            // caller's buffer therefore carries over to the next call.
            pending.setLength(0);
            pendingPos = 0;
            int c = next();
            if (c == -1) {
                break;
            }
            // Without parameters every character passes through unchanged.
            if (c == '$' && parameters != null) {
                fillExpression();
            } else {
                pending.append((char) c);
            }
        }
        // A count below length happens only at end of stream. -1 is returned only when nothing was
        // copied.
        return count == 0 ? -1 : count;
    }

    /**
     * Reads what follows a '$': a whole ${...} is expanded; anything else goes out as read.
     */
    private void fillExpression() throws IOException {
        int c = next();
        if (c != '{') {
            pending.append('$');
            if (c != -1) {
                // The character after '$' is kept for the next read. In "$${a}" the second '$'
                // still opens an expression.
                lookahead = c;
            }
            return;
        }
        StringBuilder expression = new StringBuilder("${");
        while (true) {
            c = next();
            // End of stream, a line break or over-long text ends the attempt. What was read goes
            // out as written, and the line break is kept for the next read.
            if (c == -1 || c == '\n' || c == '\r' || expression.length() > MAX_EXPRESSION_LENGTH) {
                pending.append(expression);
                if (c != -1) {
                    lookahead = c;
                }
                return;
            }
            expression.append((char) c);
            if (c == '}') {
                pending.append(parameters.expandExpressions(expression.toString(), changeLog));
                return;
            }
        }
    }

    private int next() throws IOException {
        if (lookahead != -2) {
            int c = lookahead;
            lookahead = -2;
            return c;
        }
        return in.read();
    }

    @Override
    public boolean markSupported() {
        // Characters already taken into lookahead and pending cannot be rewound.
        return false;
    }

    @Override
    public boolean ready() throws IOException {
        return pendingPos < pending.length() || in.ready();
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        // n counts characters after expansion, since skipping reads through it.
        while (skipped < n && read() != -1) {
            skipped++;
        }
        return skipped;
    }
}
