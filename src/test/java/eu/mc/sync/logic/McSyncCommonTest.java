/*
 * Runs McSyncCommon against a ChatBackend on a local port and checks both directions. Bukkit
 * events fired through a PluginManager reach the backend in order, even when the backend starts
 * late, and Discord lines reach the platform's broadcasts both by polling and by the stream. A
 * free port is chosen once and set as the API URL before any test runs. Each test then builds its
 * own backend and core, and teardown stops both. waitFor is given a condition and a timeout in
 * milliseconds.
 */
package eu.mc.sync.logic;

import static eu.mc.sync.test.TestPlatform.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.mc.sync.bukkit.compat.BukkitCompat;
import eu.mc.sync.test.TestPlatform;

import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ChatBackend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.List;

/** The chat jobs, from the plugin's core to the chat backend stand-in and back. */
class McSyncCommonTest {
    /**
     * Static because it is set once in the BeforeAll method and shared by every test and every
     * backend restart.
     */
    private static int port;

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private ChatBackend backend;
    private McSyncCommon common;

    @BeforeAll
    static void pointAtTheBackend() throws IOException {
        // Port 0 lets the system choose a free port; the socket is closed straight away so that
        // ChatBackend can bind the same port later.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("mcsync.api.url", "http://127.0.0.1:" + port + "/v1");
    }

    @AfterEach
    void stop() {
        // The backend first: closing its end ends the stream's blocking read.
        backend.stop();
        common.shutdown();
    }

    private TestPlatform start(String transportMode) {
        // The token matches the one the backend is started with, so its requests are accepted
        // rather than refused as unauthorised.
        TestPlatform platform = new TestPlatform("secret", transportMode, "off");
        common = new McSyncCommon(platform);
        common.init();
        return platform;
    }

    private void startBackend() throws IOException {
        backend = new ChatBackend(port, "secret", new PrintStream(printed, true));
    }

    @Test
    void eventsReachTheBackendAndWaitWhileItIsDown() throws Exception {
        // The backend is not running yet, so the first send fails and the batch waits to be
        // retried.
        TestPlatform platform = start("poll");
        PluginManager events = new PluginManager();
        // The events pass through BukkitCompat's listener into the common core, as they would on a
        // real server.
        events.registerEvents(BukkitCompat.createListener(common), null);
        Player steve = new Player("Steve", System.out);
        events.callEvent(new AsyncPlayerChatEvent(steve, "hello"));
        events.callEvent(new PlayerDeathEvent(new Player("Alex", System.out), null));
        events.callEvent(new PlayerAdvancementDoneEvent(steve,
                new Advancement(new NamespacedKey("minecraft", "story/mine_stone"))));

        // Waiting for the failed send before starting the backend makes sure the delivery checked
        // below can only come from a retry.
        assertTrue(waitFor(() -> platform.logged("Error while sending interactions"), 5000), platform.logs.toString());
        startBackend();

        // The advancement was queued last, so seeing it means all three have arrived; the exact
        // text then checks their order and that none was repeated by the retries.
        assertTrue(waitFor(() -> printed.toString().contains("advancement"), 10000), platform.logs.toString());
        assertEquals("[discord] chat Steve: hello\n[discord] death Alex: Alex died\n"
                + "[discord] advancement Steve: minecraft:story/mine_stone\n", printed.toString());
    }

    @Test
    void thePollBringsDiscordLinesOldestFirst() throws Exception {
        startBackend();
        // Lines spoken before the core starts must still arrive, in the order they were said.
        backend.say("first");
        backend.say("second");
        TestPlatform platform = start("poll");

        assertTrue(waitFor(() -> platform.broadcasts.size() == 2, 5000), platform.logs.toString());
        assertEquals(List.of("first", "second"), platform.broadcasts);
        // In poll mode the stream logs that configuration has switched it off.
        assertTrue(platform.logged("Ereignisstrom per Konfiguration abgeschaltet"));
    }

    @Test
    void theStreamBringsLinesAtOnceAndReconnectsAfterARestart() throws Exception {
        startBackend();
        TestPlatform platform = start("auto");
        // The stream has to report that it is connected before a line is spoken, or the line could
        // come through the poll instead.
        assertTrue(waitFor(() -> platform.logged("Ereignisstrom steht"), 5000), platform.logs.toString());

        // The poll's next turn is seconds away, so only the stream can be this quick.
        backend.say("live");
        assertTrue(waitFor(() -> platform.broadcasts.contains("live"), 1500));

        // Stopping the backend breaks the stream; once a new backend binds the same port, the
        // stream has to connect a second time.
        backend.stop();
        startBackend();
        assertTrue(waitFor(() -> platform.logs.stream().filter(line -> line.contains("Ereignisstrom steht")).count() == 2,
                5000), platform.logs.toString());
        backend.say("after restart");
        assertTrue(waitFor(() -> platform.broadcasts.contains("after restart"), 1500));
        // live is not broadcast a second time after the reconnect, and the two lines arrive in the
        // order they were spoken.
        assertEquals(List.of("live", "after restart"), platform.broadcasts);
    }
}
