// Stand-in for a Minecraft server: a console host that loads one plugin jar and plays typed
// player events into it. It does the server's part for MC-Sync and no more.
package standin;

import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;

public final class BukkitHost {
    private static final String COMMANDS =
            "join NAME | chat NAME TEXT | death NAME [TEXT] | advancement NAME KEY | stop";

    private BukkitHost() {
    }

    /** java -jar bukkit-standin.jar plugins/PLUGIN.jar */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar bukkit-standin.jar plugins/PLUGIN.jar");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        File jar = new File(args[0]).getAbsoluteFile();
        Map<?, ?> description;
        try (JarFile file = new JarFile(jar);
             Reader reader = new InputStreamReader(file.getInputStream(file.getEntry("plugin.yml")),
                     StandardCharsets.UTF_8)) {
            description = new Yaml().load(reader);
        }
        String name = description.get("name").toString();
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, BukkitHost.class.getClassLoader());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.get("main").toString())
                .getDeclaredConstructor().newInstance();
        run(plugin, name, new File(jar.getParentFile(), name),
                new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }

    /** Enables the plugin, plays the typed lines into it, and disables it at "stop" or the end of input. */
    public static void run(JavaPlugin plugin, String name, File dataFolder, BufferedReader in, PrintStream console)
            throws IOException {
        List<Player> online = new CopyOnWriteArrayList<>();
        Server server = new Server(online);
        plugin.init(server, name, dataFolder);
        plugin.onEnable();
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            try {
                handle(line.trim().split(" ", 3), server, online, console);
            } catch (RuntimeException e) {
                console.println("Could not run '" + line + "' (" + e + "). Commands: " + COMMANDS);
            }
        }
        plugin.onDisable();
    }

    private static void handle(String[] words, Server server, List<Player> online, PrintStream console) {
        if (words[0].isEmpty()) {
            return;
        }
        Player player = player(words[1], online, console);
        switch (words[0]) {
            case "join":
                // A real Bukkit server also fires PlayerJoinEvent when a player joins; here join
                // only adds the player to the online list, and no listener hears of it.
                if (!online.contains(player)) {
                    online.add(player);
                }
                break;
            case "chat":
                // Bukkit fires this event off the main server thread; here it runs on the
                // console-reading thread, before the next line is read.
                server.getPluginManager().callEvent(new AsyncPlayerChatEvent(player, words[2]));
                break;
            case "death":
                server.getPluginManager().callEvent(new PlayerDeathEvent(player, words.length > 2 ? words[2] : null));
                break;
            case "advancement":
                String[] key = words[2].split(":", 2);
                NamespacedKey namespaced = key.length == 2
                        ? new NamespacedKey(key[0], key[1]) : new NamespacedKey("minecraft", key[0]);
                server.getPluginManager().callEvent(
                        new PlayerAdvancementDoneEvent(player, new Advancement(namespaced)));
                break;
            default:
                console.println("Commands: " + COMMANDS);
        }
    }

    private static Player player(String name, List<Player> online, PrintStream console) {
        for (Player player : online) {
            if (player.getName().equals(name)) {
                return player;
            }
        }
        // A name that never joined still gets a player here, so events can come from players
        // absent from getOnlinePlayers, unlike a real server.
        return new Player(name, console);
    }
}
