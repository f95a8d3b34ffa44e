/*
 * Tests how the API client's sendInteractionBatch maps HTTP statuses to a SendOutcome, and when it
 * gzips the body. One LoopbackServer is shared by every test in the class. Before each test the
 * ApiCapabilities state and the recorded requests are cleared, so a protocol version seen in one
 * test cannot carry into the next. The batchOf helper builds batches whose JSON has an exact
 * length, which lets the tests probe the gzip threshold at 1024.
 */
package eu.mc.sync.rest.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.rest.DiscordApi;
import eu.mc.sync.test.LoopbackServer;
import eu.mc.sync.test.TestPlatform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.util.List;

class InteractionBatchServiceTest {
    /**
     * Started once for the class, so its reply queue and its repeated last reply carry over
     * between tests; each test therefore queues its own replies before sending.
     */
    private static LoopbackServer server;
    private final DiscordApi api = new DiscordApi(new TestPlatform("secret", "poll", "off"));

    @BeforeAll
    static void startServer() throws Exception {
        server = new LoopbackServer();
        System.setProperty("mcsync.api.url", server.url() + "/v1");
    }

    @BeforeEach
    void forgetWhatWasSeen() {
        // ApiCapabilities is static, and the protocol version it has seen decides whether bodies
        // are gzipped, so it must be forgotten between tests.
        ApiCapabilities.reset();
        server.requests.clear();
    }

    /** A batch whose JSON body has exactly the given length. */
    private static List<InteractionTO> batchOf(int bytes) {
        // frame is the JSON length of a one-entry batch with an empty message. For bytes 100 the
        // message gets 100 - frame copies of "x", and since "x" needs no escaping the body is
        // exactly 100 characters; a bytes value below frame makes repeat throw.
        int frame = new Gson().toJson(List.of(new InteractionTO("chat", "Steve", ""))).length();
        return List.of(new InteractionTO("chat", "Steve", "x".repeat(bytes - frame)));
    }

    /**
     * Takes the last recorded request as the one this call produced, which holds because nothing
     * else talks to the server during these tests.
     */
    private LoopbackServer.Request send(List<InteractionTO> batch, SendOutcome expected) {
        assertEquals(expected, api.sendInteractionBatch(batch, "batch-1"));
        return server.requests.get(server.requests.size() - 1);
    }

    @ParameterizedTest
    @CsvSource({"200, DELIVERED", "403, DISCARD", "418, DISCARD", "429, RETRY_LATER", "503, RETRY_LATER"})
    void theStatusDecidesTheOutcome(int status, SendOutcome expected) throws Exception {
        server.reply(status, "{}");
        LoopbackServer.Request request = send(batchOf(100), expected);
        assertEquals("POST", request.method());
        assertEquals("/v1/messages", request.path());
        assertEquals("Bearer secret", request.header("Authorization"));
        assertEquals("batch-1", request.header("X-MCSync-Batch-Id"));
    }

    @Test
    void largeBodiesAreGzippedAfterProtocol2AndPlainAfterARefusal() throws Exception {
        // The protocol header comes on this reply, so the request that receives it is still sent
        // before any protocol is known and stays plain at 2000 bytes; later requests get the same
        // reply again, header included.
        server.reply(200, "{}", "X-MCSync-Protocol", "2");
        assertFalse(send(batchOf(2000), SendOutcome.DELIVERED).gzipped(), "no protocol seen yet");
        // 1023 stays plain while 1024 is gzipped, so compression starts at a body of 1024
        // characters once protocol 2 has been seen.
        assertFalse(send(batchOf(1023), SendOutcome.DELIVERED).gzipped());
        LoopbackServer.Request large = send(batchOf(1024), SendOutcome.DELIVERED);
        assertTrue(large.gzipped());
        // text() unzips the body, so equality with the plain JSON proves the compressed request
        // carries the same batch.
        assertEquals(new Gson().toJson(batchOf(1024)), large.text());

        // The 415 answers a gzipped request and yields RETRY_LATER; the next send of the same size
        // goes out plain, so the refusal switches compression off.
        server.reply(415, "{}").reply(200, "{}");
        assertTrue(send(batchOf(2000), SendOutcome.RETRY_LATER).gzipped());
        assertFalse(send(batchOf(2000), SendOutcome.DELIVERED).gzipped());
    }
}
