package eu.mc.sync.rest;

import com.google.gson.Gson;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.HttpConnectionService;
import eu.mc.sync.rest.service.HttpResponseReader;
import eu.mc.sync.rest.service.InteractionBatchService;
import eu.mc.sync.rest.service.MessageService;
import eu.mc.sync.rest.service.SendOutcome;
import eu.mc.sync.rest.service.StreamService;
import eu.mc.sync.rest.util.JsonUtils;

import java.util.List;

/**
 * Platform-independent Discord-API facade.
 */
public class DiscordApi {
    private final InteractionBatchService interactionBatchService;
    private final MessageService messageService;
    private final StreamService streamService;

    /**
     * Wires the services by hand, sharing one Gson instance, connection
     * factory, response reader and dispatcher between them.
     */
    public DiscordApi(PlatformAdapter platform) {
        // The three services below receive this same instance, so they serialize and parse alike.
        Gson gson = JsonUtils.createGson();
        var connections = new HttpConnectionService(platform);
        var responseReader = new HttpResponseReader();
        var dispatcher = new DiscordMessageDispatcher(platform);

        // Each service gets the same connection factory and response reader; the two readers of
        // Discord messages also share one dispatcher.
        this.interactionBatchService = new InteractionBatchService(platform, gson, connections, responseReader);
        this.messageService = new MessageService(platform, gson, connections, responseReader, dispatcher);
        this.streamService = new StreamService(platform, gson, connections, responseReader, dispatcher);
    }

    /**
     * Sends a batch of interactions with one X-MCSync-Batch-Id.
     *
     * @param interactions the interactions to send
     * @param batchId      unique id for this batch
     * @return the outcome of the send attempt
     */
    public SendOutcome sendInteractionBatch(List<InteractionTO> interactions, String batchId) {
        // An empty or null list returns DELIVERED without any request being made.
        return interactionBatchService.sendInteractionBatch(interactions, batchId);
    }

    /**
     * Fetches Discord messages and broadcasts them to the server.
     *
     * @return the poll interval to use next, in seconds
     */
    public int broadcastMessagesFromDiscord() {
        // Blocks for the whole HTTP round trip, so the caller should not run this on a thread that
        // must stay responsive.
        return messageService.broadcastMessagesFromDiscord();
    }

    /**
     * Connects to the event stream in a background thread.
     */
    public void startMessageStream() {
        // Calling this while the stream already runs has no effect.
        streamService.start();
    }

    /** Disconnects from the event stream. */
    public void stopMessageStream() {
        streamService.stop();
    }

    /** @return true while an event stream session is open. */
    public boolean isMessageStreamConnected() {
        return streamService.isConnected();
    }
}
