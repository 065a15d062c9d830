package com.dradedex.liquibase.ext.resource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import liquibase.resource.PathResource;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;

/**
 * Finds resources by their absolute filesystem path, whatever the search path is.
 */
public class AbsolutePathResourceAccessor implements ResourceAccessor {

    @Override
    public List<Resource> search(String path, boolean recursive) throws IOException {
        Path root = Paths.get(path);
        // Anything that is not a directory, including a missing path, is looked up as a single
        // file.
        if (!Files.isDirectory(root)) {
            return getAll(path);
        }
        List<Resource> resources = new ArrayList<>();
        // walk reaches every depth and list only direct children. The stream holds the directory
        // open, so it is closed here.
        try (Stream<Path> files = recursive ? Files.walk(root) : Files.list(root)) {
            // Directories are dropped, and each resource is named by its file's path.
            files.filter(Files::isRegularFile)
                    .forEach(file -> resources.add(new PathResource(file.toString(), file)));
        }
        return resources;
    }

    @Override
    public List<Resource> getAll(String path) {
        Path file = Paths.get(path);
        // A relative path gives nothing, even if it exists from the working directory.
        if (!file.isAbsolute() || !Files.exists(file)) {
            return Collections.emptyList();
        }
        // The path is kept exactly as passed, as the resource's name.
        return Collections.singletonList(new PathResource(path, file));
    }

    @Override
    public List<String> describeLocations() {
        return Collections.singletonList("absolute filesystem paths");
    }

    @Override
    public void close() {
        // nothing is held open
    }
}
