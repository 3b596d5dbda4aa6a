// Stand-in for Paper's API (org.bukkit): only the members this project calls, not Paper itself.
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {

    /** Stops the task from running again. */
    void cancel();
}
