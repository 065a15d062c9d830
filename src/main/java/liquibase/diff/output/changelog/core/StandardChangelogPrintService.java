package liquibase.diff.output.changelog.core;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import liquibase.Scope;
import liquibase.changelog.ChangeLogChild;
import liquibase.database.Database;
import liquibase.diff.DiffResult;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.exception.DatabaseException;
import liquibase.resource.OpenOptions;
import liquibase.resource.Resource;
import liquibase.serializer.ChangeLogSerializer;

/**
 * Writes the changesets a {@link DiffToChangeLog} generates. This standard service writes them as one changelog;
 * registered subclasses with a higher priority may write them otherwise (ProDiffToChangeLog asks them).
 */
public class StandardChangelogPrintService {

    /**
     * A subclass chosen over this one returns a higher value from getPriority.
     */
    public static final int PRIORITY_DEFAULT = 1;

    /**
     * Must be set through setDiffChangelog before any print method, which all read it.
     */
    protected DiffToChangeLog diffToChangeLog;

    public void setDiffChangelog(DiffToChangeLog diffToChangeLog) {
        this.diffToChangeLog = diffToChangeLog;
    }

    public int getPriority() {
        return PRIORITY_DEFAULT;
    }

    /**
     * The database whose dialect a changelog written to the file uses, or null to leave the choice to the caller.
     */
    public Database selectDialectDatabase(DiffResult diffResult, Resource targetFile) {
        // Always null here, so the caller picks the dialect.
        return null;
    }

    /**
     * Writes the changesets to a new changelog file.
     */
    public void printNew(ChangeLogSerializer changeLogSerializer, Resource file)
            throws ParserConfigurationException, IOException, DatabaseException {
        // Copied into a list because printChangeSets takes one.
        List<ChangeLogChild> changeLogChildren = new ArrayList<>(diffToChangeLog.generateChangeSets());
        printChangeSets(changeLogSerializer, file, changeLogChildren, new OpenOptions());
    }

    /**
     * Writes the changesets to a stream; the file, when known, is the changelog they are for.
     */
    public void print(Resource file, PrintStream out, ChangeLogSerializer changeLogSerializer)
            throws ParserConfigurationException, IOException, DatabaseException {
        changeLogSerializer.write(diffToChangeLog.generateChangeSets(), out);
        // The stream is flushed but not closed, because the caller owns it. Unlike
        // printChangeSets, this writes even when there are no changesets.
        out.flush();
    }

    public void printChangeSets(ChangeLogSerializer changeLogSerializer, Resource file,
                                List<ChangeLogChild> changelogChildren, OpenOptions openOptions) throws IOException {
        // With nothing to write the file is never opened, so no empty file is created.
        if (changelogChildren.isEmpty()) {
            Scope.getCurrentScope().getLog(getClass()).info("No changesets to add to the changelog output.");
            return;
        }
        // try-with-resources closes the stream even when writing fails.
        try (OutputStream stream = file.openOutputStream(openOptions)) {
            changeLogSerializer.write(changelogChildren, stream);
        }
    }
}
