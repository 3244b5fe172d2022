// Stand-in for Sable's ServerSubLevelContainer.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.SubLevelPlot;

import java.util.UUID;

public class ServerSubLevelContainer extends SubLevelContainer {
    @Override
    protected SubLevel create(UUID id, SubLevelPlot plot, MassTracker massTracker) {
        return new ServerSubLevel(id, plot, massTracker);
    }
}
