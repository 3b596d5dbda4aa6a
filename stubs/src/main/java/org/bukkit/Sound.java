// Stand-in for Paper's API (org.bukkit): only the members this project calls, not Paper itself.
package org.bukkit;

/** Sounds; only those this project names. The key is the name in lower case with '_' read as '.'. */
public enum Sound {
    ENTITY_PLAYER_LEVELUP
}
