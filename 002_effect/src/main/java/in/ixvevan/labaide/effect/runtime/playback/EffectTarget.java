/*
 * Holds the players an effect is shown to and a starting location, copying both so later changes
 * by the caller do not affect playback.
 */
package in.ixvevan.labaide.effect.runtime.playback;

import java.util.Collection;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Audience and default anchor location. Used when starting a sequence.
 */
public final class EffectTarget {
    private final List<Player> audience;
    private final Location anchor;

    public EffectTarget(Collection<Player> audience, Location anchor) {
        // A null or empty audience is rejected here rather than when a sequence is played.
        if (audience == null || audience.isEmpty()) {
            throw new IllegalArgumentException("Audience cannot be empty.");
        }
        this.audience = List.copyOf(audience);
        this.anchor = anchor.clone();
    }

    public static EffectTarget forPlayer(Player player) {
        return new EffectTarget(List.of(player), player.getLocation().clone());
    }

    public Collection<Player> audience() {
        return audience;
    }

    public Location anchor() {
        return anchor.clone();
    }
}
