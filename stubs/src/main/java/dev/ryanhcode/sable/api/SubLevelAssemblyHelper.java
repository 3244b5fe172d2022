// Stand-in for Sable's SubLevelAssemblyHelper: turns world blocks into a sub-level.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class SubLevelAssemblyHelper {
    /** Mass of one assembled block. */
    private static final double BLOCK_MASS = 100.0;

    private SubLevelAssemblyHelper() {
    }

    public static ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, List<BlockPos> blocks, BoundingBox3i bounds) {
        if (blocks.isEmpty()) return null;
        return (ServerSubLevel) SubLevelContainer.getContainer(level).assemble(level, anchor, blocks, BLOCK_MASS);
    }
}
