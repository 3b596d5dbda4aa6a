// Stand-in for Paper's API (org.bukkit): only the members this project calls, not Paper itself.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs plugin tasks on the server's main thread, counted in ticks. */
public interface BukkitScheduler {

    /** Runs the task once, after the given number of ticks. */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    /** Runs the task after the given delay, then every period ticks until it is cancelled. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
