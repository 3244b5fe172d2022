// Stand-in for Sable's BoundingBox3i: an integer block box.
package dev.ryanhcode.sable.companion.math;

import java.util.Collection;

import net.minecraft.core.BlockPos;

public record BoundingBox3i(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    public static BoundingBox3i from(Collection<BlockPos> blocks) {
        return new BoundingBox3i(
                blocks.stream().mapToInt(BlockPos::getX).min().orElse(0), blocks.stream().mapToInt(BlockPos::getY).min().orElse(0),
                blocks.stream().mapToInt(BlockPos::getZ).min().orElse(0), blocks.stream().mapToInt(BlockPos::getX).max().orElse(0),
                blocks.stream().mapToInt(BlockPos::getY).max().orElse(0), blocks.stream().mapToInt(BlockPos::getZ).max().orElse(0));
    }
}
