// Stand-in for the Bukkit API: only what MC-Sync calls. Not Bukkit itself.
package org.bukkit;

/** A key such as minecraft:story/mine_stone. */
public final class NamespacedKey {
    private final String namespace;
    private final String key;

    /**
     * No check here; Bukkit rejects invalid keys.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
