/*
 * Emits one spawn at each fixed offset from the anchor on every tick that passes the base timing
 * gate; the tick value is not used.
 */
package in.ixvevan.labaide.effect.animation;

import in.ixvevan.labaide.effect.runtime.playback.EffectExecutionContext;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.util.Vector;

final class StaticParticleLayer extends BaseParticleLayer {

  private final ParticleSettings settings;
  private final List<Vector> offsets;

  StaticParticleLayer(String name, long durationTicks, long intervalTicks, boolean loop,
      ParticleSettings settings, List<Vector> offsets) {
    super(name, durationTicks, intervalTicks, loop);
    this.settings = settings;
    this.offsets = offsets;
  }

  @Override
  protected void spawn(long tick, EffectExecutionContext context) {
    // An empty offsets list spawns nothing; the factory supplies at least one offset when none are
    // configured.
    for (Vector offset : offsets) {
      Location location = context.anchor().clone().add(offset);
      settings.spawn(location);
    }
  }
}
