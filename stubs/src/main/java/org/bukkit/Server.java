// Stand-in for Paper's API (org.bukkit): only the members this project calls, not Paper itself.
package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

/** The server that hosts plugins. */
public interface Server {

    BukkitScheduler getScheduler();
}
