/*
 * Runs the built plugin jar twice in a separate JVM host process, configured for install mode and
 * poll transport, against a LoopbackServer that serves both the version list and the file. Replies
 * are queued as list, tampered bytes, list, real bytes. The first start therefore downloads a file
 * whose hash does not match and must leave the old jar alone; the second downloads the matching
 * file and must replace the old jar with the new one. The API address points at port 1, where
 * nothing is expected to listen.
 */
package eu.mc.sync.update;

import static eu.mc.sync.test.TestPlatform.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.mc.sync.test.LoopbackServer;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** update.mode install, with the built plugin jar in plugins/ of the stand-in host. */
class UpdateInstallIT {

    /** Starts the host on the plugin jar, waits for the given log, then types stop. */
    private static String runServer(String catalogUrl, Path jar, String awaited) throws Exception {
        // The host jar is found from where the JavaPlugin class was loaded, so the host must be on
        // the test classpath.
        String host = new File(JavaPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // The child uses the same Java installation; both addresses go in as system properties,
        // and merged stderr lands in the same captured output.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dmcsync.modrinth.url=" + catalogUrl + "/v2", "-Dmcsync.api.url=http://127.0.0.1:1/v1",
                "-jar", host, jar.toString()).redirectErrorStream(true).start();
        // StringBuffer because the reader thread appends while the test thread searches; each byte
        // is appended as a char, which keeps ASCII log text intact.
        StringBuffer output = new StringBuffer();
        Thread reader = new Thread(() -> {
            try (InputStream in = server.getInputStream()) {
                in.transferTo(new OutputStream() {
                    @Override
                    public void write(int b) {
                        output.append((char) b);
                    }
                });
            } catch (Exception ignored) {
                // The process ended.
            }
        });
        reader.start();
        // "stop" is sent even if the awaited text never came, so the process ends and its output
        // can serve as the failure message.
        boolean seen = waitFor(() -> output.indexOf(awaited) >= 0, 20000);
        server.getOutputStream().write("stop\n".getBytes(StandardCharsets.UTF_8));
        server.getOutputStream().close();
        // The exit is checked before seen, so a host that hangs also reports its output; join then
        // makes sure all output was read.
        assertTrue(server.waitFor(30, TimeUnit.SECONDS), output.toString());
        reader.join();
        assertTrue(seen, output.toString());
        assertTrue(output.indexOf("MC-Sync disabled") >= 0, output.toString());
        return output.toString();
    }

    @Test
    void theCheckedJarIsStagedForTheNextStart(@TempDir Path plugins) throws Exception {
        // The jar is copied under a 1.0.0 name so the installer sees an older jar running from
        // this folder.
        Path running = Files.copy(Path.of(System.getProperty("plugin.jar")), plugins.resolve("mc-sync-1.0.0.jar"));
        Files.createDirectories(plugins.resolve("MC-Sync"));
        Files.writeString(plugins.resolve("MC-Sync/config.yml"), "update:\n  mode: install\ntransport:\n  mode: poll\n");
        String build = "the 1.1.0 build";
        try (LoopbackServer catalog = new LoopbackServer()) {
            String release = "[{\"version_number\":\"1.1.0\",\"version_type\":\"release\",\"files\":[{\"url\":\""
                    + catalog.url() + "/files/mc-sync-1.1.0.jar\",\"filename\":\"mc-sync-1.1.0.jar\",\"hashes\":"
                    + "{\"sha512\":\"" + UpdateInstallerTest.sha512(build.getBytes(StandardCharsets.UTF_8)) + "\"}}]}]";
            // Each run asks for the list and then downloads the file, taking two replies: the
            // first run gets the tampered bytes, the second the build whose hash is in the list.
            catalog.reply(200, release).reply(200, "a tampered build").reply(200, release).reply(200, build);

            runServer(catalog.url(), running, "konnte nicht eingespielt werden");
            // After the failed run only the config folder and the old jar are present.
            assertEquals(List.of("MC-Sync", "mc-sync-1.0.0.jar"), list(plugins));

            runServer(catalog.url(), running, "liegt bereit");
            assertEquals(List.of("MC-Sync", "mc-sync-1.1.0.jar"), list(plugins));
            assertEquals(build, Files.readString(plugins.resolve("mc-sync-1.1.0.jar")));
            // The fourth request, the second download, went to the file URL named in the list.
            assertEquals("/files/mc-sync-1.1.0.jar", catalog.requests.get(3).path());
        }
    }

    private static List<String> list(Path folder) throws Exception {
        try (var files = Files.list(folder)) {
            // Sorted so the comparison does not depend on the file system's listing order.
            return files.map(path -> path.getFileName().toString()).sorted().toList();
        }
    }
}
