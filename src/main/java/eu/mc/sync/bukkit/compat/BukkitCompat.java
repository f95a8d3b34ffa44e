/*
 * Bridges Bukkit to the shared logic. A listener turns chat, death and advancement events into the
 * logic's own model events, keyed by player name, and a static helper sends a message to every
 * online player. The class is a static utility, and the listener type is reached only through
 * createListener.
 */
package eu.mc.sync.bukkit.compat;

import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.model.chat.ChatEvent;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;

/**
 * Bukkit glue: subscribes to Bukkit chat, death and advancement events and
 * broadcasts plain strings to all online players.
 */
public final class BukkitCompat {

    private BukkitCompat() {
    }

    public static Listener createListener(McSyncCommon common) {
        return new BukkitListener(common);
    }

    public static void broadcast(Server server, String message) {
        for (Player player : server.getOnlinePlayers()) {
            player.sendMessage(message);
        }
    }

    private static final class BukkitListener implements Listener {
        private final McSyncCommon common;

        private BukkitListener(McSyncCommon common) {
            this.common = common;
        }

        @EventHandler
        public void onChat(AsyncPlayerChatEvent event) {
            // AsyncPlayerChatEvent may fire off the main server thread, so common.onChat can be
            // called from a chat thread.
            this.common.onChat(new ChatEvent(event.getPlayer().getName(), event.getMessage()));
        }

        @EventHandler
        public void onDeath(PlayerDeathEvent event) {
            String deathMessage = event.getDeathMessage();
            // Another plugin may clear the death message; a fallback such as "Steve died" is then
            // built from the player's name.
            if (deathMessage == null) {
                deathMessage = event.getEntity().getName() + " died";
            }
            this.common.onDeath(new eu.mc.sync.logic.model.player.PlayerDeathEvent(event.getEntity().getName(),
                    deathMessage));
        }

        @EventHandler
        public void onAdvancement(PlayerAdvancementDoneEvent event) {
            // The namespaced key, such as minecraft:story/mine_stone, is sent rather than a
            // display title.
            String achievement = event.getAdvancement().getKey().toString();
            this.common.onAdvancement(new eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent(
                    event.getPlayer().getName(), achievement));
        }
    }
}
