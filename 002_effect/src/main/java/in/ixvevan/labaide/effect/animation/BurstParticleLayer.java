/*
 * Scatters settings.count() particles at uniformly random points in a box around the anchor. The
 * box reaches radius out on X and Z and height up and down on Y; the tick value is ignored.
 */
package in.ixvevan.labaide.effect.animation;

import in.ixvevan.labaide.effect.runtime.playback.EffectExecutionContext;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;

final class BurstParticleLayer extends BaseParticleLayer {

  private final ParticleSettings settings;
  private final double radius;
  private final double height;

  BurstParticleLayer(String name, long durationTicks, long intervalTicks, boolean loop,
      ParticleSettings settings, double radius, double height) {
    super(name, durationTicks, intervalTicks, loop);
    this.settings = settings;
    this.radius = radius;
    this.height = height;
  }

  @Override
  protected void spawn(long tick, EffectExecutionContext context) {
    ThreadLocalRandom random = ThreadLocalRandom.current();
    for (int i = 0; i < settings.count(); i++) {
      // nextDouble in [0,1) maps to [-1,1) and is then scaled. For example, 0.75 gives 0.5, which
      // with radius 1.5 yields 0.75.
      double x = (random.nextDouble() * 2 - 1) * radius;
      double y = (random.nextDouble() * 2 - 1) * height;
      double z = (random.nextDouble() * 2 - 1) * radius;
      // The anchor is cloned because Location.add mutates in place and the context's anchor is
      // shared across spawns.
      Location location = context.anchor().clone().add(x, y, z);
      settings.spawn(location);
    }
  }
}
