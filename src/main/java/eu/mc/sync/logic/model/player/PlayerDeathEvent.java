package eu.mc.sync.logic.model.player;

/**
 * A player's death with the text the server shows for it.
 */
public class PlayerDeathEvent {
    private final String player;
    /**
     * This text becomes the message of a "death" interaction.
     */
    private final String deathMessage;

    public PlayerDeathEvent(String player, String deathMessage) {
        this.player = player;
        this.deathMessage = deathMessage;
    }

    public String getPlayer() {
        return player;
    }

    public String getDeathMessage() {
        return deathMessage;
    }
}
