// Stand-in for Paper's API (org.bukkit): only the members this project calls, not Paper itself.
package org.bukkit;

/** The volume category a sound plays in. */
public enum SoundCategory {
    MASTER
}
