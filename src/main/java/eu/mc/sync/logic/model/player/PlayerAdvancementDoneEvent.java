package eu.mc.sync.logic.model.player;

/**
 * An advancement a player completed, given by its namespaced key.
 */
public class PlayerAdvancementDoneEvent {
    private final String player;
    /**
     * The key becomes the interaction's message, for example minecraft:story/mine_stone.
     */
    private final String advancement;

    public PlayerAdvancementDoneEvent(String player, String advancement) {
        this.player = player;
        this.advancement = advancement;
    }

    public String getPlayer() {
        return player;
    }

    public String getAdvancement() {
        return advancement;
    }
}
