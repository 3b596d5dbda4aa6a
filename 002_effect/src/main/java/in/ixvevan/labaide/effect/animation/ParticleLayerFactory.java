/*
 * Turns a ParticleLayerDefinition into a path, orbit, burst or static layer. The choice depends on
 * the definition's type, and null or unrecognized types give a static layer. Particle options are
 * read first into one ParticleSettings that the built layer uses for every spawn. Each
 * type-specific method then reads its own emitter options, falling back to fixed defaults.
 * Duration, interval and loop defaults are set once in create and passed through unchanged.
 */
package in.ixvevan.labaide.effect.animation;

import in.ixvevan.labaide.effect.config.ParticleLayerDefinition;
import in.ixvevan.labaide.effect.util.EasingFunctions;
import in.ixvevan.labaide.effect.util.OptionReader;
import in.ixvevan.labaide.effect.util.SplineUtils;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.Particle;
import org.bukkit.util.Vector;

/** Factory creating {@link ParticleLayer} implementations based on layer definitions. */
public final class ParticleLayerFactory {

  public ParticleLayer create(ParticleLayerDefinition definition) {
    OptionReader particleReader = new OptionReader(definition.getParticle());
    ParticleSettings settings = buildParticleSettings(particleReader);
    // A missing duration becomes 120 ticks; zero or negative values are later clamped to 1 by
    // BaseParticleLayer.
    long duration = definition.getDurationTicks() == null ? 120 : definition.getDurationTicks();
    long interval = definition.getIntervalTicks() == null ? 1L : definition.getIntervalTicks();
    // Looping is on only for an explicit TRUE; null counts as false.
    boolean loop = Boolean.TRUE.equals(definition.getLoop());
    // Trimming and uppercasing with Locale.ROOT lets " orbit " match ORBIT. Unknown names fall to
    // the static layer without error.
    String type = definition.getType() == null ? "STATIC" : definition.getType().trim().toUpperCase(Locale.ROOT);
    return switch (type) {
      case "PATH" -> createPathLayer(definition, settings, duration, interval, loop);
      case "ORBIT" -> createOrbitLayer(definition, settings, duration, interval, loop);
      case "BURST" -> createBurstLayer(definition, settings, duration, interval, loop);
      default -> createStaticLayer(definition, settings, duration, interval, loop);
    };
  }

  private ParticleLayer createStaticLayer(ParticleLayerDefinition definition, ParticleSettings settings,
      long duration, long interval, boolean loop) {
    OptionReader emitterReader = new OptionReader(definition.getEmitter());
    // Without an "offsets" list, the layer gets one offset straight above the anchor at "y",
    // default 0.
    List<Vector> offsets = emitterReader.readVectorList(
        "offsets",
        List.of(new Vector(0, emitterReader.readDouble("y", 0.0), 0)));
    return new StaticParticleLayer(definition.getName(), duration, interval, loop, settings, offsets);
  }

  private ParticleLayer createBurstLayer(ParticleLayerDefinition definition, ParticleSettings settings,
      long duration, long interval, boolean loop) {
    OptionReader emitterReader = new OptionReader(definition.getEmitter());
    double radius = emitterReader.readDouble("radius", 1.5);
    double height = emitterReader.readDouble("height", 1.0);
    return new BurstParticleLayer(definition.getName(), duration, interval, loop, settings, radius, height);
  }

  private ParticleLayer createOrbitLayer(ParticleLayerDefinition definition, ParticleSettings settings,
      long duration, long interval, boolean loop) {
    OptionReader emitterReader = new OptionReader(definition.getEmitter());
    double radius = emitterReader.readDouble("radius", 2.5);
    double verticalAmplitude = emitterReader.readDouble("verticalAmplitude", 0.2);
    double angularVelocity = emitterReader.readDouble("angularVelocity", 8.0);
    int samples = emitterReader.readInt("samples", 32);
    return new OrbitParticleLayer(definition.getName(), duration, interval, loop, settings, radius,
        verticalAmplitude, angularVelocity, samples);
  }

  private ParticleLayer createPathLayer(ParticleLayerDefinition definition, ParticleSettings settings,
      long duration, long interval, boolean loop) {
    OptionReader emitterReader = new OptionReader(definition.getEmitter());
    // Waypoints on the definition take precedence over emitter "waypoints". Entries that toVector
    // turns into null are dropped.
    List<Vector> waypoints = !definition.getWaypoints().isEmpty()
        ? definition.getWaypoints().stream().map(OptionReader::toVector).filter(Objects::nonNull).toList()
        : emitterReader.readVectorList("waypoints", List.of());
    boolean closed = emitterReader.readBoolean("closed", false);
    int samplesPerSegment = emitterReader.readInt("samplesPerSegment", 12);
    // Path speed and easing come from the motion options, not the emitter options.
    double speed = new OptionReader(definition.getMotion()).readDouble("speed", 1.0);
    String easingKey = new OptionReader(definition.getMotion()).readString("easing", "linear");
    // With no waypoints, one zero vector is used so the path layer emits at the anchor itself.
    List<Vector> samples = waypoints.isEmpty() ? List.of(new Vector())
        : SplineUtils.catmullRom(waypoints, samplesPerSegment, closed);
    return new PathParticleLayer(definition.getName(), duration, interval, loop, samples, closed, speed,
        EasingFunctions.fromKey(easingKey), settings);
  }

  private ParticleSettings buildParticleSettings(OptionReader reader) {
    String particleKey = reader.readString("type", "FLAME");
    // Particle.valueOf throws IllegalArgumentException for an unknown name, so create fails for
    // the whole layer.
    Particle particle = Particle.valueOf(particleKey.trim().toUpperCase(Locale.ROOT));
    int count = reader.readInt("count", 1);
    // Each axis uses its own offset key, then "spread", then 0. For example, spread 0.3 with
    // offsetY 1 gives (0.3, 1, 0.3).
    Vector offset = new Vector(reader.readDouble("offsetX", reader.readDouble("spread", 0.0)),
        reader.readDouble("offsetY", reader.readDouble("spread", 0.0)),
        reader.readDouble("offsetZ", reader.readDouble("spread", 0.0)));
    // This is the particle's own speed, separate from the path motion speed read in
    // createPathLayer.
    double speed = reader.readDouble("speed", 0.01);
    boolean force = reader.readBoolean("force", false);
    return new ParticleSettings(particle, count, offset, speed, force);
  }
}
