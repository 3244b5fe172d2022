// Stand-in for Sable's SubLevelContainer: the sub-levels of one level, kept with its world. It also does Sable's
// part of a level's ray cast: the ray mapped into each sub-level's plot space.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.SubLevelPlot;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public abstract class SubLevelContainer {
    private static final String KEY = "sable:sub_levels";
    private final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();
    private int nextPlot;

    public static SubLevelContainer getContainer(Level level) {
        return (SubLevelContainer) level.extraData().computeIfAbsent(KEY,
                k -> level.isClientSide() ? new ClientSubLevelContainer() : new ServerSubLevelContainer());
    }

    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        return (ServerSubLevelContainer) getContainer((Level) level);
    }

    protected abstract SubLevel create(UUID id, SubLevelPlot plot, MassTracker massTracker);

    public SubLevel getSubLevel(UUID id) {
        return subLevels.get(id);
    }

    /**
     * Moves the blocks into a new plot, keeping their places relative to the anchor, under a pose that leaves
     * them where they stood. Each block weighs massPerBlock.
     */
    public SubLevel assemble(Level level, BlockPos anchor, Collection<BlockPos> blocks, double massPerBlock) {
        Map<BlockPos, BlockState> states = new LinkedHashMap<>();
        for (BlockPos pos : blocks) {
            states.put(pos.offset(-anchor.getX(), -anchor.getY(), -anchor.getZ()), level.getBlockState(pos));
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
        SubLevel sub = create(level, states, massPerBlock);
        BlockPos center = sub.getPlot().getCenterBlock();
        sub.logicalPose().position().sub(center.getX(), center.getY(), center.getZ()).add(anchor.getX(), anchor.getY(), anchor.getZ());
        sub.updateLastPose();
        return sub;
    }

    /**
     * A new sub-level holding the blocks (placed relative to its plot's centre block), rotating about its
     * centre of mass, with the pose still at the plot (position = rotation point).
     */
    public SubLevel create(Level level, Map<BlockPos, BlockState> blocks, double massPerBlock) {
        SubLevelPlot plot = new SubLevelPlot(nextPlot++);
        BlockPos center = plot.getCenterBlock();
        Vector3d com = new Vector3d();
        blocks.forEach((offset, state) -> {
            BlockPos inPlot = center.offset(offset.getX(), offset.getY(), offset.getZ());
            level.setBlock(inPlot, state, 3);
            plot.blocks().add(inPlot);
            com.add(inPlot.getX() + 0.5, inPlot.getY() + 0.5, inPlot.getZ() + 0.5);
        });
        com.div(Math.max(1, blocks.size()));
        SubLevel sub = create(UUID.randomUUID(), plot, new MassTracker(massPerBlock * blocks.size(), com));
        sub.logicalPose().rotationPoint().set(com);
        sub.logicalPose().position().set(com);
        sub.updateLastPose();
        subLevels.put(sub.getUniqueId(), sub);
        return sub;
    }

    /** Removes the sub-level and the blocks of its plot. */
    public void removeSubLevel(Level level, SubLevel sub) {
        if (subLevels.remove(sub.getUniqueId()) == null) return;
        sub.markRemoved();
        for (BlockPos pos : sub.getPlot().blocks()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** The sub-level whose plot holds the block. */
    public SubLevel getContaining(BlockPos pos) {
        for (SubLevel sub : subLevels.values()) {
            if (sub.getPlot().contains(pos)) return sub;
        }
        return null;
    }

    /** The nearer of the given hit and the ray's hits on the sub-levels the context does not ignore (in plot space). */
    public BlockHitResult clip(Level level, ClipContext context, BlockHitResult best) {
        Predicate<SubLevel> ignoring = context.sable$getSubLevelIgnoring();
        double bestDistance = best.getType() == HitResult.Type.MISS ? Double.POSITIVE_INFINITY
                : best.getLocation().distanceTo(context.getFrom());
        for (SubLevel sub : List.copyOf(subLevels.values())) {
            if (sub.isRemoved() || ignoring != null && ignoring.test(sub)) continue;
            Vec3 from = sub.logicalPose().transformPositionInverse(context.getFrom());
            Vec3 to = sub.logicalPose().transformPositionInverse(context.getTo());
            BlockHitResult hit = Level.traverseBlocks(from, to,
                    pos -> sub.getPlot().contains(pos) && context.stopsAt(level.getBlockState(pos)));
            if (hit.getType() != HitResult.Type.MISS && hit.getLocation().distanceTo(from) < bestDistance) {
                best = hit;
                bestDistance = hit.getLocation().distanceTo(from);
            }
        }
        return best;
    }
}
