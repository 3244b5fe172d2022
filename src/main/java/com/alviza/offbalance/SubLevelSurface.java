package com.alviza.offbalance;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Finds the surface directly under a point and reports its orientation, taking Sable sub-levels
 * into account.
 */
public final class SubLevelSurface {
    private SubLevelSurface() {
    }

    /**
     * Probe segment, in world units: the ray starts {@code PROBE_UP} above the foot and ends
     * {@code PROBE_DOWN} below it.
     */
    private static final double PROBE_UP = 0.1;
    /**
     * The probe is 0.4 long in total. A foot sunk up to 0.1 into a block still hits that block's
     * top face, and ground up to 0.3 below the foot still counts as support.
     */
    private static final double PROBE_DOWN = 0.3;

    /**
     * The upward surface normal in world space, plus the sub-level the surface belongs to.
     *
     * @param up the surface normal in world space, pointing upward
     * @param subLevel the sub-level hit, or {@code null} for an ordinary world surface
     */
    public record Support(Vector3d up, @Nullable SubLevel subLevel) {
        /**
         * @return the sub-level hit, if any
         */
        @Nullable
        public SubLevel subLevel() {
            return this.subLevel;
        }
    }

    /**
     * Casts a short ray down through the foot position and returns the surface normal in world space.
     *
     * <ul>
     *   <li><b>Ordinary world</b> -> the axis of the block face that was hit.</li>
     *   <li><b>Sub-level</b> -> the face axis rotated by the sub-level's orientation.</li>
     * </ul>
     *
     * @param ignore optional sub-level filter passed to the Sable ray
     * @return the normalised surface normal, or {@code null} when nothing is under the foot
     */
    @Nullable
    public static Vector3d standingNormal(Level level, Vec3 footWorld, @Nullable Predicate<SubLevel> ignore) {
        Support support = standingSupport(level, footWorld, ignore);
        return support == null ? null : support.up();
    }

    /**
     * {@link #standingNormal} plus the sub-level that provided the surface.
     *
     * @return the surface normal and its sub-level (null for world terrain), or {@code null} when
     *     nothing is under the foot
     */
    @Nullable
    public static Support standingSupport(Level level, Vec3 footWorld, @Nullable Predicate<SubLevel> ignore) {
        ClipContext context = new ClipContext(
                footWorld.add(0.0, PROBE_UP, 0.0),
                footWorld.add(0.0, -PROBE_DOWN, 0.0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                CollisionContext.empty()
        );
        // The cast only works where Sable's mixin adds ClipContextExtension to ClipContext. With
        // no filter, the default Sable ray behaviour applies.
        if (ignore != null) {
            ((ClipContextExtension) context).sable$setSubLevelIgnoring(ignore);
        }

        BlockHitResult hit = level.clip(context);
        if (hit.getType() == HitResult.Type.MISS) {
            return null;
        }

        Direction face = hit.getDirection();
        // This is the hit face's axis in block coordinates. For a sub-level those are the
        // sub-level's local axes, so the normal is not yet in world space.
        Vector3d up = new Vector3d(face.getStepX(), face.getStepY(), face.getStepZ());

        SubLevel sub = Sable.HELPER.getContaining(level, hit.getLocation());
        if (sub != null) {
            // Rotates {@code up} in place into world space.
            sub.logicalPose().orientation().transform(up);
        }

        // Guards normalize() against a zero vector, which would produce NaN components.
        if (up.lengthSquared() < 1.0e-9) {
            return null;
        }
        up.normalize();
        // Flips a downward normal so callers always get an upward one, e.g. a DOWN face (0,-1,0)
        // becomes (0,1,0).
        if (up.y < 0.0) {
            up.negate();
        }
        return new Support(up, sub);
    }
}
