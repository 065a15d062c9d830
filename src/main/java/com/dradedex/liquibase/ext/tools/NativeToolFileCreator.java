package com.dradedex.liquibase.ext.tools;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.util.FilenameUtil;

/**
 * Creates the files a native tool run uses: the script it runs, its log and its spool file. A
 * named file lands in the given directory (or the system temp directory); without a name a unique
 * one is made. Files that are not kept go when the program ends.
 */
public class NativeToolFileCreator {

    /**
     * A file name that already has an extension, e.g. "deploy.lst".
     */
    public static final Pattern EXTENSION_PATTERN = Pattern.compile(".*\\.[^./\\\\]+");

    /**
     * The constant name appears in messages and logs; the extension is what gets appended to file
     * names.
     */
    public enum FileTypeEnum {
        sql(".sql"),
        log(".log"),
        spool(".lst");

        private final String extension;

        FileTypeEnum(String extension) {
            this.extension = extension;
        }

        public String getExtension() {
            return extension;
        }
    }

    private final ChangeSet changeSet;
    private final String name;
    private final String path;
    private final Boolean overwrite;
    private final Boolean keep;
    private final String displayName;
    private final String overwriteKey;

    public NativeToolFileCreator(ChangeSet changeSet, String name, String path, Boolean overwrite, Boolean keep,
                                 String displayName, String overwriteKey) {
        this.changeSet = changeSet;
        this.name = name;
        this.path = path;
        this.overwrite = overwrite;
        this.keep = keep;
        this.displayName = displayName;
        this.overwriteKey = overwriteKey;
    }

    public File generateTemporaryFile(FileTypeEnum type) throws IOException {
        return generateTemporaryFile(type, true);
    }

    /**
     * @param allowAppendExtension when true, a given name gets the type's extension unless it
     *                             already ends with it
     */
    public File generateTemporaryFile(FileTypeEnum type, boolean allowAppendExtension) throws IOException {
        // A null path means the system temp directory.
        File directory = new File(path != null ? path : System.getProperty("java.io.tmpdir"));
        File file;
        if (name == null) {
            // The prefix is always at least three characters long, as createTempFile needs. The
            // changeset id is made fit for a file name, e.g. "liquibase-init-" followed by a
            // unique part and ".sql".
            String prefix = "liquibase-";
            if (changeSet != null) {
                prefix += FilenameUtil.sanitizeFileName(changeSet.getId()) + "-";
            }
            file = File.createTempFile(prefix, type.getExtension(), directory);
        } else {
            String fileName = name;
            // A name is not extended twice: "deploy" becomes "deploy.sql" and "deploy.sql" stays
            // as it is. "deploy.lst" with the sql type becomes "deploy.lst.sql".
            if (allowAppendExtension && !fileName.endsWith(type.getExtension())) {
                fileName += type.getExtension();
            }
            file = new File(directory, fileName);
            // Only an explicit false refuses an existing file. With overwrite null or true, the
            // existing file is reused as it is here, not emptied.
            if (file.exists() && Boolean.FALSE.equals(overwrite)) {
                throw new UnexpectedLiquibaseException("The " + displayName + " " + type.name() + " file '"
                        + file.getAbsolutePath() + "' already exists"
                        + (overwriteKey != null ? ". Set " + overwriteKey + " to true to overwrite it." : "."));
            }
            // A file that does not exist and cannot be created is an I/O error.
            if (!file.exists() && !file.createNewFile()) {
                throw new IOException("Unable to create " + file.getAbsolutePath());
            }
        }
        // With keep null or false, the file is deleted when the JVM exits, whether it is named or
        // unique.
        if (!Boolean.TRUE.equals(keep)) {
            file.deleteOnExit();
        }
        Scope.getCurrentScope().getLog(getClass()).fine("Created the " + displayName + " " + type.name() + " file "
                + file.getAbsolutePath());
        return file;
    }
}
