// Stand-in for Sable's helper: which sub-level holds a position, and which one an entity stands on.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public class SableHelper {
    /** How far under the feet a sub-level still counts as the one an entity stands on. */
    private static final double TRACKING_DEPTH = 0.5;

    public SubLevel getContaining(Level level, BlockPos pos) {
        return SubLevelContainer.getContainer(level).getContaining(pos);
    }

    public SubLevel getContaining(Level level, Vec3 pos) {
        return getContaining(level, BlockPos.containing(pos.x, pos.y, pos.z));
    }

    /** The sub-level right under the entity's feet, if any. */
    public SubLevel getTrackingSubLevel(Entity entity) {
        Level level = entity.level();
        Vec3 feet = entity.position();
        ClipContext probe = new ClipContext(feet.add(0, 0.1, 0), feet.add(0, -TRACKING_DEPTH, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty());
        BlockHitResult hit = SubLevelContainer.getContainer(level).clip(level, probe,
                BlockHitResult.miss(feet, Direction.UP, entity.blockPosition()));
        return hit.getType() == HitResult.Type.MISS ? null : getContaining(level, hit.getLocation());
    }
}
