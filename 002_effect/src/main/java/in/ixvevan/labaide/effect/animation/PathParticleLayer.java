/*
 * Moves one particle along precomputed sample points. On each spawn tick, the tick is turned into
 * a progress fraction using speed and duration, passed through the easing function, and mapped to
 * the nearest sample. Closed paths also emit at the first point when the last one is reached.
 */
package in.ixvevan.labaide.effect.animation;

import in.ixvevan.labaide.effect.runtime.playback.EffectExecutionContext;
import in.ixvevan.labaide.effect.util.EasingFunctions;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.util.Vector;

final class PathParticleLayer extends BaseParticleLayer {

  private final List<Vector> samples;
  private final boolean closed;
  private final double speed;
  private final EasingFunctions.Easing easing;
  private final ParticleSettings settings;

  PathParticleLayer(String name, long durationTicks, long intervalTicks, boolean loop,
      List<Vector> samples, boolean closed, double speed, EasingFunctions.Easing easing,
      ParticleSettings settings) {
    super(name, durationTicks, intervalTicks, loop);
    this.samples = samples;
    this.closed = closed;
    this.speed = speed;
    this.easing = easing;
    this.settings = settings;
  }

  @Override
  protected void spawn(long tick, EffectExecutionContext context) {
    if (samples.isEmpty()) {
      return;
    }
    // Raw progress is tick times speed over duration, capped at 1. Tick 30, speed 1 and duration
    // 120 give 0.25. Because looping ticks are wrapped, progress restarts each loop.
    double progress = easing.apply(Math.min(1.0, tick * speed / durationTicks()));
    // Rounds to the nearest sample: 25 samples at progress 0.25 give index 6. The min keeps an
    // easing result above 1 in range.
    int index = Math.min(samples.size() - 1, (int) Math.round(progress * (samples.size() - 1)));
    Vector offset = samples.get(index);
    Location location = context.anchor().clone().add(offset);
    settings.spawn(location);
    // At the final sample, the first point is emitted as well so the seam of a closed path is
    // drawn.
    if (closed && index == samples.size() - 1) {
      settings.spawn(context.anchor().clone().add(samples.getFirst()));
    }
  }
}
