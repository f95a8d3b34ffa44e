/*
 * Tests the message poll, which fetches pending messages, broadcasts them oldest first and returns
 * the delay before the next poll as read from the X-MCSync-Poll-After header. Five scripted
 * replies try a normal value, zero, an unreadable value, an error status carrying the header, and
 * a reply without the header.
 */
package eu.mc.sync.rest.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.mc.sync.rest.DiscordApi;
import eu.mc.sync.test.LoopbackServer;
import eu.mc.sync.test.TestPlatform;

import org.junit.jupiter.api.Test;

import java.util.List;

class MessageServiceTest {

    @Test
    void messagesGoOutOldestFirstAndThePollFollowsTheBackend() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            System.setProperty("mcsync.api.url", server.url() + "/v1");
            TestPlatform platform = new TestPlatform("secret", "poll", "off");
            DiscordApi api = new DiscordApi(platform);
            // The messages come out of order, two share a timestamp and one has none; the expected
            // order a, b1, b2, c, d shows sorting by created time, with ties kept in arrival order
            // and the undated message last.
            server.reply(200, "[{\"message\":\"c\",\"created\":\"2026-01-01T10:00:03\"},{\"message\":\"d\"},"
                    + "{\"message\":\"a\",\"created\":\"2026-01-01T10:00:01\"},"
                    + "{\"message\":\"b1\",\"created\":\"2026-01-01T10:00:02\"},"
                    + "{\"message\":\"b2\",\"created\":\"2026-01-01T10:00:02\"}]", "X-MCSync-Poll-After", "12")
                    .reply(200, "[]", "X-MCSync-Poll-After", "0")
                    .reply(200, "[]", "X-MCSync-Poll-After", "soon")
                    .reply(503, "busy", "X-MCSync-Poll-After", "30")
                    .reply(200, "[]");

            assertEquals(12, api.broadcastMessagesFromDiscord());
            assertEquals(List.of("a", "b1", "b2", "c", "d"), platform.broadcasts);
            // Zero and "soon" both give 5; a 503 still honours its header's 30; the final reply,
            // which has no header, gives 5 again.
            assertEquals(5, api.broadcastMessagesFromDiscord());
            assertEquals(5, api.broadcastMessagesFromDiscord());
            assertEquals(30, api.broadcastMessagesFromDiscord());
            assertEquals(5, api.broadcastMessagesFromDiscord());
            // The poll uses the singular /v1/message path, distinct from the /v1/messages path
            // that batches are posted to.
            assertEquals("/v1/message", server.requests.get(0).path());
        }
    }
}
