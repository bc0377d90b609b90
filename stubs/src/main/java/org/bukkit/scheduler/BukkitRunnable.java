// Stand-in for the Bukkit server API: a task the server starts off its main thread.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    /** Runs this task on a thread of its own once delay ticks have passed. */
    public void runTaskLaterAsynchronously(JavaPlugin plugin, long delay) {
        Bukkit.getServer().schedule(() -> new Thread(this).start(), delay);
    }
}
