/*
 * Turns a configured step definition into a concrete effect action. create reads the timing
 * fields, resolves the type through EffectActionType.fromKey, and dispatches to a per-type builder
 * that pulls options through an OptionReader wrapped around the step's options. Enum options are
 * trimmed and upper-cased before valueOf. Particle and sound names are lowercased, converted to
 * keys by toKey and looked up in Bukkit registries, and unknown names throw
 * IllegalArgumentException.
 */
package in.ixvevan.labaide.effect.runtime.actions;

import in.ixvevan.labaide.effect.config.EffectStepDefinition;
import in.ixvevan.labaide.effect.runtime.EffectAction;
import in.ixvevan.labaide.effect.runtime.EffectActionType;
import in.ixvevan.labaide.effect.util.OptionReader;

import java.util.Locale;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.util.Vector;

public final class EffectActionFactory {
    public EffectAction create(final EffectStepDefinition definition) {
        final OptionReader reader = new OptionReader(definition.getOptions());
        // A missing delay or duration counts as zero ticks.
        final long delay = definition.getDelayTicks() == null ? 0L : definition.getDelayTicks();
        final long duration = definition.getDurationTicks() == null ? 0L : definition.getDurationTicks();
        final EffectActionType type = EffectActionType.fromKey(definition.getType());
        // The switch expression has no default branch, so each new EffectActionType constant needs
        // a matching case here.
        return switch (type) {
            case PARTICLE -> createParticle(definition, reader, delay);
            // Chat and action-bar steps pass the step name as the fallback message text.
            case CHAT -> new ChatEffectAction(definition.getName(), delay, reader.readString("message", definition.getName()));
            case ACTION_BAR -> new ActionBarEffectAction(definition.getName(), delay, reader.readString("message", definition.getName()));
            case TITLE -> createTitle(definition, reader, delay, duration);
            case BOSS_BAR -> createBossBar(definition, reader, delay, duration);
            case SOUND -> createSound(definition, reader, delay);
        };
    }

    private EffectAction createParticle(final EffectStepDefinition definition, final OptionReader reader, final long delay) {
        final String particleName = reader.readString("particle", "flame");
        final Particle particle = resolveParticle(particleName);
        final int count = reader.readInt("count", 10);
        // The offsetX, offsetY and offsetZ reads are evaluated first and assembled into the
        // fallback vector for the combined offset option.
        final Vector offset = reader.readVector("offset", new Vector(
                reader.readDouble("offsetX", 0.25D),
                reader.readDouble("offsetY", 0.25D),
                reader.readDouble("offsetZ", 0.25D)
        ));
        final double speed = reader.readDouble("speed", 0.01D);
        // Pattern text is normalised before lookup, so " spiral " selects SPIRAL, while any name
        // outside the enum makes valueOf throw IllegalArgumentException.
        final ParticleEffectAction.ParticlePattern pattern = ParticleEffectAction.ParticlePattern.valueOf(
                reader.readString("pattern", "POINT").trim().toUpperCase(Locale.ROOT)
        );
        final double radius = reader.readDouble("radius", 1.5D);
        // The points fallback follows count but never drops below 12: a count of 5 gives 12, and a
        // count of 30 gives 30.
        final int points = reader.readInt("points", Math.max(12, count));
        final double height = reader.readDouble("height", 2.0D);
        return new ParticleEffectAction(definition.getName(), delay, particle, count, offset, speed, pattern, radius, points, height);
    }

    private EffectAction createTitle(final EffectStepDefinition definition, final OptionReader reader,
                                     final long delay, final long duration) {
        final String title = reader.readString("title", definition.getName());
        final String subtitle = reader.readString("subtitle", "");
        final int fadeIn = reader.readInt("fadeIn", 10);
        // Stay falls back to the step duration narrowed to int, so a 60-tick duration yields a
        // 60-tick stay.
        final int stay = reader.readInt("stay", (int) duration);
        final int fadeOut = reader.readInt("fadeOut", 10);
        return new TitleEffectAction(definition.getName(), delay, duration, title, subtitle, fadeIn, stay, fadeOut);
    }

    private EffectAction createBossBar(final EffectStepDefinition definition, final OptionReader reader,
                                       final long delay, final long duration) {
        final String title = reader.readString("title", definition.getName());
        // Progress is read as a double and narrowed to the float that the boss bar takes.
        final float progress = (float) reader.readDouble("progress", 1.0D);
        final BossBar.Color color = BossBar.Color.valueOf(
                reader.readString("color", "PURPLE").trim().toUpperCase(Locale.ROOT)
        );
        final BossBar.Overlay overlay = BossBar.Overlay.valueOf(
                reader.readString("overlay", "PROGRESS").trim().toUpperCase(Locale.ROOT)
        );
        return new BossBarEffectAction(definition.getName(), delay, duration, title, progress, color, overlay);
    }

    private EffectAction createSound(final EffectStepDefinition definition, final OptionReader reader, final long delay) {
        final String soundName = reader.readString("sound", "entity.player.levelup");
        final Sound sound = resolveSound(soundName);
        // Category names go through the same trim and upper-case step as the other enum options.
        final SoundCategory category = SoundCategory.valueOf(
                reader.readString("category", "MASTER").trim().toUpperCase(Locale.ROOT)
        );
        final float volume = (float) reader.readDouble("volume", 1.0D);
        final float pitch = (float) reader.readDouble("pitch", 1.0D);
        return new SoundEffectAction(definition.getName(), delay, sound, category, volume, pitch);
    }

    private Particle resolveParticle(final String value) {
        // The registry returns null for an unknown key, and that null is turned into an exception
        // that names the raw input.
        final Particle particle = Registry.PARTICLE_TYPE.get(toKey(value));
        if (particle == null) {
            throw new IllegalArgumentException("Unknown particle: " + value);
        }
        return particle;
    }

    private Sound resolveSound(final String value) {
        final Sound sound = Registry.SOUNDS.get(toKey(value));
        if (sound == null) {
            throw new IllegalArgumentException("Unknown sound: " + value);
        }
        return sound;
    }

    private NamespacedKey toKey(final String value) {
        // Input is trimmed and lowercased, so "Flame" becomes the key minecraft:flame.
        final String normalized = (value == null ? "" : value.trim()).toLowerCase(Locale.ROOT);
        // Names containing a colon are parsed as namespace:key, and all others are placed in the
        // minecraft namespace.
        final NamespacedKey key = normalized.contains(":")
                ? NamespacedKey.fromString(normalized)
                : NamespacedKey.minecraft(normalized);
        // fromString returns null for text it cannot parse, and that case is reported with the
        // original value.
        if (key == null) {
            throw new IllegalArgumentException("Invalid namespaced key: " + value);
        }
        return key;
    }
}
