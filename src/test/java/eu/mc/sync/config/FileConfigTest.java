/*
 * Checks FileConfig.loadOrCreate in two cases. A missing file is created with its defaults, and a
 * hand-edited file is parsed with trimmed values, a case-insensitive flag and a fallback for a
 * blank entry. Errors reach the test through the callback, and on a first start there must be
 * none.
 */
package eu.mc.sync.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

class FileConfigTest {

    @Test
    void firstCallWritesTheDefaults(@TempDir Path folder) throws Exception {
        // The config folder does not exist yet, so writing the file also has to create its parent
        // directory.
        Path file = folder.resolve("config/mc-sync.properties");
        List<String> errors = new ArrayList<>();

        FileConfig config = FileConfig.loadOrCreate(file, errors::add);

        assertTrue(errors.isEmpty(), errors.toString());
        String written = Files.readString(file);
        assertTrue(written.contains("api.token=YOUR_API_TOKEN"), written);
        assertTrue(written.contains("transport.mode=auto"), written);
        assertFalse(config.isDevMode());
        assertEquals("auto", config.getTransportMode());
        assertEquals("notify", config.getUpdateMode());
        // Read back from the file just written, the placeholder still counts as unset.
        assertEquals(System.getenv().getOrDefault("MC_SYNC_TOKEN", "").trim(),
                FileConfig.loadOrCreate(file, errors::add).getApiToken());
    }

    @Test
    void anEditedFileIsReadBack(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("mc-sync.properties");
        // The spaces around the token, the upper-case TRUE and the blank update.mode cover
        // trimming, case-insensitive parsing and the fallback for an empty value.
        Files.writeString(file, "api.token= abc123 \ndev.mode=TRUE\ntransport.mode=poll\nupdate.mode=  \n");

        FileConfig config = FileConfig.loadOrCreate(file, message -> { });

        assertEquals("abc123", config.getApiToken());
        assertTrue(config.isDevMode());
        assertEquals("poll", config.getTransportMode());
        // A blank update.mode does not stay empty; it falls back to notify.
        assertEquals("notify", config.getUpdateMode());
        // Loading an existing file must not rewrite it; the content stays exactly as it was
        // written.
        assertEquals("api.token= abc123 \ndev.mode=TRUE\ntransport.mode=poll\nupdate.mode=  \n", Files.readString(file));
    }
}
