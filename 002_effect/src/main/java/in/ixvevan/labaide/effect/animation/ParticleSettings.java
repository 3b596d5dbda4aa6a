package in.ixvevan.labaide.effect.animation;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.util.Vector;

/** What one layer spawns at each of its points: particle type, count, spread, speed and force. */
final class ParticleSettings {

  private final Particle particle;
  private final int count;
  private final Vector offset;
  private final double speed;
  private final boolean force;

  ParticleSettings(Particle particle, int count, Vector offset, double speed, boolean force) {
    this.particle = particle;
    this.count = count;
    this.offset = offset;
    this.speed = speed;
    this.force = force;
  }

  int count() {
    return count;
  }

  /**
   * Spawns count particles at the location in its world, the offset as spread and the speed as
   * extra. A location without a world spawns nothing.
   */
  void spawn(Location location) {
    World world = location.getWorld();
    if (world == null) {
      return;
    }
    world.spawnParticle(particle, location, count, offset.getX(), offset.getY(), offset.getZ(), speed,
        null, force);
  }
}
