/*
 * Checks that token problems stop traffic and are logged only once. A chat backend listens on a
 * free port, expects the token "secret" and prints to a captured stream, while the platform offers
 * "wrong". After one chat event the plugin must log the token hint exactly once over several
 * seconds, and the backend must print nothing. A platform with the placeholder token then gets
 * DISCARD from a direct batch send, along with a log line naming the token as not configured.
 */
package eu.mc.sync.rest;

import static eu.mc.sync.test.TestPlatform.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.rest.service.SendOutcome;
import eu.mc.sync.test.TestPlatform;

import org.junit.jupiter.api.Test;
import standin.ChatBackend;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.List;

class TokenErrorsTest {

    @Test
    void placeholderAndRefusedTokensStopTheTraffic() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed at once so the backend can
        // bind that port number itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The API address is read from this system property, so it must be set before the plugin
        // objects are built.
        System.setProperty("mcsync.api.url", "http://127.0.0.1:" + port + "/v1");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        ChatBackend backend = new ChatBackend(port, "secret", new PrintStream(printed, true));

        TestPlatform refused = new TestPlatform("wrong", "poll", "off");
        McSyncCommon common = new McSyncCommon(refused);
        common.init();
        common.onChat(new ChatEvent("Steve", "hello"));
        // The log list is passed as the failure message so a timeout shows what was logged
        // instead.
        assertTrue(waitFor(() -> refused.logged("Please set the token"), 3000), refused.logs.toString());
        // Past the first batch and the next poll: neither asks again, so the log stays single.
        Thread.sleep(5500);
        assertEquals(1, refused.logs.stream().filter(line -> line.contains("Please set the token")).count(),
                refused.logs.toString());
        // An empty capture means the backend printed nothing during the whole run.
        assertEquals("", printed.toString());
        backend.stop();
        common.shutdown();

        // The placeholder is named as such even after a 401 has stopped all traffic.
        TestPlatform unset = new TestPlatform("YOUR_API_TOKEN", "poll", "off");
        assertEquals(SendOutcome.DISCARD, new DiscordApi(unset)
                .sendInteractionBatch(List.of(new InteractionTO("chat", "Steve", "hi")), "batch-1"));
        // The placeholder gets its own message rather than the generic token hint.
        assertTrue(unset.logged("API token is not configured"), unset.logs.toString());
    }
}
