/*
 * Spawns particles around the context's anchor in one of four shapes chosen by ParticlePattern.
 * The constructor clamps count and points to at least one and copies the offset. execute shifts a
 * copy of the anchor by that offset and hands it to a per-pattern spawner, and each spawner calls
 * World.spawnParticle with its own spacing and spread.
 */
package in.ixvevan.labaide.effect.runtime.actions;

import in.ixvevan.labaide.effect.runtime.playback.EffectExecutionContext;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.util.Vector;

public final class ParticleEffectAction extends BaseEffectAction {
    private final Particle particle;
    private final int count;
    private final Vector offset;
    private final double speed;
    private final ParticlePattern pattern;
    private final double radius;
    private final int points;
    private final double height;

    public ParticleEffectAction(final String name, final long delayTicks, final Particle particle, final int count,
                                final Vector offset, final double speed, final ParticlePattern pattern,
                                final double radius, final int points, final double height) {
        super(name, delayTicks, 0L);
        this.particle = particle;
        this.count = Math.max(1, count);
        // Vector is mutable, so a private copy keeps later changes to the caller's vector out of
        // this action.
        this.offset = offset.clone();
        this.speed = speed;
        this.pattern = pattern;
        this.radius = radius;
        this.points = Math.max(1, points);
        this.height = height;
    }

    @Override
    public void execute(final EffectExecutionContext context) {
        // Location.add changes the object it is called on, so cloning first leaves the anchor
        // object unmoved.
        final Location base = context.anchor().clone().add(this.offset);
        final World world = base.getWorld();
        // Without a world there is nowhere to spawn particles, so the action does nothing.
        if (world == null) {
            return;
        }
        switch (this.pattern) {
            case CIRCLE -> spawnCircle(world, base);
            case SPIRAL -> spawnSpiral(world, base);
            case BURST -> spawnBurst(world, base);
            case POINT -> world.spawnParticle(this.particle, base, this.count, this.offset.getX(), this.offset.getY(), this.offset.getZ(), this.speed);
        }
    }

    private void spawnCircle(final World world, final Location base) {
        for (int i = 0; i < this.points; i++) {
            // Points are spaced evenly around a flat ring; with 4 points and radius 1.5 they land
            // at x,z of (1.5,0), (0,1.5), (-1.5,0) and (0,-1.5).
            final double angle = (Math.PI * 2.0D * i) / this.points;
            final double x = Math.cos(angle) * this.radius;
            final double z = Math.sin(angle) * this.radius;
            final Location target = base.clone().add(x, 0.0D, z);
            world.spawnParticle(this.particle, target, this.count, 0.0D, 0.0D, 0.0D, this.speed);
        }
    }

    private void spawnSpiral(final World world, final Location base) {
        // Each point climbs one equal step, so height 2 over 4 points gives y values 0, 0.5, 1.0
        // and 1.5, and the spiral stops one step short of the full height.
        final double heightStep = this.height / Math.max(1, this.points);
        for (int i = 0; i < this.points; i++) {
            final double angle = (Math.PI * 2.0D * i) / this.points;
            final double x = Math.cos(angle) * this.radius;
            final double z = Math.sin(angle) * this.radius;
            final double y = i * heightStep;
            final Location target = base.clone().add(x, y, z);
            // The spiral spawns one particle per point and ignores count.
            world.spawnParticle(this.particle, target, 1, 0.0D, 0.0D, 0.0D, this.speed);
        }
    }

    private void spawnBurst(final World world, final Location base) {
        final ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < this.count; i++) {
            // Each direction is random within half the radius either side horizontally and half
            // the height vertically, so radius 1.5 gives x between -0.75 and 0.75.
            final double x = (random.nextDouble() - 0.5D) * this.radius;
            final double y = (random.nextDouble() - 0.5D) * this.height;
            final double z = (random.nextDouble() - 0.5D) * this.radius;
            // With a count of 0 the offset values act as the particle's direction
            world.spawnParticle(this.particle, base, 0, x, y, z, this.speed);
        }
    }

    public enum ParticlePattern {
        POINT,
        CIRCLE,
        SPIRAL,
        BURST
    }
}
