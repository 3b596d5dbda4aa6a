package in.ixvevan.labaide.effect.animation;

import in.ixvevan.labaide.effect.runtime.playback.EffectExecutionContext;

/** Represents a timed collection of particles. */
public interface ParticleLayer {

  String name();

  long durationTicks();

  /**
   * Spawning happens only on ticks that are multiples of this value.
   */
  long intervalTicks();

  /**
   * Whether playback repeats past durationTicks.
   */
  boolean loop();

  /**
   * Spawn particles associated with the provided tick.
   *
   * @param tick current tick.
   * @param context execution context.
   */
  void tick(long tick, EffectExecutionContext context);
}
