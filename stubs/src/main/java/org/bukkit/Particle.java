// Stand-in for Paper's API (org.bukkit): only the members this project calls, not Paper itself.
package org.bukkit;

/** Particle types; only those this project names. */
public enum Particle {
    FLAME,
    HEART
}
