// Stand-in for Sable's SubLevel: a block structure with a plot, a logical and a last pose, and a mass.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.SubLevelPlot;

import java.util.UUID;

public abstract class SubLevel {
    private final UUID id;
    private final SubLevelPlot plot;
    private final MassTracker massTracker;
    private final Pose3d logicalPose = new Pose3d();
    private final Pose3d lastPose = new Pose3d();
    private boolean removed;

    protected SubLevel(UUID id, SubLevelPlot plot, MassTracker massTracker) {
        this.id = id;
        this.plot = plot;
        this.massTracker = massTracker;
    }

    public UUID getUniqueId() {
        return id;
    }

    public SubLevelPlot getPlot() {
        return plot;
    }

    public MassTracker getMassTracker() {
        return massTracker;
    }

    public Pose3d logicalPose() {
        return logicalPose;
    }

    public Pose3d lastPose() {
        return lastPose;
    }

    public void updateLastPose() {
        lastPose.set(logicalPose);
    }

    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        removed = true;
    }
}
