/*
 * Starts the Bukkit entry point once through BukkitHost with a fresh plugin folder and three typed
 * console lines. It then checks the config.yml written on first start, the enable and disable log
 * records, that the chat line reached the plugin, and that nothing was printed to the console.
 * Both backend URLs are set as system properties before the host runs, so the plugin reads them on
 * enable.
 */
package eu.mc.sync.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.BukkitHost;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

class BukkitEntrypointTest {

    @Test
    void firstStartWritesTheConfigAndTakesTypedLines(@TempDir File plugins) throws Exception {
        // Nothing answers on port 1, so the poll and the update check fail at once.
        System.setProperty("mcsync.api.url", "http://127.0.0.1:1/v1");
        System.setProperty("mcsync.modrinth.url", "http://127.0.0.1:1/v2");
        // CopyOnWriteArrayList lets the plugin's background threads add records while the test
        // thread reads the list.
        List<String> logs = new CopyOnWriteArrayList<>();
        Logger.getLogger("MC-Sync").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Only the level and the message text are kept, which is why the checks below
                // compare strings such as INFO MC-Sync enabled.
                logs.add(record.getLevel() + " " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        File dataFolder = new File(plugins, "MC-Sync");

        // The typed lines join a player, make that player chat and then stop the server; the
        // checks below look at the state after the run returns.
        BukkitHost.run(new BukkitEntrypoint(), "MC-Sync", dataFolder,
                new BufferedReader(new StringReader("join Steve\nchat Steve hello\nstop\n")),
                new PrintStream(console, true));

        FileConfiguration config = FileConfiguration.load(new File(dataFolder, "config.yml"));
        // Values are read back from the file on disk as strings, so the dev flag is compared as
        // the text false.
        assertEquals("YOUR_API_TOKEN", config.getString("api.token", null));
        assertEquals("false", config.getString("dev.mode", null));
        assertEquals("auto", config.getString("transport.mode", null));
        assertEquals("notify", config.getString("update.mode", null));
        assertTrue(logs.contains("INFO MC-Sync enabled"), logs.toString());
        // Disabling has to be the last record, so nothing may log after shutdown.
        assertEquals("INFO MC-Sync disabled", logs.get(logs.size() - 1));
        // The chat line reached the plugin: with the placeholder token its batch is dropped.
        assertTrue(logs.stream().anyMatch(line -> line.contains("API token is not configured")), logs.toString());
        // Nothing may be written to the console stream handed to the host.
        assertEquals("", console.toString());
    }
}
