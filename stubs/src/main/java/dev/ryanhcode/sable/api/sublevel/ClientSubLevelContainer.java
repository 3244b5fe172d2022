// Stand-in for Sable's client-side sub-level container.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.SubLevelPlot;

import java.util.UUID;

public class ClientSubLevelContainer extends SubLevelContainer {
    @Override
    protected SubLevel create(UUID id, SubLevelPlot plot, MassTracker massTracker) {
        return new ClientSubLevel(id, plot, massTracker);
    }
}
