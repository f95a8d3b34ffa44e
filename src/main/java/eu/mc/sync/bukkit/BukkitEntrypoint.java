/*
 * Bukkit plugin lifecycle: on enable it writes the default config, builds and initialises the
 * shared logic over a Bukkit adapter, then registers two event listeners; on disable it shuts that
 * logic down.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.bukkit.compat.BukkitCompat;
import eu.mc.sync.logic.McSyncCommon;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitEntrypoint extends JavaPlugin {
    private McSyncCommon common;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        this.common = new McSyncCommon(new BukkitPlatformAdapter(this));
        this.common.init();
        getServer().getPluginManager().registerEvents(new CoreListener(this.common), this);
        getServer().getPluginManager().registerEvents(BukkitCompat.createListener(this.common), this);
        getLogger().info("MC-Sync enabled");
    }

    @Override
    public void onDisable() {
        // common stays null if onEnable threw before assigning it, so disable must not assume it
        // exists.
        if (this.common != null) {
            this.common.shutdown();
        }
        getLogger().info("MC-Sync disabled");
    }
}
