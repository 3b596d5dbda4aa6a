package in.ixvevan.labaide.effect.util;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.util.Vector;

/**
 * Curve helpers for particle paths.
 */
public final class SplineUtils {

    private SplineUtils() {
    }

    /**
     * Samples a uniform Catmull-Rom curve through the waypoints in order, samplesPerSegment points
     * (at least 1) on each segment. An open curve runs from the first waypoint to the last, the last
     * included, with the end points repeated for the end tangents. A closed curve wraps round back
     * to the first waypoint, which is not repeated. Fewer than two waypoints come back as they are.
     */
    public static List<Vector> catmullRom(List<Vector> waypoints, int samplesPerSegment, boolean closed) {
        int size = waypoints.size();
        List<Vector> samples = new ArrayList<>();
        if (size < 2) {
            waypoints.forEach(point -> samples.add(point.clone()));
            return samples;
        }
        int perSegment = Math.max(1, samplesPerSegment);
        int segments = closed ? size : size - 1;
        for (int segment = 0; segment < segments; segment++) {
            Vector p0 = waypoint(waypoints, segment - 1, closed);
            Vector p1 = waypoint(waypoints, segment, closed);
            Vector p2 = waypoint(waypoints, segment + 1, closed);
            Vector p3 = waypoint(waypoints, segment + 2, closed);
            for (int step = 0; step < perSegment; step++) {
                double t = (double) step / perSegment;
                samples.add(new Vector(
                        interpolate(p0.getX(), p1.getX(), p2.getX(), p3.getX(), t),
                        interpolate(p0.getY(), p1.getY(), p2.getY(), p3.getY(), t),
                        interpolate(p0.getZ(), p1.getZ(), p2.getZ(), p3.getZ(), t)));
            }
        }
        if (!closed) {
            samples.add(waypoints.get(size - 1).clone());
        }
        return samples;
    }

    /** Wraps the index on a closed curve and clamps it to the ends on an open one. */
    private static Vector waypoint(List<Vector> waypoints, int index, boolean closed) {
        int size = waypoints.size();
        int wrapped = closed ? Math.floorMod(index, size) : Math.max(0, Math.min(size - 1, index));
        return waypoints.get(wrapped);
    }

    private static double interpolate(double p0, double p1, double p2, double p3, double t) {
        double t2 = t * t;
        double t3 = t2 * t;
        return 0.5 * (2.0 * p1
                + (p2 - p0) * t
                + (2.0 * p0 - 5.0 * p1 + 4.0 * p2 - p3) * t2
                + (3.0 * p1 - p0 - 3.0 * p2 + p3) * t3);
    }
}
