package eu.mc.sync.logic.service;

import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;

/**
 * Owns how messages from Discord reach this server and picks the transport.
 *
 * Unless the transport mode is "poll", the message stream is started. The
 * poll always runs and schedules itself: it slows down while the stream is
 * connected and returns to the suggested rate otherwise.
 */
public class DownstreamService {

    // Poll interval while the stream is connected.
    static final int RECONCILE_SECONDS = 60;
    static final String MODE_POLL = "poll";

    private final PlatformAdapter platform;
    private final DiscordApi api;
    private final SchedulerService scheduler;

    public DownstreamService(PlatformAdapter platform, DiscordApi api) {
        this.platform = platform;
        this.api = api;
        // Each instance owns its own scheduler, so shutdown stops only this service's polling.
        this.scheduler = new SchedulerService(platform);
    }

    /**
     * The poll starts even when the stream starts, so messages are still fetched if the stream
     * never connects.
     */
    public void start() {
        if (streamAllowed()) {
            api.startMessageStream();
        } else if (platform.getDevMode()) {
            platform.logInfo("Ereignisstrom per Konfiguration abgeschaltet, es wird abgefragt.");
        }
        scheduler.startMessageFetching(new SchedulerService.SelfSchedulingTask() {
            @Override
            public int runAndSuggestDelaySeconds() {
                return fetchOnce();
            }
        });
    }

    public void shutdown() {
        scheduler.shutdown();
        // The scheduler is stopped first so no poll runs after the stream is closed.
        api.stopMessageStream();
    }

    private int fetchOnce() {
        // The fetch always happens; only the delay before the next one depends on the stream.
        int suggested = api.broadcastMessagesFromDiscord();
        // While the stream is connected the poll only reconciles, so the next
        // one can wait; otherwise the suggested delay is used.
        return api.isMessageStreamConnected() ? RECONCILE_SECONDS : suggested;
    }

    private boolean streamAllowed() {
        String mode = platform.getTransportMode();
        // Only "poll", in any case and with spaces ignored, turns off the stream; null, blank or
        // unknown modes keep it on.
        return mode == null || !MODE_POLL.equalsIgnoreCase(mode.trim());
    }
}
