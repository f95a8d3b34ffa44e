/*
 * Answers the shared logic's platform questions from the plugin's Bukkit config and logger, with a
 * fixed default for each missing setting, and hands broadcasts to BukkitCompat.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.bukkit.compat.BukkitCompat;
import eu.mc.sync.platform.PlatformAdapter;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitPlatformAdapter implements PlatformAdapter {
    private final JavaPlugin plugin;

    public BukkitPlatformAdapter(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getApiToken() {
        // An unset token yields an empty string, not null; unlike FileConfig, there is no
        // placeholder check or environment fallback here.
        return plugin.getConfig().getString("api.token", "");
    }

    @Override
    public void logInfo(String message) {
        plugin.getLogger().info(message);
    }

    @Override
    public void logSevere(String message) {
        plugin.getLogger().severe(message);
    }

    @Override
    public void broadcast(String message) {
        BukkitCompat.broadcast(plugin.getServer(), message);
    }

    @Override
    public boolean getDevMode() {
        return plugin.getConfig().getBoolean("dev.mode", false);
    }

    @Override
    public String getTransportMode() {
        // The raw value is returned untrimmed, and a blank entry is not replaced by "auto" here.
        return plugin.getConfig().getString("transport.mode", "auto");
    }

    @Override
    public String getUpdateMode() {
        return plugin.getConfig().getString("update.mode", "notify");
    }
}
