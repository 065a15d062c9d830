package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.util.StreamingSqlStatementSplitter;

import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the T-SQL {@code GO <count>} lines the splitter reports, and the batches that hold executable
 * statements, so decorate-sql can refuse the repeats a changeset cannot reproduce.
 */
class GoRepeatTracker {

    /** One {@code GO <count>} line: its count text, the batch it repeats and the line it was read on. */
    record GoRepeat(String count, int batchIndex, int line) {
        String describe() {
            return "'GO " + count + "' at line " + line;
        }
    }

    private final boolean nestsBlockComments;
    private final List<GoRepeat> repeats = new ArrayList<>();
    private final Set<Integer> batchesWithSql = new HashSet<>();

    GoRepeatTracker(boolean nestsBlockComments) {
        this.nestsBlockComments = nestsBlockComments;
    }

    void listenTo(StreamingSqlStatementSplitter splitter, LineNumberReader reader) {
        // The line recorded is the reader's line number at the moment the splitter reports the
        // count, not at the start of the batch.
        splitter.reportGoRepeatCounts((count, batchIndex) ->
                repeats.add(new GoRepeat(count.trim(), batchIndex, reader.getLineNumber())));
    }

    /**
     * Only batches holding executable SQL are recorded; a GO count after a batch of only comments
     * or blanks is later ignored.
     */
    void onStatement(String sql, int batchIndex) {
        if (DecorateSqlCommandStep.hasExecutableSql(sql, nestsBlockComments)) {
            batchesWithSql.add(batchIndex);
        }
    }

    /** The repeats of a batch with executable SQL whose count is anything but 1. */
    List<GoRepeat> unreproducible() {
        // Leading zeros are dropped while one digit is kept, so "001" and "01" count as 1 and
        // pass, "0" stays "0" and is refused, and "3" is refused.
        return repeats.stream()
                .filter(repeat -> batchesWithSql.contains(repeat.batchIndex()))
                .filter(repeat -> !"1".equals(repeat.count().replaceFirst("^0+(?=\\d)", "")))
                .toList();
    }
}
