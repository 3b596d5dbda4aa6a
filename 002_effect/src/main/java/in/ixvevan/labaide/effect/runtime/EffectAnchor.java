/*
 * Chooses where an effect is placed: the context's anchor location, or the first audience member's
 * location, falling back to the anchor when the audience is empty.
 */
package in.ixvevan.labaide.effect.runtime;

import in.ixvevan.labaide.effect.runtime.playback.EffectExecutionContext;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

public enum EffectAnchor {
    ORIGIN,
    TARGET_PLAYER;

    public Location resolve(EffectExecutionContext context) {
        return switch (this) {
            // Clones the location, so callers can change the result without moving the shared
            // anchor.
            case ORIGIN -> context.anchor().clone();
            case TARGET_PLAYER -> context.audience().stream()
                .findFirst()
                .map(OfflinePlayer::getLocation)
                .map(Location::clone)
                .orElseGet(() -> context.anchor().clone());
        };
    }
}
