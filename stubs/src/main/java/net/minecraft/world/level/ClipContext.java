// Stand-in for Minecraft's ClipContext: a ray from one point to another. It also carries Sable's
// sub-level filter, which Sable adds to it through a mixin in the real game.
package net.minecraft.world.level;

import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public class ClipContext implements ClipContextExtension {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private Predicate<SubLevel> subLevelIgnoring;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    /** Whether a block stops the ray: a solid one always, water too when the ray hits fluids. */
    public boolean stopsAt(net.minecraft.world.level.block.state.BlockState state) {
        return state.getBlock().isSolid() || fluid == Fluid.ANY && !state.getFluidState().isEmpty();
    }

    @Override
    public void sable$setSubLevelIgnoring(Predicate<SubLevel> ignoring) {
        this.subLevelIgnoring = ignoring;
    }

    @Override
    public Predicate<SubLevel> sable$getSubLevelIgnoring() {
        return subLevelIgnoring;
    }

    public enum Block { COLLIDER, OUTLINE }

    public enum Fluid { NONE, ANY }
}
