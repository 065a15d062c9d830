package com.dradedex.liquibase.ext.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes everything to the console and to a file. Flushing flushes both; closing closes the file only, so the
 * console stays open.
 */
public class DuplicatingOutputStream extends OutputStream {

    private final OutputStream console;
    private final OutputStream file;

    public DuplicatingOutputStream(OutputStream console, OutputStream file) {
        this.console = console;
        this.file = file;
    }

    @Override
    public void write(int b) throws IOException {
        // The console is written first. If it throws, the file never gets those bytes.
        console.write(b);
        file.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        console.write(b, off, len);
        file.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        console.flush();
        file.flush();
    }

    @Override
    public void close() throws IOException {
        // Flushes the console as well before closing the file, so both hold everything written so
        // far.
        flush();
        file.close();
    }
}
