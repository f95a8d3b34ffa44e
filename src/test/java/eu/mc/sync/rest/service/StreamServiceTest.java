/*
 * Checks that stopping the stream and starting it again at once does not leave the old reader
 * delivering messages. The first connection serves two events, and the overridden broadcast spins
 * on "hold", keeping the first worker inside its read while stop and start happen. The second
 * connection gets a 404, which the service reports as UNSUPPORTED. Once the first worker is
 * released, "after" must never be broadcast.
 */
package eu.mc.sync.rest.service;

import static eu.mc.sync.test.TestPlatform.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.rest.stream.StreamState;
import eu.mc.sync.rest.util.JsonUtils;
import eu.mc.sync.test.LoopbackServer;
import eu.mc.sync.test.TestPlatform;

import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicBoolean;

class StreamServiceTest {

    @Test
    void aStopAndAQuickStartLeaveOneStreamReading() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            System.setProperty("mcsync.api.url", server.url() + "/v1");
            server.reply(200, "data: {\"type\":\"message\",\"seq\":1,\"message\":\"hold\"}\n\n"
                    + "data: {\"type\":\"message\",\"seq\":2,\"message\":\"after\"}\n\n", "Content-Type", "text/event-stream")
                    .reply(404, "");
            AtomicBoolean holding = new AtomicBoolean(true);
            // The override records through super.broadcast before it spins, so the wait for "hold"
            // can succeed while the worker is still stuck.
            TestPlatform platform = new TestPlatform("secret", "auto", "off") {
                @Override
                public void broadcast(String message) {
                    super.broadcast(message);
                    // Keeps the first worker busy until the second one has started and ended.
                    while ("hold".equals(message) && holding.get()) {
                        Thread.onSpinWait();
                    }
                }
            };
            StreamService stream = new StreamService(platform, JsonUtils.createGson(),
                    new HttpConnectionService(platform), new HttpResponseReader(), new DiscordMessageDispatcher(platform));

            stream.start();
            assertTrue(waitFor(() -> platform.broadcasts.contains("hold"), 5000));
            stream.stop();
            stream.start();
            // Reaching UNSUPPORTED proves the second start opened its own connection and received
            // the 404.
            assertTrue(waitFor(() -> stream.getState() == StreamState.UNSUPPORTED, 5000));
            holding.set(false);
            // The assertion passes only if the full second goes by without "after", so the
            // released first worker stopped instead of reading its next event.
            assertFalse(waitFor(() -> platform.broadcasts.contains("after"), 1000), platform.broadcasts.toString());
        }
    }
}
