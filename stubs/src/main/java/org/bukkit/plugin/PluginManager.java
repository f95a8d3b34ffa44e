// Stand-in for the Bukkit API: only what MC-Sync calls, and callEvent for the host. Not Bukkit itself.
package org.bukkit.plugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginManager {
    private final List<Object[]> handlers = new CopyOnWriteArrayList<>();

    /** Each @EventHandler method with one parameter later gets the events of that type. */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods; Bukkit takes private ones too.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                // Listener classes may be private, as the plugin's own are.
                method.setAccessible(true);
                handlers.add(new Object[] {listener, method});
            }
        }
    }

    /** Hands the event to every handler whose parameter type it matches. */
    public void callEvent(Object event) {
        for (Object[] handler : handlers) {
            Method method = (Method) handler[1];
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(handler[0], event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // Bukkit logs this and continues.
                    throw new IllegalStateException("Handler " + method + " failed", e);
                }
            }
        }
    }
}
