// Stand-in for Paper's API (org.bukkit): only the members this project calls, not Paper itself.
package org.bukkit.entity;

import net.kyori.adventure.audience.Audience;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;

/** An online player; chat, action bars, titles and boss bars come from Adventure's Audience. */
public interface Player extends OfflinePlayer, Audience {

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);
}
