package com.dradedex.liquibase.ext.command;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import liquibase.Scope;

/** Spelling of a local changelog path in the physical text a writing command composes around it. */
final class LocalPathSpelling {

    private LocalPathSpelling() {
    }

    /**
     * The path with its {@code ..} segments resolved physically when the prefix up to the last {@code ..}
     * resolves differently on disk than its normalized form (for example through a symlink). Null, empty,
     * URI-like paths, paths without {@code ..} and paths whose prefix cannot be resolved pass through as typed.
     */
    static String of(final String userPath) {
        if (userPath == null || userPath.isEmpty() || userPath.contains("://")) {
            return userPath;
        }
        final Path typed = Paths.get(userPath);
        // Only the part up to the last '..' can change on disk; later segments are resolved
        // lexically.
        final int lastUp = lastParentSegment(typed);
        if (lastUp < 0) {
            return userPath;
        }
        final Path absolute = typed.toAbsolutePath();
        // Index in the absolute path just past the typed path's last '..' segment.
        final int split = absolute.getNameCount() - typed.getNameCount() + lastUp + 1;
        final Path prefix = absolute.getRoot().resolve(absolute.subpath(0, split));
        final Path physicalPrefix = realOrNull(prefix);
        // If the prefix is missing, or the physical and lexical forms land on the same directory,
        // the typed spelling is kept.
        if (physicalPrefix == null || physicalPrefix.equals(realOrNull(prefix.normalize()))) {
            return userPath;
        }
        final Path physical = split >= absolute.getNameCount() ? physicalPrefix
                : physicalPrefix.resolve(absolute.subpath(split, absolute.getNameCount()).normalize());
        // A relative input stays relative, so the composed text keeps the user's style.
        return typed.isAbsolute() ? physical.toString() : relativeToWorkingDirectory(physical, userPath);
    }

    /** Index of the last {@code ..} name segment; negative when the path names none. */
    private static int lastParentSegment(final Path path) {
        for (int i = path.getNameCount() - 1; i >= 0; i--) {
            if ("..".equals(path.getName(i).toString())) {
                return i;
            }
        }
        return -1;
    }

    private static Path realOrNull(final Path directory) {
        try {
            return directory.toRealPath();
        } catch (IOException missing) {
            Scope.getCurrentScope().getLog(LocalPathSpelling.class).fine(
                    "decorate-sql could not resolve '" + directory + "'; keeping the path as typed", missing);
            return null;
        }
    }

    private static String relativeToWorkingDirectory(final Path physical, final String userPath) {
        // The working directory is resolved physically too, so both sides of the relativize match.
        final Path workingDirectory = realOrNull(Paths.get("").toAbsolutePath());
        if (workingDirectory == null) {
            return userPath;
        }
        // Paths on different roots cannot be relativized, so the absolute form is returned.
        if (!workingDirectory.getRoot().equals(physical.getRoot())) {
            return physical.toString();
        }
        final String relative = workingDirectory.relativize(physical).toString();
        // A path equal to the working directory relativizes to empty and is spelled ".".
        return relative.isEmpty() ? "." : relative;
    }
}
