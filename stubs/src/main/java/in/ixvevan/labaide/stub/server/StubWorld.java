// Stand-in for the Paper (Minecraft) server that loads a plugin: it schedules and records, nothing more.
package in.ixvevan.labaide.stub.server;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;

/** A world that records each particle spawn instead of showing it. */
public final class StubWorld implements World {
    /** One recorded spawn call. */
    public record SpawnedParticle(Particle particle, Location location, int count) {
    }

    private final List<SpawnedParticle> particles = new ArrayList<>();

    @Override
    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        particles.add(new SpawnedParticle(particle, location.clone(), count));
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data, boolean force) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra);
    }

    public List<SpawnedParticle> particles() {
        return particles;
    }
}
