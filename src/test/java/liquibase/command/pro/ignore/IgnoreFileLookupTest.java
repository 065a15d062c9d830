package liquibase.command.pro.ignore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.exception.CommandValidationException;
import liquibase.resource.DirectoryResourceAccessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IgnoreFileLookupTest {

    @TempDir
    Path dir;

    @Test
    void absolutePathIsReadFromTheFileSystemAndRelativePathThroughTheSearchPath() throws Exception {
        Path file = Files.writeString(dir.resolve("ignore.yaml"),
                "ignore:\n  - changeset: db/changelog.xml::1::alice\n    reason: broken\n");

        List<IgnoreEntry> absolute = IgnoreFile.read(file.toString());
        assertEquals("broken", absolute.get(0).reason());

        List<IgnoreEntry> relative = Scope.child(Map.<String, Object>of(Scope.Attr.resourceAccessor.name(),
                new DirectoryResourceAccessor(dir.toFile())), () -> IgnoreFile.read("ignore.yaml"));
        assertEquals("--ignore-file 'ignore.yaml'", relative.get(0).source());
    }

    @Test
    void missingAbsoluteFileIsRefusedWithItsCode() {
        CommandValidationException refused = assertThrows(CommandValidationException.class,
                () -> IgnoreFile.read(dir.resolve("absent.yaml").toString()));
        assertTrue(refused.getMessage().startsWith("[LB-CMD-0062]"), refused.getMessage());
    }
}
