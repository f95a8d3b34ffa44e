package eu.mc.sync.logic;

import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.service.DownstreamService;
import eu.mc.sync.logic.services.batch.BatchService;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;
import eu.mc.sync.rest.util.JsonUtils;
import eu.mc.sync.update.UpdateService;

/**
 * The platform-independent core: wires the services on init and turns the platform's events into
 * interactions for Discord.
 */
public class McSyncCommon {
    private final PlatformAdapter platform;
    private BatchService batchService;
    private DownstreamService downstreamService;

    public McSyncCommon(PlatformAdapter platform) {
        this.platform = platform;
    }

    /**
     * Must run before any on* method or shutdown(), since those use the services created here; a
     * second call creates a second set of services.
     */
    public void init() {
        // One DiscordApi instance is shared by sending and fetching.
        DiscordApi api = new DiscordApi(platform);
        this.batchService = new BatchService(api, platform);
        this.downstreamService = new DownstreamService(platform, api);
        this.downstreamService.start();
        // The update check gets its own Gson from JsonUtils, and init does not wait for its
        // result.
        new UpdateService(platform, JsonUtils.createGson()).checkInBackground();
    }

    /** May be called from any thread, as the chat event can fire off the main thread. */
    public void onChat(ChatEvent event) {
        // The three handlers differ only in the type and in which text becomes the message.
        batchService.queueInteraction(new InteractionTO(InteractionTO.TYPE_CHAT, event.getPlayer(), event.getMessage()));
    }

    public void onDeath(PlayerDeathEvent event) {
        batchService.queueInteraction(new InteractionTO(InteractionTO.TYPE_DEATH, event.getPlayer(),
                event.getDeathMessage()));
    }

    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        batchService.queueInteraction(new InteractionTO(InteractionTO.TYPE_ADVANCEMENT, event.getPlayer(),
                event.getAdvancement()));
    }

    /** Stops fetching first, then sends what is still queued. */
    public void shutdown() {
        downstreamService.shutdown();
        batchService.shutdown();
    }
}
