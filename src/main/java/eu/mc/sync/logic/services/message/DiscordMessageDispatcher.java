package eu.mc.sync.logic.services.message;

import eu.mc.sync.logic.model.rest.DiscordMessageTO;
import eu.mc.sync.platform.PlatformAdapter;

/**
 * Hands a message from Discord to the players; poll and stream share one instance.
 */
public class DiscordMessageDispatcher {
    private final PlatformAdapter platform;

    public DiscordMessageDispatcher(PlatformAdapter platform) {
        this.platform = platform;
    }

    public void dispatch(DiscordMessageTO message) {
        // Players see only the text; created is not passed on.
        platform.broadcast(message.getMessage());
    }
}
