/*
 * Places particles evenly around a circle of the given radius in the XZ plane around the anchor.
 * The ring rotates by angularVelocity degrees per tick. Y follows the sine of the same angle, so
 * the ring is tilted rather than flat.
 */
package in.ixvevan.labaide.effect.animation;

import in.ixvevan.labaide.effect.runtime.playback.EffectExecutionContext;

import org.bukkit.Location;

final class OrbitParticleLayer extends BaseParticleLayer {

  private final ParticleSettings settings;
  private final double radius;
  private final double verticalAmplitude;
  private final double angularVelocity;
  private final int samples;

  OrbitParticleLayer(String name, long durationTicks, long intervalTicks, boolean loop,
      ParticleSettings settings, double radius, double verticalAmplitude,
      double angularVelocity, int samples) {
    super(name, durationTicks, intervalTicks, loop);
    this.settings = settings;
    this.radius = radius;
    this.verticalAmplitude = verticalAmplitude;
    this.angularVelocity = angularVelocity;
    // Clamped to at least 1 so the 360/samples spacing stays finite.
    this.samples = Math.max(1, samples);
  }

  @Override
  protected void spawn(long tick, EffectExecutionContext context) {
    for (int i = 0; i < samples; i++) {
      // Angle in degrees is tick times velocity plus even spacing. For tick 10, velocity 8, 32
      // samples and i 4, this gives 80 + 45 = 125 degrees.
      double angle = Math.toRadians(tick * angularVelocity + (360.0 / samples) * i);
      double x = Math.cos(angle) * radius;
      double z = Math.sin(angle) * radius;
      // Using sin like z means the ring peaks where z is largest and dips where z is smallest.
      double y = Math.sin(angle) * verticalAmplitude;
      Location location = context.anchor().clone().add(x, y, z);
      settings.spawn(location);
    }
  }
}
