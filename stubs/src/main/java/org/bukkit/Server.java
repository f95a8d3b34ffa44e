// Stand-in for the Bukkit API: only what MC-Sync calls. Not Bukkit itself.
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

import java.util.Collection;

public class Server {
    private final Collection<Player> onlinePlayers;
    private final PluginManager pluginManager = new PluginManager();

    /** The host owns the collection and adds the players who join. */
    public Server(Collection<Player> onlinePlayers) {
        this.onlinePlayers = onlinePlayers;
    }

    /**
     * Mutable here; Bukkit's view is read-only.
     */
    public Collection<? extends Player> getOnlinePlayers() {
        return onlinePlayers;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }
}
