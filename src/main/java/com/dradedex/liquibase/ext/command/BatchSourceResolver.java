package com.dradedex.liquibase.ext.command;

import com.dradedex.liquibase.ext.exception.DecorateSqlBatchException;
import com.dradedex.liquibase.ext.exception.DecorateSqlInputFileNotFoundException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.LiquibaseException;
import liquibase.resource.DirectoryResourceAccessor;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;

/** Resolves decorate-sql's {@code --sql-file}/{@code --sql-folder} inputs to resources. */
final class BatchSourceResolver {

    /**
     * Serves both as the search root inside a remote folder's own accessor and as the default path
     * when a cloud spelling has none.
     */
    private static final String ROOT_OF_ACCESSOR = "/";
    private static final String FILE_URI_PREFIX = "file://";
    /**
     * Limits how far chains of dangling links are followed, which bounds any cycle among them.
     */
    private static final int MAX_LINK_HOPS = 40;

    private BatchSourceResolver() {
    }

    static List<ResolvedSource> resolve(List<String> sqlFiles, List<String> sqlFolders, boolean recursive)
            throws IOException, LiquibaseException {
        List<ResolvedSource> ordered = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();

        for (String file : sqlFiles) {
            Resource resource = DecorateSqlCommandStep.resolveInputResource("--sql-file", file);
            // Duplicates are found by resolved location, not by the typed text, so "a.sql" and
            // "./a.sql" in one run are read once. The first spelling wins because files are
            // handled before folders and in the order given.
            if (seen.add(dedupKey(resource))) {
                String spelled = LocalPathSpelling.of(file);
                String location = sqlFilePath(spelled, resource);
                String displayPath = sqlFileDisplayName(spelled, location, resource);
                ordered.add(new ResolvedSource(location, displayPath, resource));
            }
        }
        if (!sqlFolders.isEmpty()) {
            for (String folder : sqlFolders) {
                for (ResolvedSource source : resolveFolder(LocalPathSpelling.of(folder), recursive)) {
                    // The same seen set covers folder results, so a file named both by --sql-file
                    // and inside a --sql-folder keeps its --sql-file entry and position.
                    if (seen.add(dedupKey(source.resource))) {
                        ordered.add(source);
                    }
                }
            }
        }
        // The failure is raised only when every input gave nothing. A folder with no .sql files is
        // accepted on its own as long as some other input produced a file.
        if (ordered.isEmpty()) {
            throw LiquibaseErrors.enrich(new DecorateSqlInputFileNotFoundException(), "LB-CMD-0030",
                    describeInputs(sqlFiles, sqlFolders));
        }
        return ordered;
    }

    /**
     * The location recorded for a --sql-file. For a local file the typed path is kept when it reaches the
     * same file as the resource, otherwise the file's absolute path is used. A remote spelling is kept as
     * typed; a cloud resource found through a non-remote spelling gets its cloud spelling.
     */
    private static String sqlFilePath(String spelled, Resource resource) {
        URI uri = resource.getUri();
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            Path actual = new File(uri).getAbsoluteFile().toPath();
            Path fromWorkingDirectory = new File(toLocalPath(spelled)).getAbsoluteFile().toPath();
            // Compare both through their parents' real paths, so different spellings of one file match.
            String actualKey = realPathThroughParent(actual);
            // When the two spellings reach different files, for example when the resource was
            // found through a search path rather than the working directory, the absolute path of
            // the real resource is recorded so the location does not mislead.
            return realPathThroughParent(fromWorkingDirectory).equals(actualKey) ? spelled : actual.toString();
        }
        if (isRemote(spelled)) {
            return spelled;
        }
        // A remote resource typed without a scheme, for example found through a search-path root,
        // records its scheme:ssp form so the location names where it was actually read from.
        return isCloudLocation(uri) ? cloudSpelling(uri) : spelled;
    }

    /** A remote uri that does not point inside a jar. */
    private static boolean isCloudLocation(URI uri) {
        return !"jar".equalsIgnoreCase(uri.getScheme()) && isRemote(uri.toString());
    }

    /** The uri's scheme and scheme-specific part, joined by a colon. */
    static String cloudSpelling(URI uri) {
        return uri.getScheme() + ":" + uri.getSchemeSpecificPart();
    }

    /** cloudSpelling for a cloud uri, the uri's own text otherwise. */
    private static String remoteSpelling(URI uri) {
        return isCloudLocation(uri) ? cloudSpelling(uri) : uri.toString();
    }

    /**
     * Parses a {@code scheme://authority/path} spelling into a hierarchical URI. Null when the spelling has
     * no scheme or cannot be parsed.
     */
    static URI cloudUri(String spelling) {
        int schemeEnd = spelling.indexOf("://");
        if (schemeEnd < 0) {
            return null;
        }
        String rest = spelling.substring(schemeEnd + 3);
        int slash = rest.indexOf('/');
        String authority = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? ROOT_OF_ACCESSOR : rest.substring(slash);
        try {
            // The multi-argument URI constructor quotes characters that are illegal in a path, so
            // a spelling with spaces still parses here where URI.create would reject it.
            return new URI(spelling.substring(0, schemeEnd), authority, path, null, null);
        } catch (URISyntaxException noUriForm) {
            Scope.getCurrentScope().getLog(BatchSourceResolver.class)
                    .fine("decorate-sql could not read '" + spelling + "' as a URI", noUriForm);
            return null;
        }
    }

    /** The display name for a --sql-file: the typed path when it is the location, else its search-path name. */
    private static String sqlFileDisplayName(String spelled, String location, Resource resource) {
        if (location.equals(spelled)) {
            return spelled;
        }
        return searchPathDisplayName(resource, location);
    }

    /** Searches the accessor, reporting an IOException as LB-CMD-0044. */
    private static List<Resource> searchOrFail(ResourceAccessor accessor, String normalizedFolder,
                                               boolean recursive, String userFolder) throws LiquibaseException {
        try {
            return accessor.search(normalizedFolder, recursive);
        } catch (IOException e) {
            throw LiquibaseErrors.enrich(new DecorateSqlBatchException(e), "LB-CMD-0044", userFolder,
                    BatchIoFailures.describe(e, userFolder));
        }
    }

    /**
     * A resolved .sql input. {@code originalPath} is the location it is read from, {@code displayPath} the
     * name shown to the user, {@code resource} the resource to read.
     */
    static final class ResolvedSource {
        final String originalPath;
        final String displayPath;
        final Resource resource;

        ResolvedSource(String originalPath, String displayPath, Resource resource) {
            this.originalPath = originalPath;
            this.displayPath = displayPath;
            this.resource = resource;
        }

        /** The display name, with the location added when the two differ. */
        String terminalName() {
            return nameWithLocation(displayPath, originalPath);
        }
    }

    /** displayPath when it equals the location, otherwise "displayPath (location)". */
    static String nameWithLocation(String displayPath, String location) {
        return displayPath.equals(location) ? displayPath : displayPath + " (" + location + ")";
    }

    private static String ensureTrailingSlash(String folder) {
        return folder.endsWith("/") ? folder : folder + "/";
    }

    /**
     * The absolute path of a local file (symlinks are not resolved), or the remote spelling of a uri with
     * any other scheme.
     */
    private static String absolutePathOf(Resource resource) {
        URI uri = resource.getUri();
        String scheme = uri.getScheme();
        if (scheme != null && !"file".equalsIgnoreCase(scheme)) {
            return remoteSpelling(uri);
        }
        return new File(uri).getAbsolutePath();
    }

    /**
     * The accessor-relative path of a local file when it resolves from the working directory to the same
     * file, otherwise its absolute path. A uri with any other scheme gives its remote spelling.
     */
    private static String fullyQualifiedPath(Resource resource) {
        URI uri = resource.getUri();
        String scheme = uri.getScheme();
        if (scheme != null && !"file".equalsIgnoreCase(scheme)) {
            return remoteSpelling(uri);
        }
        String accessorRelative = resource.getPath();
        File actual = new File(uri).getAbsoluteFile();
        File fromWorkingDirectory = new File(accessorRelative).getAbsoluteFile();
        // Normalized lexical comparison only, with no real-path resolution, so a symlinked working
        // directory makes this fall back to the absolute path.
        if (fromWorkingDirectory.toPath().normalize().equals(actual.toPath().normalize())) {
            return accessorRelative;
        }
        return actual.getPath();
    }

    /**
     * The key under which two resources count as the same file: the uri text for non-file schemes, the path
     * resolved through its parent's real path for local files.
     */
    private static String dedupKey(Resource resource) {
        URI uri = resource.getUri();
        String scheme = uri.getScheme();
        if (scheme != null && !"file".equalsIgnoreCase(scheme)) {
            return uri.toString();
        }
        return realPathThroughParent(new File(uri).getAbsoluteFile().toPath());
    }

    /**
     * The real path of a file after following dangling links; when that cannot be resolved, the path
     * resolved through its parent instead.
     */
    static String realPathKey(Path path) {
        Path resolved = followDanglingLinks(path);
        try {
            return resolved.toRealPath().toString();
        } catch (IOException pathMissing) {
            return realPathThroughParent(resolved);
        }
    }

    /**
     * Follows symbolic links whose targets do not exist. Gives up on the original path after
     * MAX_LINK_HOPS links, and stops at a link whose target cannot be read.
     */
    private static Path followDanglingLinks(Path path) {
        Path current = path;
        int hops = 0;
        Path target;
        // Only links whose targets are missing are followed, because toRealPath already resolves
        // links that reach an existing file. A chain of dangling links is walked one hop at a
        // time.
        for (; Files.isSymbolicLink(current) && !Files.exists(current); current = target) {
            // The check runs before each hop, so at most MAX_LINK_HOPS links are followed. A
            // longer chain or a cycle falls back to the original path rather than to some point
            // inside the loop.
            if (hops++ == MAX_LINK_HOPS) {
                return path;
            }
            target = linkTarget(current);
            if (target == null) {
                return current;
            }
        }
        return current;
    }

    /** The link's target, resolved against the parent's real path; null when that cannot be done. */
    private static Path linkTarget(Path link) {
        Path parent = link.getParent();
        if (parent == null) {
            return null;
        }
        try {
            // A relative link target is relative to the link's own directory, so it is resolved
            // against the parent's real path and not against the working directory.
            return parent.toRealPath().resolve(Files.readSymbolicLink(link));
        } catch (IOException e) {
            Scope.getCurrentScope().getLog(BatchSourceResolver.class)
                    .fine("decorate-sql could not follow the link '" + link
                            + "'; comparing it by its own name instead", e);
            return null;
        }
    }

    /**
     * The parent's real path joined with the file name, so the file itself need not exist. Falls back to the
     * normalized path when the parent cannot be resolved or there is no parent.
     */
    static String realPathThroughParent(Path path) {
        Path parent = path.getParent();
        Path fileName = path.getFileName();
        if (parent != null && fileName != null) {
            try {
                // Resolving only the parent lets a missing file still get a stable key. Keeping
                // the entry's own on-disk spelling without following a final link means two
                // differently named links to one file stay distinct here.
                return onDiskSpelling(parent.toRealPath().resolve(fileName)).toString();
            } catch (IOException parentMissing) {
                return lexicalKey(path, parentMissing);
            }
        }
        return path.normalize().toString();
    }

    /** The entry's spelling on disk without following a final link, or the path as given when absent. */
    private static Path onDiskSpelling(Path resolved) {
        // NOFOLLOW_LINKS matters here: a dangling link still exists as an entry, so its spelling
        // is taken from disk instead of being dropped.
        if (!Files.exists(resolved, LinkOption.NOFOLLOW_LINKS)) {
            return resolved;
        }
        try {
            return resolved.toRealPath(LinkOption.NOFOLLOW_LINKS);
        } catch (IOException e) {
            Scope.getCurrentScope().getLog(BatchSourceResolver.class)
                    .fine("decorate-sql could not read the on-disk spelling of '" + resolved
                            + "'; comparing it as typed instead", e);
            return resolved;
        }
    }

    private static String lexicalKey(Path path, IOException cause) {
        Scope.getCurrentScope().getLog(BatchSourceResolver.class).fine(
                "decorate-sql could not resolve the real path of '" + path
                        + "'; comparing it by normalized spelling instead", cause);
        return path.normalize().toString();
    }

    /**
     * The .sql files of a --sql-folder: searched through the resource accessor first, then as a local
     * directory, then as a remote folder. Finding none fails only when the folder itself cannot be found.
     */
    private static List<ResolvedSource> resolveFolder(String folder, boolean recursive) throws LiquibaseException {
        String normalizedFolder = ensureTrailingSlash(folder);
        ResourceAccessor accessor = Scope.getCurrentScope().getResourceAccessor();
        // Results from the accessor are filtered before checking emptiness, so a folder that holds
        // only non-.sql files falls through to the direct local and remote searches.
        List<Resource> found = filterToInScopeSqlFiles(
                searchOrFail(accessor, normalizedFolder, recursive, folder), normalizedFolder, recursive);
        if (!found.isEmpty()) {
            // Files that came from the search path are named by search-path name, so the same name
            // under two roots must collapse to one entry before sorting.
            return toSources(oneFilePerSearchPathName(found), false);
        }
        List<ResolvedSource> direct = resolveFolderDirectly(folder, recursive);
        if (!direct.isEmpty()) {
            return direct;
        }
        List<ResolvedSource> remote = resolveRemoteFolderDirectly(folder, recursive);
        if (!remote.isEmpty()) {
            return remote;
        }
        // Reached only when all three searches found no .sql files. An existing but empty folder
        // returns an empty list so the caller decides whether the whole run failed.
        requireFolderExists(accessor, normalizedFolder, folder);
        return List.of();
    }

    /**
     * One resource per search-path name: resources with the same uri are merged, and among distinct files of
     * one name chooseOne decides.
     */
    private static List<Resource> oneFilePerSearchPathName(List<Resource> found) throws LiquibaseException {
        Map<String, Map<String, Resource>> byName = new LinkedHashMap<>();
        for (Resource resource : found) {
            byName.computeIfAbsent(searchPathName(resource), name -> new LinkedHashMap<>())
                    .putIfAbsent(resource.getUri().toString(), resource);
        }
        List<Resource> kept = new ArrayList<>();
        for (Map.Entry<String, Map<String, Resource>> entry : byName.entrySet()) {
            kept.add(chooseOne(entry.getKey(), new ArrayList<>(entry.getValue().values())));
        }
        return kept;
    }

    /**
     * The normalized name of a resource within the search path: its resource path, or for a remote
     * resource its path relative to the covering search-path root.
     */
    private static String searchPathName(Resource resource) {
        String path = isRemote(resource.getUri().toString()) ? comparisonPath(resource, null) : resource.getPath();
        return normalizeForCompare(path);
    }

    /** The location for a cloud resource under no search-path root, otherwise its search-path name. */
    private static String searchPathDisplayName(Resource resource, String location) {
        URI uri = resource.getUri();
        if (isCloudLocation(uri) && coveringSearchPathRoot(canonicalRemote(cloudSpelling(uri))) == null) {
            return location;
        }
        return searchPathName(resource);
    }

    /**
     * The first of several files found for one name. With duplicateFileMode ERROR this fails with
     * LB-CMD-0055; unless SILENT, the choice is reported to the user.
     */
    private static Resource chooseOne(String name, List<Resource> candidates) throws LiquibaseException {
        // Candidates are kept in search order through LinkedHashMap, so the first one is the
        // earliest --search-path entry that holds the file.
        Resource first = candidates.get(0);
        if (candidates.size() == 1) {
            return first;
        }
        String locations = candidates.stream()
                .map(candidate -> candidate.getUri().toString())
                .collect(Collectors.joining(", "));
        GlobalConfiguration.DuplicateFileMode mode = GlobalConfiguration.DUPLICATE_FILE_MODE.getCurrentValue();
        if (mode == GlobalConfiguration.DuplicateFileMode.ERROR) {
            throw LiquibaseErrors.enrich(new DecorateSqlBatchException(), "LB-CMD-0055", name, locations);
        }
        if (mode != GlobalConfiguration.DuplicateFileMode.SILENT) {
            Scope.getCurrentScope().getUI().sendMessage("decorate-sql found " + candidates.size()
                    + " files for '" + name + "' in different --search-path entries (" + locations
                    + "). Using " + first.getUri() + ", the first in search-path order."
                    + " To fail instead, set liquibase.duplicateFileMode=ERROR.");
        }
        return first;
    }

    /**
     * Fails with LB-CMD-0047 when a folder that gave no .sql files cannot be found at all. Remote folders,
     * and relative folders when a search-path root is remote, are not checked.
     */
    private static void requireFolderExists(ResourceAccessor accessor, String normalizedFolder,
                                            String userFolder) throws LiquibaseException {
        if (existsThroughAccessor(accessor, userFolder)) {
            return;
        }
        File localFolder = localFile(userFolder);
        if (localFolder != null && localFolder.getAbsoluteFile().toPath().normalize().toFile().isDirectory()) {
            return;
        }
        // With a relative folder and a remote search-path root, a recursive search may miss an
        // existing folder or be costly, so no existence error is raised in that case.
        if (!isRemote(userFolder) && (!isRelative(userFolder) || !hasRemoteSearchPathRoot(accessor))) {
            // Any file below the folder, of any type, shows that it exists.
            if (!searchOrFail(accessor, normalizedFolder, true, userFolder).isEmpty()) {
                return;
            }
            throw LiquibaseErrors.enrich(new DecorateSqlInputFileNotFoundException(), "LB-CMD-0047", userFolder);
        }
    }

    private static boolean isRelative(String folder) {
        File local = localFile(folder);
        return local != null && !local.isAbsolute()
                && !folder.startsWith("/") && !folder.startsWith("\\");
    }

    private static boolean hasRemoteSearchPathRoot(ResourceAccessor accessor) {
        List<String> locations = accessor.describeLocations();
        return locations != null && locations.stream().anyMatch(BatchSourceResolver::isRemote);
    }

    /** Whether the accessor finds the folder; false when probing it fails. */
    private static boolean existsThroughAccessor(ResourceAccessor accessor, String folder) {
        try {
            return accessor.get(folder).exists();
        } catch (IOException e) {
            Scope.getCurrentScope().getLog(BatchSourceResolver.class)
                    .fine("decorate-sql could not probe '" + folder
                            + "' through the resource accessor; falling back to a local directory check", e);
            return false;
        }
    }

    /**
     * The .sql files of a local directory that is not reached through the search path, searched through a
     * DirectoryResourceAccessor rooted at its parent.
     */
    private static List<ResolvedSource> resolveFolderDirectly(String folder, boolean recursive)
            throws LiquibaseException {
        File named = localFile(folder);
        if (named == null) {
            return List.of();
        }
        File directory = named.getAbsoluteFile().toPath().normalize().toFile();
        File parent = directory.getParentFile();
        if (parent == null || !directory.isDirectory()) {
            return List.of();
        }
        DirectoryResourceAccessor parentAccessor;
        try {
            // The accessor is rooted at the parent so the child name can be searched as a relative
            // folder. A directory that is the filesystem root has no parent and was already
            // skipped.
            parentAccessor = new DirectoryResourceAccessor(parent);
        } catch (FileNotFoundException e) {
            return List.of();
        }
        String childSegment = ensureTrailingSlash(directory.getName());
        List<Resource> found = filterToInScopeSqlFiles(searchOrFail(parentAccessor, childSegment, recursive, folder),
                childSegment, recursive);
        return namedUnderTypedFolder(toSources(found, true), folder, directory);
    }

    /**
     * For a relative folder, names each file by the folder as typed plus its path below the directory;
     * other folders keep their sources unchanged.
     */
    private static List<ResolvedSource> namedUnderTypedFolder(List<ResolvedSource> sources, String folder,
                                                              File directory) {
        if (!isRelative(folder)) {
            return sources;
        }
        String prefix = normalizeForCompare(folder);
        List<ResolvedSource> named = new ArrayList<>();
        for (ResolvedSource source : sources) {
            String below = directory.toPath()
                    .relativize(new File(source.originalPath).toPath())
                    .toString().replace(File.separatorChar, '/');
            // Example: folder "./db" with a file at directory/x/a.sql gives prefix "db" and
            // display "db/x/a.sql". Folder "." gives an empty prefix, so the display is "x/a.sql".
            String displayPath = prefix.isEmpty() ? below : stripTrailingSlash(prefix) + "/" + below;
            named.add(new ResolvedSource(source.originalPath, displayPath, source.resource));
        }
        return named;
    }

    private static List<ResolvedSource> toSources(List<Resource> resources, boolean absolute) {
        List<ResolvedSource> sources = new ArrayList<>();
        for (Resource resource : resources) {
            String originalPath = absolute ? absolutePathOf(resource) : fullyQualifiedPath(resource);
            String displayPath = absolute ? originalPath : searchPathDisplayName(resource, originalPath);
            sources.add(new ResolvedSource(originalPath, displayPath, resource));
        }
        // Sorted by location so the order does not depend on the accessor.
        sources.sort(Comparator.comparing(source -> source.originalPath));
        return sources;
    }

    private static List<Resource> filterToInScopeSqlFiles(List<Resource> raw, String folderPath, boolean recursive) {
        return filterToInScopeSqlFiles(raw, folderPath, recursive, null);
    }

    /**
     * Keeps the .sql files; when not recursive, only those directly in the folder.
     *
     * @param remoteRoot the root remote paths are taken relative to; null to use the covering search-path root
     */
    private static List<Resource> filterToInScopeSqlFiles(List<Resource> raw, String folderPath, boolean recursive,
                                                          String remoteRoot) {
        String normalizedFolder = normalizeForCompare(folderPath);
        // An empty folder means the accessor root. No slash is added, so every path without a "/"
        // counts as directly in it.
        String folder = normalizedFolder.isEmpty() ? "" : ensureTrailingSlash(normalizedFolder);
        List<Resource> kept = new ArrayList<>();
        for (Resource resource : raw) {
            String resourcePath = comparisonPath(resource, remoteRoot);
            if (!resourcePath.toLowerCase(java.util.Locale.ROOT).endsWith(".sql")) {
                continue;
            }
            // Both the remote-relative path and the raw resource path are tried, since either may
            // match the folder spelling depending on how the accessor names remote entries.
            if (!recursive && !isDirectlyIn(resourcePath, folder) && !isDirectlyIn(resource.getPath(), folder)) {
                continue; // non-recursive keeps only files directly in the top directory
            }
            kept.add(resource);
        }
        return kept;
    }

    private static boolean isDirectlyIn(String resourcePath, String folder) {
        String normalized = normalizeForCompare(resourcePath);
        return normalized.startsWith(folder) && !normalized.substring(folder.length()).contains("/");
    }

    /**
     * The path a resource is matched by: its resource path, or for a remote resource its path relative to
     * remoteRoot (or the covering search-path root) when it lies under it.
     */
    private static String comparisonPath(Resource resource, String remoteRoot) {
        URI uri = resource.getUri();
        if (!isRemote(uri.toString())) {
            return resource.getPath();
        }
        String canonicalUri = canonicalRemote(remoteSpelling(uri));
        // An explicit root is used for a folder searched through its own path-handler accessor,
        // whose resources lie under that folder rather than under a search-path root.
        String root = remoteRoot != null ? stripTrailingSlash(canonicalRemote(remoteRoot))
                : coveringSearchPathRoot(canonicalUri);
        if (root != null && isUnder(canonicalUri, root)) {
            return canonicalUri.substring(root.length() + 1);
        }
        return resource.getPath();
    }

    /** The .sql files of a remote folder, searched through the accessor its path handler provides. */
    private static List<ResolvedSource> resolveRemoteFolderDirectly(String folder, boolean recursive)
            throws LiquibaseException {
        if (!isRemote(folder)) {
            return List.of();
        }
        String root = ensureTrailingSlash(folder);
        ResourceAccessor accessor;
        try {
            accessor = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class).getResourceAccessor(root);
        } catch (IOException e) {
            throw LiquibaseErrors.enrich(new DecorateSqlBatchException(e), "LB-CMD-0044", folder,
                    BatchIoFailures.describe(e, folder));
        }
        List<Resource> found = filterToInScopeSqlFiles(
                searchOrFail(accessor, ROOT_OF_ACCESSOR, recursive, folder), "", recursive, root);
        return toSources(found, true);
    }

    /**
     * The longest search-path location the path lies under, compared in canonical form; null when there is
     * no accessor, no locations or no such root.
     */
    static String coveringSearchPathRoot(String path) {
        ResourceAccessor accessor = Scope.getCurrentScope().getResourceAccessor();
        if (accessor == null) {
            return null;
        }
        List<String> locations = accessor.describeLocations();
        if (locations == null) {
            return null;
        }
        String canonicalPath = canonicalRemote(path);
        String best = null;
        for (String location : locations) {
            String root = location == null ? null : stripTrailingSlash(canonicalRemote(location));
            if (root != null && isUnder(canonicalPath, root)
                    && (best == null || root.length() > best.length())) {
                best = root;
            }
        }
        return best;
    }

    /** The path relative to its covering search-path root, or null when no root covers it. */
    static String searchPathRelative(String path) {
        String canonicalPath = canonicalRemote(path);
        String root = coveringSearchPathRoot(canonicalPath);
        return root == null ? null : canonicalPath.substring(root.length() + 1);
    }

    /** Whether the path carries a "://" scheme other than file://. */
    static boolean isRemote(String path) {
        return path != null && path.contains("://") && !path.regionMatches(true, 0, FILE_URI_PREFIX, 0, FILE_URI_PREFIX.length());
    }

    /**
     * The local file named by a path or a file:// URI; null for a remote spelling or a file URI that cannot
     * be used. A colon at index 1 (a drive letter) does not make a path remote.
     */
    static File localFile(String folder) {
        if (isRemote(folder) && folder.indexOf(':') > 1) {
            return null;
        }
        if (!folder.regionMatches(true, 0, FILE_URI_PREFIX, 0, FILE_URI_PREFIX.length())) {
            return new File(folder);
        }
        try {
            return new File(URI.create(stripTrailingSlash(folder)));
        } catch (IllegalArgumentException notAUsableFileUri) {
            // Fall back to the text after "file://" when it is an absolute path.
            String path = folder.substring(FILE_URI_PREFIX.length());
            if (path.startsWith("/")) {
                return new File(path);
            }
            Scope.getCurrentScope().getLog(BatchSourceResolver.class).fine(
                    "decorate-sql could not read '" + folder + "' as a file: URI", notAUsableFileUri);
            return null;
        }
    }

    /** The local path of a file:// URI; any other path is returned unchanged. */
    static String toLocalPath(String path) {
        if (path != null && path.regionMatches(true, 0, FILE_URI_PREFIX, 0, FILE_URI_PREFIX.length())) {
            File file = localFile(path);
            return file == null ? path : file.getPath();
        }
        return path;
    }

    /**
     * A remote location with its scheme and authority lower-cased and repeated slashes collapsed; a path
     * without a scheme only gets forward slashes.
     */
    private static String canonicalRemote(String path) {
        int schemeEnd = path.indexOf("://");
        if (schemeEnd < 0) {
            return path.replace('\\', '/');
        }
        String scheme = path.substring(0, schemeEnd).toLowerCase(Locale.ROOT);
        String rest = path.substring(schemeEnd + 3);
        while (rest.contains("//")) {
            rest = rest.replace("//", "/");
        }
        int authorityEnd = rest.indexOf('/');
        if (authorityEnd < 0) {
            return scheme + "://" + rest.toLowerCase(Locale.ROOT);
        }
        return scheme + "://" + rest.substring(0, authorityEnd).toLowerCase(Locale.ROOT)
                + rest.substring(authorityEnd);
    }

    private static String stripTrailingSlash(String path) {
        if (path == null) {
            return null;
        }
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private static boolean isUnder(String canonicalUri, String root) {
        return canonicalUri.length() > root.length() + 1
                && canonicalUri.startsWith(root) && canonicalUri.charAt(root.length()) == '/';
    }

    /**
     * A path for prefix comparison: '\' becomes '/', repeated slashes are collapsed, "./" segments and a
     * trailing "." are dropped, and leading slashes are removed; "." becomes empty.
     */
    static String normalizeForCompare(String path) {
        String normalized = path.replace('\\', '/');
        if (normalized.equals(".")) {
            return "";
        }
        while (normalized.contains("//")) {
            normalized = normalized.replace("//", "/");
        }
        while (normalized.startsWith("./")) {
            normalized = normalized.substring(2);
        }
        // A single replace pass misses overlapping segments, so "a/././b" becomes "a/./b". Leading
        // slashes are removed last, so "/./a" gives "a".
        normalized = normalized.replace("/./", "/");
        if (normalized.endsWith("/.")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        return normalized;
    }

    private static String describeInputs(List<String> sqlFiles, List<String> sqlFolders) {
        StringBuilder sb = new StringBuilder();
        if (!sqlFiles.isEmpty()) {
            sb.append("--sql-file=").append(String.join(",", sqlFiles));
        }
        if (!sqlFolders.isEmpty()) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append("--sql-folder=").append(String.join(",", sqlFolders));
        }
        return sb.length() > 0 ? sb.toString() : "(none)";
    }
}
