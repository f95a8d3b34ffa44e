package eu.mc.sync.logic.model.rest;

import java.time.LocalDateTime;

/**
 * A message written on Discord, as GET /message returns it and as a stream frame carries it.
 */
public final class DiscordMessageTO {

    private String message;
    /**
     * Read from JSON as ISO-8601 text through the adapter in JsonUtils.
     */
    private LocalDateTime created;

    /**
     * Gson uses this no-argument constructor, and the fields are not final so it can fill them.
     */
    public DiscordMessageTO() {
    }

    public DiscordMessageTO(String message, LocalDateTime created) {
        this.message = message;
        this.created = created;
    }

    public String getMessage() {
        return message;
    }

    public LocalDateTime getCreated() {
        return created;
    }
}
