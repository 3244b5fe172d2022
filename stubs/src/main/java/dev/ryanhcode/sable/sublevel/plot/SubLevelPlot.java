// Stand-in for Sable's sub-level plot: a region far from the world where a sub-level's blocks stand in the level.
package dev.ryanhcode.sable.sublevel.plot;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

public final class SubLevelPlot {
    private static final int SIZE = 256;
    private static final int FIRST_X = 20_000_000;
    private final BlockPos origin;
    private final Set<BlockPos> blocks = new HashSet<>();

    public SubLevelPlot(int index) {
        this.origin = new BlockPos(FIRST_X + index * SIZE, 0, FIRST_X);
    }

    public BlockPos getCenterBlock() {
        return origin.offset(SIZE / 2, SIZE / 2, SIZE / 2);
    }

    /** The positions in this plot that hold the sub-level's blocks. */
    public Set<BlockPos> blocks() {
        return blocks;
    }

    public boolean contains(BlockPos pos) {
        return pos.getX() >= origin.getX() && pos.getX() < origin.getX() + SIZE
                && pos.getY() >= origin.getY() && pos.getY() < origin.getY() + SIZE
                && pos.getZ() >= origin.getZ() && pos.getZ() < origin.getZ() + SIZE;
    }
}
