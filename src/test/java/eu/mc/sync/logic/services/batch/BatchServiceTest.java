/*
 * Drives a BatchService against a LoopbackServer scripted to answer 503, then 403, then 200 for
 * every later request. A batch that gets a retryable status must be resent with the same batch id
 * and the same body. A batch that gets a discarding status must not be resent, so the next
 * interaction goes out under a new id and without the earlier text.
 */
package eu.mc.sync.logic.services.batch;

import static eu.mc.sync.test.TestPlatform.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.rest.DiscordApi;
import eu.mc.sync.test.LoopbackServer;
import eu.mc.sync.test.TestPlatform;

import org.junit.jupiter.api.Test;

import java.util.List;

class BatchServiceTest {

    @Test
    void aFailedBatchIsRetriedUnderItsIdAndADiscardedOneIsDropped() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            System.setProperty("mcsync.api.url", server.url() + "/v1");
            // The order is deliberate: after the third reply the server keeps repeating 200, so
            // any extra resend of either batch would show up as a fourth recorded request.
            server.reply(503, "{}").reply(403, "{}").reply(200, "{}");
            TestPlatform platform = new TestPlatform("secret", "poll", "off");
            BatchService batches = new BatchService(new DiscordApi(platform), platform);
            List<LoopbackServer.Request> sent = server.requests;

            batches.queueInteraction(new InteractionTO("chat", "Steve", "one"));
            // The first tick, after 3 s, gets 503; the retry, due 3 s later, goes out on the tick
            // after that and gets 403.
            assertTrue(waitFor(() -> sent.size() == 2, 11000));
            // This is queued only after the 403 has arrived, so its batch should hold "two" alone;
            // the later check that the third body lacks "one" proves the discarded batch was
            // dropped.
            batches.queueInteraction(new InteractionTO("chat", "Steve", "two"));
            assertTrue(waitFor(() -> sent.size() == 3, 5000));
            batches.shutdown();

            // The same id header and the same body on the first two requests show that the 503
            // retry resent the stored batch rather than building a new one.
            assertEquals(sent.get(0).header("X-MCSync-Batch-Id"), sent.get(1).header("X-MCSync-Batch-Id"));
            assertEquals(sent.get(0).text(), sent.get(1).text());
            assertNotEquals(sent.get(1).header("X-MCSync-Batch-Id"), sent.get(2).header("X-MCSync-Batch-Id"));
            assertFalse(sent.get(2).text().contains("one"), sent.get(2).text());
            // Three requests in all: the original, one retry and the new batch, with no resend
            // after the 403.
            assertEquals(3, sent.size());
        }
    }
}
