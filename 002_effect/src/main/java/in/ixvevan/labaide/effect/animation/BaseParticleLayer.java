/*
 * Shared timing gate for particle layers. It normalizes name, duration and interval, and tick
 * decides whether the subclass's spawn runs. Subclasses only implement spawn, which receives the
 * effective (possibly wrapped) tick.
 */
package in.ixvevan.labaide.effect.animation;

import in.ixvevan.labaide.effect.runtime.playback.EffectExecutionContext;

abstract class BaseParticleLayer implements ParticleLayer {

  private final String name;
  private final long durationTicks;
  private final long intervalTicks;
  private final boolean loop;

  protected BaseParticleLayer(String name, long durationTicks, long intervalTicks, boolean loop) {
    this.name = name == null ? "layer" : name;
    // Duration and interval are clamped to at least 1, so the modulo operations in tick never
    // divide by zero.
    this.durationTicks = Math.max(1L, durationTicks);
    this.intervalTicks = Math.max(1L, intervalTicks);
    this.loop = loop;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public long durationTicks() {
    return durationTicks;
  }

  @Override
  public long intervalTicks() {
    return intervalTicks;
  }

  @Override
  public boolean loop() {
    return loop;
  }

  @Override
  public final void tick(long tick, EffectExecutionContext context) {
    if (tick < 0) {
      return;
    }
    // The bound is inclusive, so a non-looping layer with duration 20 still fires at tick 20 but
    // not at 21.
    if (!loop && tick > durationTicks) {
      return;
    }
    // Looping wraps the tick: with duration 20, tick 45 becomes 5, so the effective tick never
    // reaches the duration.
    long effectiveTick = loop ? tick % durationTicks : tick;
    // Cadence is measured on the effective tick. With interval 5, ticks 0, 5, 10 spawn, and each
    // loop restarts the pattern.
    if (effectiveTick % intervalTicks != 0) {
      return;
    }
    spawn(effectiveTick, context);
  }

  /** Implementation-specific particle spawning logic. */
  protected abstract void spawn(long tick, EffectExecutionContext context);
}
