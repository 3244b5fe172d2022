// Stand-in for Sable's ServerSubLevel: a server sub-level, whose rigid body carries a linear and angular velocity.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.sublevel.plot.SubLevelPlot;

import java.util.UUID;

import org.joml.Vector3d;

public class ServerSubLevel extends SubLevel {
    public final Vector3d linearVelocity = new Vector3d();
    public final Vector3d angularVelocity = new Vector3d();

    public ServerSubLevel(UUID id, SubLevelPlot plot, MassTracker massTracker) {
        super(id, plot, massTracker);
    }
}
