// Stand-in for Sable's ClientSubLevel: a sub-level as a client sees it.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.sublevel.plot.SubLevelPlot;

import java.util.UUID;

public class ClientSubLevel extends SubLevel {
    public ClientSubLevel(UUID id, SubLevelPlot plot, MassTracker massTracker) {
        super(id, plot, massTracker);
    }
}
