/*
 * Streams text through while substituting placeholder strings on the fly, holding back only the
 * tail that could still become a placeholder. Each write appends to a buffer and calls drain,
 * which passes plain text and replacements on to the wrapped writer. flush and close drain with
 * complete set, so any held-back tail is written unchanged.
 */
package com.dradedex.liquibase.ext.reports;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A {@link FilterWriter} that replaces placeholder strings in the written
 * stream with their corresponding replacement content.
 *
 * <p>Text is buffered only while it may still be the beginning of a
 * placeholder. When a match is found, buffered characters before it are
 * written to the underlying stream, followed by the replacement. On
 * {@link #flush()} and {@link #close()} any pending partial match is written
 * out unchanged.
 */
public class PlaceholderReplacingWriter extends FilterWriter {

    private final Map<String, String> replacements;
    private final StringBuilder buffer;
    /**
     * Only sizes the buffer's initial capacity; it is 0 for an empty map.
     */
    private final int maxPlaceholderLen;
    /**
     * Holds the first character of every placeholder, so drain skips any other character without
     * testing placeholders. Keys must be non-empty, since charAt(0) is read.
     */
    private final Set<Character> startChars;

    public PlaceholderReplacingWriter(final Writer out, final Map<String, String> replacements) {
        super(out);
        this.replacements = replacements;
        this.maxPlaceholderLen = replacements.keySet().stream().mapToInt(String::length).max().orElse(0);
        this.buffer = new StringBuilder(maxPlaceholderLen * 2);
        this.startChars = replacements.keySet().stream()
                .map(s -> s.charAt(0))
                .collect(Collectors.toSet());
    }

    @Override
    public void write(final int c) throws IOException {
        buffer.append((char) c);
        drain(false);
    }

    @Override
    public void write(final char[] cbuf, final int off, final int len) throws IOException {
        buffer.append(cbuf, off, len);
        drain(false);
    }

    @Override
    public void write(final String str, final int off, final int len) throws IOException {
        buffer.append(str, off, off + len);
        drain(false);
    }

    @Override
    public void flush() throws IOException {
        // Text held as a partial match can no longer be completed, so it is written as is.
        drain(true);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        drain(true);
        super.close();
    }

    /**
     * flushFrom marks the first buffered character not yet written. Example with placeholder
     * "<!--X-->": writing "ab<!--" sends "ab" and keeps "<!--". Writing "X-->cd" then makes the
     * buffer "<!--X-->cd", which sends the replacement and "cd" and empties the buffer.
     */
    private void drain(final boolean complete) throws IOException {
        int pos = 0;
        int flushFrom = 0;
        while (pos < buffer.length()) {
            final char c = buffer.charAt(pos);
            if (!startChars.contains(c)) {
                pos++;
                continue;
            }
            final String matched = findFullMatch(pos);
            if (matched != null) {
                if (pos > flushFrom) {
                    out.write(buffer.substring(flushFrom, pos));
                }
                out.write(replacements.get(matched));
                // Scanning resumes after the placeholder, and the replacement goes straight to
                // out, so replacement text is never rescanned.
                pos += matched.length();
                flushFrom = pos;
            } else if (!complete && hasPartialMatch(pos)) {
                if (pos > flushFrom) {
                    out.write(buffer.substring(flushFrom, pos));
                }
                // The kept tail moves to the start of the buffer, where the next write extends it.
                buffer.delete(0, pos);
                return;
            } else {
                pos++;
            }
        }
        if (flushFrom < buffer.length()) {
            out.write(buffer.substring(flushFrom, buffer.length()));
        }
        buffer.setLength(0);
    }

    private String findFullMatch(final int pos) {
        final int remaining = buffer.length() - pos;
        // The first matching entry in the map's iteration order wins, and the length check keeps
        // matchesAt within the buffer.
        for (final Map.Entry<String, String> entry : replacements.entrySet()) {
            final String placeholder = entry.getKey();
            if (remaining >= placeholder.length() && matchesAt(pos, placeholder)) {
                return placeholder;
            }
        }
        return null;
    }

    private boolean hasPartialMatch(final int pos) {
        final int remaining = buffer.length() - pos;
        for (final String placeholder : replacements.keySet()) {
            // Only placeholders longer than the remaining text can be partial matches; one of
            // equal or shorter length would already have matched in full.
            if (remaining < placeholder.length() && isPrefixOf(pos, placeholder)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesAt(final int pos, final String placeholder) {
        for (int i = 0; i < placeholder.length(); i++) {
            if (buffer.charAt(pos + i) != placeholder.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private boolean isPrefixOf(final int pos, final String placeholder) {
        final int remaining = buffer.length() - pos;
        for (int i = 0; i < remaining; i++) {
            if (buffer.charAt(pos + i) != placeholder.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
