// Stand-in for the Bukkit API: only what MC-Sync calls. Not Bukkit itself.
package org.bukkit.entity;

import java.io.PrintStream;

/** A player of the stand-in host; what is sent to them is printed as "[to NAME] TEXT". */
public class Player {
    private final String name;
    private final PrintStream console;

    public Player(String name, PrintStream console) {
        this.name = name;
        this.console = console;
    }

    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        console.println("[to " + name + "] " + message);
    }
}
