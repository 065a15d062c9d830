package com.dradedex.liquibase.ext.command;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;

/**
 * Words an I/O failure of decorate-sql's batch mode for its error messages.
 */
final class BatchIoFailures {

    private BatchIoFailures() {
    }

    /**
     * A short reason for {@code failure} on {@code path}: the file-system exceptions, whose message is often only the
     * path, are named by what went wrong.
     */
    static String describe(IOException failure, String path) {
        // The subclasses are tested before the FileSystemException fallback they extend; putting
        // it first would hide their wording.
        if (failure instanceof NoSuchFileException) {
            return "no such file or folder: " + fileOf((FileSystemException) failure, path);
        }
        if (failure instanceof AccessDeniedException) {
            return "permission denied: " + fileOf((FileSystemException) failure, path);
        }
        if (failure instanceof NotDirectoryException) {
            return "not a folder: " + fileOf((FileSystemException) failure, path);
        }
        if (failure instanceof FileSystemException fileSystemException && fileSystemException.getReason() != null) {
            return fileSystemException.getReason() + ": " + fileOf(fileSystemException, path);
        }
        // The class name stands in when there is no message, so the reason is never null.
        return failure.getMessage() != null ? failure.getMessage() : failure.getClass().getSimpleName();
    }

    private static String fileOf(FileSystemException failure, String path) {
        // The file named in the exception when it has one, else the path the caller passed.
        return failure.getFile() != null ? failure.getFile() : path;
    }
}
