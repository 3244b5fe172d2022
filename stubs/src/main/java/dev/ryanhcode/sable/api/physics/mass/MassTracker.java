// Stand-in for Sable's mass tracker: a sub-level's mass and its centre of mass in plot space.
package dev.ryanhcode.sable.api.physics.mass;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class MassTracker {
    private final double mass;
    private final Vector3d centerOfMass;

    public MassTracker(double mass, Vector3dc centerOfMass) {
        this.mass = mass;
        this.centerOfMass = new Vector3d(centerOfMass);
    }

    public double getMass() {
        return mass;
    }

    public Vector3dc getCenterOfMass() {
        return centerOfMass;
    }
}
