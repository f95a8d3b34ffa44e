/*
 * Tests UpdateInstaller.install on a temporary plugins folder. Each call passes an AvailableUpdate
 * for 1.1.0 carrying the SHA-512 of NEW_JAR, the bytes to install, and an UpdateLocation of the
 * running jar and its folder. The result tells whether the new jar was staged, was already there,
 * or could not replace an old jar that would not go away. Bytes that fail the hash must throw and
 * leave the folder unchanged.
 */
package eu.mc.sync.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

class UpdateInstallerTest {
    private static final byte[] NEW_JAR = "the 1.1.0 build".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path plugins;

    static String sha512(byte[] bytes) throws Exception {
        // Lower-case hex, the form the catalog test expects after toUpdate; UpdateInstallIT reuses
        // this helper.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(bytes));
    }

    private UpdateInstaller.Result install(byte[] bytes, Path running) throws Exception {
        // The download URL is never contacted; the bytes are passed to install directly.
        AvailableUpdate update = new AvailableUpdate(ModVersion.parse("1.1.0"), "mc-sync-1.1.0.jar",
                "http://127.0.0.1:1/unused", sha512(NEW_JAR));
        return new UpdateInstaller().install(update, bytes, new UpdateLocation(running, plugins));
    }

    @Test
    void theNewJarReplacesTheRunningOneOnceAndOnlyWithItsHash() throws Exception {
        Path running = Files.writeString(plugins.resolve("mc-sync-1.0.0.jar"), "the 1.0.0 build");
        Path staged = plugins.resolve("mc-sync-1.1.0.jar");

        // Tampered bytes fail the hash check with an IOException, before either file is touched.
        assertThrows(IOException.class, () -> install("tampered".getBytes(StandardCharsets.UTF_8), running));
        assertTrue(Files.exists(running));
        assertFalse(Files.exists(staged));

        assertEquals(UpdateInstaller.Result.STAGED, install(NEW_JAR, running));
        // Staging removes the running jar and writes the new one under its own file name.
        assertFalse(Files.exists(running));
        assertArrayEquals(NEW_JAR, Files.readAllBytes(staged));

        // The old jar is recreated while the 1.1.0 jar is already present, so a second install
        // reports ALREADY_STAGED and leaves the old jar in place.
        Files.writeString(running, "the 1.0.0 build");
        assertEquals(UpdateInstaller.Result.ALREADY_STAGED, install(NEW_JAR, running));
        assertTrue(Files.exists(running));
    }

    @Test
    void aRunningJarThatCannotBeRemovedLeavesNothingBehind() throws Exception {
        // A folder that is not empty cannot be deleted, as a jar the JVM holds open on Windows.
        Path running = Files.createDirectories(plugins.resolve("mc-sync-1.0.0.jar"));
        Files.writeString(running.resolve("held"), "");

        // OLD_JAR_LOCKED comes with no new jar left behind, so the folder never holds both
        // versions.
        assertEquals(UpdateInstaller.Result.OLD_JAR_LOCKED, install(NEW_JAR, running));
        assertTrue(Files.exists(running));
        assertFalse(Files.exists(plugins.resolve("mc-sync-1.1.0.jar")));
    }
}
