package eu.mc.sync.update;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;

/**
 * Das laufende Jar und der Ordner, in dem es liegt.
 */
public final class UpdateLocation {

    private final Path jar;
    private final Path folder;

    UpdateLocation(Path jar, Path folder) {
        this.jar = jar;
        this.folder = folder;
    }

    /**
     * @return wo das laufende Jar liegt, oder {@code null} wenn nicht aus einem Jar geladen wurde
     */
    public static UpdateLocation detect() {
        try {
            CodeSource source = UpdateLocation.class.getProtectionDomain().getCodeSource();
            if (source == null) {
                return null;
            }
            // toURI decodes escapes such as %20. A classes directory fails the regular-file check
            // below.
            Path path = Path.of(source.getLocation().toURI());
            if (!Files.isRegularFile(path) || !path.getFileName().toString().endsWith(".jar")) {
                return null;
            }
            return new UpdateLocation(path, path.getParent());
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isWritable() {
        return Files.isWritable(folder);
    }

    Path jar() {
        return jar;
    }

    Path folder() {
        return folder;
    }
}
