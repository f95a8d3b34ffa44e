package eu.mc.sync.logic.model.rest;

/**
 * One element of the JSON array that POST /messages carries.
 *
 * type "chat" carries the chat line, "death" the death message and
 * "advancement" the advancement's key.
 */
public final class InteractionTO {

    public static final String TYPE_CHAT = "chat";
    public static final String TYPE_DEATH = "death";
    public static final String TYPE_ADVANCEMENT = "advancement";

    /**
     * These fields have no getters and Gson writes them by reflection under these names, so
     * renaming one changes the JSON.
     */
    private final String type;
    private final String player;
    private final String message;

    public InteractionTO(String type, String player, String message) {
        this.type = type;
        this.player = player;
        this.message = message;
    }
}
