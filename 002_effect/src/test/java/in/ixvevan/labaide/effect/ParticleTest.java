/*
 * Checks particle output through StubWorld's record of spawns. Each test plays a sequence called
 * fx to the player at (10, 64, -5), ticks the server and inspects the SpawnedParticle list by
 * index. Steps are covered in point, circle, spiral and burst patterns. Particle layers are
 * covered in static, burst, orbit, path and looping form, and their firings follow durationTicks
 * and intervalTicks. The play helper replaces the fixture and session fields on each call, so a
 * test that plays twice keeps only the second.
 */
package in.ixvevan.labaide.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import in.ixvevan.labaide.effect.runtime.playback.EffectPlaybackSession;
import in.ixvevan.labaide.effect.runtime.playback.EffectTarget;
import in.ixvevan.labaide.stub.server.StubWorld.SpawnedParticle;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Particle steps in each pattern and particle layers of each type, as the world records them. */
class ParticleTest {
    @TempDir
    Path dir;

    /**
     * Kept in fields so a test can cancel the session and tick the same server after play returns.
     */
    private Fixture fixture;
    private EffectPlaybackSession session;

    /** Plays one sequence to the player at (10, 64, -5) and ticks the server on. */
    private List<SpawnedParticle> play(String sequenceBody, long ticks) throws Exception {
        fixture = new Fixture(dir);
        session = fixture.aide("{\"id\": \"fx\", " + sequenceBody + "}").play("fx", EffectTarget.forPlayer(fixture.player));
        fixture.server.tick(ticks);
        return fixture.world.particles();
    }

    /**
     * Wraps one layer body in a particleLayers array.
     */
    private static String layer(String definition) {
        return "\"particleLayers\": [{" + definition + "}]";
    }

    @Test
    void stepsSpawnInEachPattern() throws Exception {
        List<SpawnedParticle> spawned = play("""
                "steps": [
                  {"type": "particle", "options": {"particle": "heart", "count": 3, "offset": [0, 1, 0]}},
                  {"type": "particle", "options": {"pattern": "circle", "count": 2, "points": 4, "radius": 2, "offset": [0, 0, 0]}},
                  {"type": "particle", "options": {"pattern": "spiral", "points": 6, "height": 3, "offset": [0, 0, 0]}},
                  {"type": "particle", "options": {"pattern": "burst", "count": 5}}
                ]""", 1);
        // The point step spawns once; circle and spiral spawn one entry per point, and burst one
        // per count, giving 16 entries in step order.
        assertEquals(1 + 4 + 6 + 5, spawned.size());
        SpawnedParticle point = spawned.getFirst();
        assertEquals(Particle.HEART, point.particle());
        assertEquals(3, point.count());
        // The offset [0, 1, 0] lifts the point step from 64 to 65.
        assertEquals(65, point.location().getY());
        Location firstOnCircle = spawned.get(1).location();
        // The first circle point lies radius 2 along +X: 10 + 2 = 12, with z unchanged.
        assertEquals(12, firstOnCircle.getX(), 1e-9);
        assertEquals(-5, firstOnCircle.getZ(), 1e-9);
        assertEquals(2, spawned.get(1).count());
        // Index 10 is the sixth and last spiral point; at 5/6 of height 3 it sits 2.5 above 64.
        assertEquals(64 + 2.5, spawned.get(10).location().getY(), 1e-9);
        assertEquals(1, spawned.get(10).count());
        // Burst particles are spawned with count 0.
        assertEquals(0, spawned.get(15).count());
    }

    @Test
    void staticLayerSpawnsAtEachOffsetEveryIntervalUntilItsDurationEnds() throws Exception {
        List<SpawnedParticle> spawned = play(layer("""
                "type": "static", "durationTicks": 10, "intervalTicks": 5,
                "particle": {"count": 2}, "emitter": {"offsets": [[0, 1, 0], [0, 2, 0]]}"""), 40);
        // Layer ticks 0, 5 and 10, two offsets each.
        assertEquals(6, spawned.size());
        // Without a particle type, the layer spawns FLAME.
        assertEquals(Particle.FLAME, spawned.getFirst().particle());
        assertEquals(2, spawned.getFirst().count());
        // The second entry uses the second offset, two above 64.
        assertEquals(66, spawned.get(1).location().getY());
    }

    @Test
    void burstAndOrbitLayersSpawnTheirPointsEachFiring() throws Exception {
        // The burst layer fires at 0, 2 and 4, spawning count 4 particles each time.
        assertEquals(3 * 4, play(layer("\"type\": \"burst\", \"durationTicks\": 4, \"intervalTicks\": 2, \"particle\": {\"count\": 4}"), 20).size());
        List<SpawnedParticle> orbit = play(layer("""
                "type": "orbit", "durationTicks": 2, "emitter": {"samples": 8, "radius": 3, "verticalAmplitude": 0}"""), 20);
        // With no interval, the orbit fires three times over its 2-tick duration, with 8 samples
        // each; the first sample lies radius 3 along +X, at x 13.
        assertEquals(3 * 8, orbit.size());
        assertEquals(13, orbit.getFirst().location().getX(), 1e-9);
    }

    @Test
    void pathLayerFollowsItsCurveWithEasing() throws Exception {
        List<SpawnedParticle> spawned = play(layer("""
                "type": "path", "durationTicks": 4, "waypoints": [{"x": 0}, {"x": 4}, {"x": 4, "z": 4}],
                "emitter": {"samplesPerSegment": 4}, "motion": {"easing": "ease-in"}"""), 20);
        // Ticks 0..4 give eased progress 0, 1/16, 1/4, 9/16 and 1 over the curve's 9 samples.
        assertEquals(5, spawned.size());
        // Waypoints are offsets from the player, so the sample at (0, 0, 0) has the player's x and
        // z.
        Location start = spawned.getFirst().location();
        assertEquals(List.of(10.0, -5.0), List.of(start.getX(), start.getZ()));
        // Halfway along the first segment the curve bends away from the next waypoint.
        Location middle = spawned.get(2).location();
        // Progress 1/4 of 8 steps is sample 2, at t 0.5 on the first segment with its start point
        // repeated: x = 0.5·(2 + 3 − 1) = 2 and z = 0.5·(−1 + 0.5) = −0.25, added to 10 and −5.
        assertEquals(12, middle.getX(), 1e-9);
        assertEquals(-5.25, middle.getZ(), 1e-9);
        Location end = spawned.getLast().location();
        // Progress 1 lands on the last waypoint (4, 0, 4), giving x 14 and z −1.
        assertEquals(List.of(14.0, -1.0), List.of(end.getX(), end.getZ()));
    }

    @Test
    void loopingLayerRunsUntilTheSessionIsCancelled() throws Exception {
        List<SpawnedParticle> spawned = play(layer("\"durationTicks\": 4, \"intervalTicks\": 2, \"loop\": true"), 20);
        // The looping layer fires every 2 ticks, so 20 ticks give 10 spawns.
        assertEquals(10, spawned.size());
        session.cancel();
        // After cancel, another 20 ticks spawn nothing more.
        fixture.server.tick(20);
        assertEquals(10, spawned.size());
    }
}
