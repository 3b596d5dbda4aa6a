// Stand-in for Paper's API (org.bukkit): only the members this project calls, not Paper itself.
package org.bukkit;

/** A player, online or not. */
public interface OfflinePlayer {

    Location getLocation();
}
