// Stand-in for Paper's API (org.bukkit): only the members this project calls, not Paper itself.
package org.bukkit.util;

/** A mutable three-dimensional vector. */
public class Vector implements Cloneable {
    private double x;
    private double y;
    private double z;

    public Vector() {
        this(0, 0, 0);
    }

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public Vector clone() {
        return new Vector(x, y, z);
    }
}
