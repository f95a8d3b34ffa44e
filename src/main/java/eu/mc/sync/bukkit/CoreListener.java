package eu.mc.sync.bukkit;

import eu.mc.sync.logic.McSyncCommon;

import org.bukkit.event.Listener;

/**
 * The listener for events that every Bukkit version has; it handles none of its own yet, since
 * chat, deaths and advancements come through BukkitCompat's listener.
 */
public class CoreListener implements Listener {
    private final McSyncCommon common;

    /**
     * Registering this listener adds no handlers, as the class declares none; the core is only
     * stored.
     */
    public CoreListener(McSyncCommon common) {
        this.common = common;
    }
}
