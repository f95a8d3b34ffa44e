/*
 * Tests StreamSession against a scripted server-sent event stream. The first open reads a comment,
 * a named hello event, multi-line data, an invalid frame and a heartbeat; only the two message
 * frames reach broadcast, and the hello's heartbeat sets the read timeout in ApiCapabilities. A
 * StreamCursor shared by every session carries the last sequence number forward, and later
 * sessions send it as Last-Event-ID. Later opens map 404, 401 and 503 to SessionOutcome values.
 */
package eu.mc.sync.rest.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.rest.service.ApiCapabilities;
import eu.mc.sync.rest.service.HttpConnectionService;
import eu.mc.sync.rest.service.HttpResponseReader;
import eu.mc.sync.rest.util.JsonUtils;
import eu.mc.sync.test.LoopbackServer;
import eu.mc.sync.test.TestPlatform;

import org.junit.jupiter.api.Test;

import java.util.List;

class StreamSessionTest {
    private final TestPlatform platform = new TestPlatform("secret", "auto", "off");
    /**
     * One cursor per test instance, handed to every session made here, so a reconnect resumes
     * where the previous session stopped.
     */
    private final StreamCursor cursor = new StreamCursor();

    private StreamSession session() {
        return new StreamSession(platform, JsonUtils.createGson(), new HttpConnectionService(platform),
                new HttpResponseReader(), new DiscordMessageDispatcher(platform), cursor);
    }

    @Test
    void framesAreAssembledAndAReconnectResumesAfterTheLastSeq() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            System.setProperty("mcsync.api.url", server.url() + "/v1");
            // The frames are a comment line, a hello with heartbeatSeconds 40, message 7 split
            // over two data lines that join into one JSON object, a "not json" frame, message 8
            // and a heartbeat; "second" still being broadcast shows the bad frame is skipped
            // without ending the read.
            server.reply(200, ": keepalive comment\n"
                    + "event: hello\ndata: {\"type\":\"hello\",\"protocol\":2,\"heartbeatSeconds\":40}\n\n"
                    + "id: 7\ndata: {\"type\":\"message\",\"seq\":7,\ndata: \"message\":\"first\"}\n\n"
                    + "data: not json\n\n"
                    + "data: {\"type\":\"message\",\"seq\":8,\"message\":\"second\"}\n\n"
                    + "data: {\"type\":\"heartbeat\"}\n\n", "Content-Type", "text/event-stream")
                    .reply(404, "")
                    .reply(401, "")
                    .reply(503, "");

            StreamSession first = session();
            assertEquals(SessionOutcome.CONNECTED, first.open());
            // The condition given never turns false, so reading ends only when the response body
            // ends.
            first.readUntilClosed(() -> true);
            assertEquals(List.of("first", "second"), platform.broadcasts);
            // A 40 s heartbeat gives 100_000 ms; together with 25 s giving 70_000 ms below, this
            // fits twice the heartbeat plus 20 s.
            assertEquals(100_000, ApiCapabilities.streamReadTimeoutMillis());

            assertEquals(SessionOutcome.UNSUPPORTED, session().open());
            assertEquals(SessionOutcome.UNAUTHORIZED, session().open());
            assertEquals(SessionOutcome.RETRY, session().open());
            assertEquals("/v1/stream", server.requests.get(0).path());
            assertEquals("text/event-stream", server.requests.get(0).header("Accept"));
            // The first connection sends no Last-Event-ID; the second sends 8, the seq of the last
            // message read, not the "id: 7" line.
            assertNull(server.requests.get(0).header("Last-Event-ID"));
            assertEquals("8", server.requests.get(1).header("Last-Event-ID"));
        }
    }

    @Test
    void theReadTimeoutFollowsTheHeartbeatWithinItsBounds() {
        // 1 s and 0 both land on the 30_000 floor, and Integer.MAX_VALUE lands on the 300_000
        // ceiling rather than wrapping when turned into milliseconds.
        ApiCapabilities.observeHeartbeat(1);
        assertEquals(30_000, ApiCapabilities.streamReadTimeoutMillis());
        ApiCapabilities.observeHeartbeat(0);
        assertEquals(30_000, ApiCapabilities.streamReadTimeoutMillis());
        ApiCapabilities.observeHeartbeat(25);
        assertEquals(70_000, ApiCapabilities.streamReadTimeoutMillis());
        ApiCapabilities.observeHeartbeat(Integer.MAX_VALUE);
        assertEquals(300_000, ApiCapabilities.streamReadTimeoutMillis());
    }
}
