// Stand-in for Paper's API (org.bukkit): only the members this project calls, not Paper itself.
package org.bukkit;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.Function;

/** Looks game objects up by their namespaced key. */
public interface Registry<T> {

    /** Particles by their name in lower case: {@code minecraft:flame} finds FLAME. */
    Registry<Particle> PARTICLE_TYPE = key -> find(Particle.values(), key, Enum::name);

    /** Sounds by their name with '_' read as '.': {@code entity.player.levelup} finds ENTITY_PLAYER_LEVELUP. */
    Registry<Sound> SOUNDS = key -> find(Sound.values(), key, sound -> sound.name().replace('_', '.'));

    /** The entry with this key, or null. */
    T get(NamespacedKey key);

    private static <T> T find(T[] values, NamespacedKey key, Function<T, String> path) {
        if (!key.getNamespace().equals("minecraft")) {
            return null;
        }
        return Arrays.stream(values)
                .filter(value -> path.apply(value).toLowerCase(Locale.ROOT).equals(key.getKey()))
                .findFirst()
                .orElse(null);
    }
}
