package eu.mc.sync.logic.model.chat;

/**
 * A chat line written by a player, independent of the platform's own event.
 */
public class ChatEvent {
    /**
     * Both values are passed to InteractionTO as they are.
     */
    private final String player;
    private final String message;

    public ChatEvent(String player, String message) {
        this.player = player;
        this.message = message;
    }

    public String getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }
}
