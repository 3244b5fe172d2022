package com.alviza.offbalance.ragdoll;

import com.alviza.offbalance.SubLevelSurface;

import dev.leo.sableplayerragdoll.api.RagdollAPI;
import dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity;
import dev.leo.sableplayerragdoll.physics.RagdollAssemblyHelper;
import dev.leo.sableplayerragdoll.physics.RagdollSessionManager;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A read-only snapshot of one doll: its sub-level parts and the mass-weighted centre of
 * mass derived from each part's own transform. Centre of mass and velocity are read from here,
 * so every consumer agrees on where the doll is and how it is moving.
 *
 * <p>The doll's "up" is gravity's opposite, read once per capture, so balance decisions
 * follow the dimension's gravity rather than assuming world +Y.</p>
 */
public final class RagdollBody {

    /** Where a hip sits on the torso plot: side → ±X, down → −Y, centered on Z. */
    private static final double HIP_SIDE_OFFSET = 0.06;
    private static final double HIP_DOWN_OFFSET = -0.4;
    /** Sole height above the leg plot centre. */
    private static final double SOLE_OFFSET = 3.0 / 16.0;
    /** Fallback gravity magnitude when the dimension reports no usable gravity. */
    private static final double DEFAULT_GRAVITY = 9.81;

    private final ServerLevel level;
    private final ServerSubLevel torso;
    private final RigidBodyHandle torsoHandle;
    private final Map<RagdollPartBlockEntity.BodyPart, ServerSubLevel> parts;
    private final Map<RagdollPartBlockEntity.BodyPart, RigidBodyHandle> handles;
    private final Map<RagdollPartBlockEntity.BodyPart, Double> masses;
    private final Vector3d up;
    private final double gravity;
    private final double totalMass;
    private final Vector3d com;
    private final Vector3d comVelocity;
    private final Map<RagdollPartBlockEntity.BodyPart, Vec3> feet;
    private final Set<RagdollPartBlockEntity.BodyPart> groundedFeet;

    /**
     * The surface the doll is standing on: {@code supportUp} is its rest normal, {@code groundVelocity}
     * its velocity at the doll's centre of mass — the world up and zero outside a ship deck.
     */
    private final Vector3d supportUp;
    private final Vector3d groundVelocity;

    private RagdollBody(ServerLevel level, ServerSubLevel torso, RigidBodyHandle torsoHandle,
                        Map<RagdollPartBlockEntity.BodyPart, ServerSubLevel> parts,
                        Map<RagdollPartBlockEntity.BodyPart, RigidBodyHandle> handles,
                        Map<RagdollPartBlockEntity.BodyPart, Double> masses,
                        Vector3d up, double gravity) {
        this.level = level;
        this.torso = torso;
        this.torsoHandle = torsoHandle;
        this.parts = parts;
        this.handles = handles;
        this.masses = masses;
        this.up = up;
        this.gravity = gravity;

        double mass = 0.0;
        final Vector3d weightedPos = new Vector3d();
        final Vector3d weightedVel = new Vector3d();
        for (final Map.Entry<RagdollPartBlockEntity.BodyPart, ServerSubLevel> entry : parts.entrySet()) {
            // Unboxing is safe here because capture fills parts, handles and masses under the same
            // keys.
            final double m = masses.get(entry.getKey());
            final Vec3 center = partCenter(entry.getKey());
            weightedPos.add(center.x * m, center.y * m, center.z * m);
            weightedVel.add(handles.get(entry.getKey()).getLinearVelocity(new Vector3d()).mul(m));
            mass += m;
        }
        // The divisor is floored at 1 so the divisions below always stay defined.
        this.totalMass = Math.max(1.0, mass);
        this.com = weightedPos.div(totalMass);
        this.comVelocity = weightedVel.div(totalMass);

        this.feet = new EnumMap<>(RagdollPartBlockEntity.BodyPart.class);
        this.groundedFeet = EnumSet.noneOf(RagdollPartBlockEntity.BodyPart.class);
        for (final RagdollPartBlockEntity.BodyPart leg : new RagdollPartBlockEntity.BodyPart[]{
                RagdollPartBlockEntity.BodyPart.LEFT_LEG, RagdollPartBlockEntity.BodyPart.RIGHT_LEG}) {
            final ServerSubLevel legSub = parts.get(leg);
            // A missing leg, or one without a plot, gets no foot entry, so feet holds zero, one or
            // two soles.
            if (legSub == null || legSub.getPlot() == null) continue;
            final BlockPos c = legSub.getPlot().getCenterBlock();
            // In plot-local space the sole is the centre block's middle in X and Z, 3/16 (0.1875)
            // above its lower face.
            final Vec3 foot = legSub.logicalPose().transformPosition(new Vec3(
                    c.getX() + 0.5, c.getY() + SOLE_OFFSET, c.getZ() + 0.5));
            feet.put(leg, foot);
            if (worldGroundUnder(level, foot)) groundedFeet.add(leg);
        }

        // The support surface: the ship deck under the doll when there is one, else the world ground.
        // Read once here so every consumer of this snapshot sees one consistent frame.
        final SubLevelSurface.Support support = resolveSupport(level);
        // This must run after the foot loop, because resolveSupport reads feet and groundedFeet.
        // It must also run after com is set, because the deck velocity is sampled at com.
        if (support != null) {
            this.supportUp = support.up();
            // The deck's velocity at the doll's centre of mass, including its rotation.
            this.groundVelocity = support.subLevel() instanceof ServerSubLevel deck && !deck.isRemoved()
                    ? deckVelocityAt(deck, new Vec3(com.x, com.y, com.z))
                    : new Vector3d();
        } else {
            // This is a copy, so supportUp and up are never the same object.
            this.supportUp = new Vector3d(up);
            this.groundVelocity = new Vector3d();
        }
    }

    /**
     * Snapshot a doll's parts. Returns {@code null} when the torso session is gone, the torso has
     * no valid handle or plot, or the resulting centre of mass or velocity is not finite. Linked
     * parts that are removed or lack a valid handle are skipped.
     */
    @Nullable
    public static RagdollBody capture(ServerPlayer player) {
        final ServerLevel level = player.serverLevel();
        final ServerSubLevel torso = RagdollSessionManager.activeRagdollForPlayer(level, player.getUUID());
        if (torso == null || torso.isRemoved()) return null;
        final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return null;

        final RigidBodyHandle torsoHandle = RigidBodyHandle.of(torso);
        if (torsoHandle == null || !torsoHandle.isValid()) return null;

        final Map<RagdollPartBlockEntity.BodyPart, ServerSubLevel> parts = new EnumMap<>(RagdollPartBlockEntity.BodyPart.class);
        final Map<RagdollPartBlockEntity.BodyPart, RigidBodyHandle> handles = new EnumMap<>(RagdollPartBlockEntity.BodyPart.class);
        final Map<RagdollPartBlockEntity.BodyPart, Double> masses = new EnumMap<>(RagdollPartBlockEntity.BodyPart.class);
        for (final Map.Entry<RagdollPartBlockEntity.BodyPart, UUID> entry :
                RagdollAssemblyHelper.linkedPartsAsMap(torso.getUniqueId()).entrySet()) {
            // The pattern match also rejects a null lookup for a UUID with no live sub-level.
            if (!(container.getSubLevel(entry.getValue()) instanceof ServerSubLevel sub)
                    || sub.isRemoved() || sub.getPlot() == null) continue;
            final RigidBodyHandle handle = RigidBodyHandle.of(sub);
            if (handle == null || !handle.isValid()) continue;
            parts.put(entry.getKey(), sub);
            handles.put(entry.getKey(), handle);
            masses.put(entry.getKey(), sanitizeMass(sub.getMassTracker().getMass()));
        }
        // The torso's plot is checked only after the loop. A torso that came through the linked
        // map has already passed the same checks.
        if (torso.getPlot() == null) return null;
        // If the linked-parts map lacks the torso, still include it so the doll has a body.
        if (!parts.containsKey(RagdollPartBlockEntity.BodyPart.TORSO)) {
            parts.put(RagdollPartBlockEntity.BodyPart.TORSO, torso);
            handles.put(RagdollPartBlockEntity.BodyPart.TORSO, torsoHandle);
            masses.put(RagdollPartBlockEntity.BodyPart.TORSO, sanitizeMass(torso.getMassTracker().getMass()));
        }

        final Vector3d gravityVec = DimensionPhysicsData.getGravity(level);
        final Vector3d up;
        final double gravity;
        // The threshold is on the squared length, so the cutoff is a magnitude of 0.001. Gravity
        // (0, −9.81, 0) gives gravity = 9.81 and up = (0, 1, 0).
        if (gravityVec.isFinite() && gravityVec.lengthSquared() > 1.0e-6) {
            gravity = gravityVec.length();
            up = new Vector3d(gravityVec).div(-gravity);
        } else {
            // No usable gravity: fall back to the default magnitude and world +Y.
            gravity = DEFAULT_GRAVITY;
            up = new Vector3d(0.0, 1.0, 0.0);
        }
        final RagdollBody body = new RagdollBody(level, torso, torsoHandle, parts, handles, masses, up, gravity);
        // A non-finite centre of mass or velocity makes the whole capture fail rather than hand
        // out a bad snapshot.
        return (body.com.isFinite() && body.comVelocity.isFinite()) ? body : null;
    }

    /** Non-finite or near-zero masses fall back to 50 so one bad part cannot poison the combined COM. */
    private static double sanitizeMass(double mass) {
        // A NaN mass, or one of 0.0005, becomes 50; a mass of 70 stays 70.
        return Double.isFinite(mass) && mass > 1.0e-3 ? mass : 50.0;
    }

    /** True when a short ray just under the sole meets any collision shape; ragdoll sub-levels are ignored. */
    private static boolean worldGroundUnder(ServerLevel level, Vec3 sole) {
        // The probe runs from 0.1 above the sole to 0.22 below it, a 0.32-long segment. COLLIDER
        // shapes with Fluid.NONE mean water never counts as ground, and doll parts are excluded so
        // a foot cannot stand on the doll itself.
        final ClipContext context = new ClipContext(
                sole.add(0.0, 0.1, 0.0), sole.add(0.0, -0.22, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty());
        ((ClipContextExtension) context).sable$setSubLevelIgnoring(RagdollAPI::isRagdollSubLevel);
        return level.clip(context).getType() != HitResult.Type.MISS;
    }

    /**
     * The stance's support surface, probed from the mean grounded foot position, or from the first
     * foot when none is grounded. Null ⇒ world ground or no feet to probe from.
     */
    @Nullable
    private SubLevelSurface.Support resolveSupport(ServerLevel level) {
        final Vec3 probe;
        final Vector3d support = supportCenter();
        if (support != null) {
            probe = new Vec3(support.x, support.y, support.z);
        } else if (!feet.isEmpty()) {
            // This is the first entry in the EnumMap's key order. At this point no foot is
            // grounded, so the probe may be in mid-air.
            probe = feet.values().iterator().next();
        } else {
            return null;
        }
        return SubLevelSurface.standingSupport(level, probe, RagdollAPI::isRagdollSubLevel);
    }

    /** A deck's rigid-body velocity at a world point; zero when the deck has no valid handle. */
    private static Vector3d deckVelocityAt(ServerSubLevel deck, Vec3 point) {
        final RigidBodyHandle handle = RigidBodyHandle.of(deck);
        if (handle == null || !handle.isValid()) return new Vector3d();
        final Vector3dc localCom = deck.getMassTracker().getCenterOfMass();
        final Vec3 comWorld = deck.logicalPose().transformPosition(
                new Vec3(localCom.x(), localCom.y(), localCom.z()));
        // Rigid-body point velocity v = v_lin + ω × r, with r running from the deck's world centre
        // of mass to the point. For example, ω = (0, 1, 0) rad/s and r = (2, 0, 0) give ω × r =
        // (0, 0, −2), which is added to the deck's linear velocity.
        final Vector3d r = new Vector3d(point.x - comWorld.x, point.y - comWorld.y, point.z - comWorld.z);
        return handle.getAngularVelocity(new Vector3d()).cross(r).add(handle.getLinearVelocity(new Vector3d()));
    }

    public ServerLevel level() { return level; }
    public ServerSubLevel torso() { return torso; }
    public RigidBodyHandle torsoHandle() { return torsoHandle; }

    @Nullable
    public ServerSubLevel part(RagdollPartBlockEntity.BodyPart bodyPart) { return parts.get(bodyPart); }

    @Nullable
    public RigidBodyHandle handle(RagdollPartBlockEntity.BodyPart bodyPart) { return handles.get(bodyPart); }

    /** Unit "up" in world space, opposing gravity. */
    public Vector3d up() { return up; }

    /**
     * The up to balance against: the support surface's rest normal, which is the world up
     * everywhere but on a ship deck. {@link #up()} stays the world up.
     */
    public Vector3d supportUp() { return supportUp; }

    /** Angle between the support normal and the world up, in degrees. */
    public double deckTiltDegrees() {
        // The clamp keeps a rounding overshoot such as 1.0000000002 from turning acos into NaN.
        // Equal vectors give 0°.
        return Math.toDegrees(Math.acos(Mth.clamp(supportUp.dot(up), -1.0, 1.0)));
    }

    /** Gravity magnitude; the default when the dimension reports no usable gravity. */
    public double gravityStrength() { return gravity; }

    public double totalMass() { return totalMass; }

    /** The doll's combined centre of mass, in world space. */
    public Vector3d com() { return com; }

    /** The doll's combined linear velocity, mass-weighted over the parts. */
    public Vector3d comVelocity() { return comVelocity; }

    /** The velocity of the surface the doll stands on at its CoM; zero without a deck. */
    public Vector3d groundVelocity() { return groundVelocity; }

    /** Centre-of-mass velocity measured against the support. */
    public Vector3d relativeComVelocity() {
        // It copies first so the stored comVelocity is not changed.
        return new Vector3d(comVelocity).sub(groundVelocity);
    }

    /** The torso's world orientation. */
    public Quaterniondc torsoOrientation() { return torso.logicalPose().orientation(); }

    /** The head's world orientation, or the torso's when the head is missing. */
    public Quaterniondc headOrientation() {
        final ServerSubLevel head = parts.get(RagdollPartBlockEntity.BodyPart.HEAD);
        // The head is re-checked because the snapshot may be read after its sub-level has been
        // removed.
        if (head == null || head.isRemoved() || head.getPlot() == null) return torsoOrientation();
        return head.logicalPose().orientation();
    }

    /** The torso's local up axis expressed in world space. */
    public Vector3d torsoUpAxis() {
        return torsoOrientation().transform(new Vector3d(0.0, 1.0, 0.0));
    }

    /** World centre of a part: its plot centre block carried through the part's pose. */
    public Vec3 partCenter(RagdollPartBlockEntity.BodyPart bodyPart) {
        final ServerSubLevel sub = parts.get(bodyPart);
        // The part must be in this snapshot; an absent part makes parts.get return null and this
        // line throws.
        return sub.logicalPose().transformPosition(
                Vec3.atCenterOf(sub.getPlot().getCenterBlock()));
    }

    /**
     * The doll part whose centre lies closest to the ray (origin + unit {@code dir}), considering
     * only parts between slightly behind the origin and {@code reach} along it. Null when no part
     * is in that range.
     */
    @Nullable
    public RagdollPartBlockEntity.BodyPart partNearestAim(Vec3 origin, Vec3 dir, double reach) {
        RagdollPartBlockEntity.BodyPart best = null;
        double bestPerpSq = Double.MAX_VALUE;
        for (final RagdollPartBlockEntity.BodyPart part : RagdollPartBlockEntity.BodyPart.values()) {
            // Absent parts are skipped because partCenter would throw on them.
            if (parts.get(part) == null) continue;
            final Vec3 rel = partCenter(part).subtract(origin);
            final double along = rel.dot(dir);
            // The window runs from 0.5 behind the origin up to reach along dir.
            if (along < -0.5 || along > reach) continue;
            // The squared perpendicular distance assumes dir is unit length. For rel = (3, 4, 0)
            // and dir = (1, 0, 0): along = 3 and perpSq = 25 − 9 = 16.
            final double perpSq = rel.lengthSqr() - along * along;
            if (perpSq < bestPerpSq) {
                bestPerpSq = perpSq;
                best = part;
            }
        }
        return best;
    }

    // ---- Stance --------------------------------------------------------------------------

    /** World position of a leg's sole at capture time, or null without that leg. */
    @Nullable
    public Vec3 footWorld(RagdollPartBlockEntity.BodyPart leg) {
        return feet.get(leg);
    }

    public boolean isFootGrounded(RagdollPartBlockEntity.BodyPart leg) {
        return groundedFeet.contains(leg);
    }

    public int groundedFootCount() {
        return groundedFeet.size();
    }

    /** True when any body part's centre is in water. */
    public boolean isInWater() {
        for (final RagdollPartBlockEntity.BodyPart part : parts.keySet()) {
            final Vec3 center = partCenter(part);
            // BlockPos.containing floors each coordinate, so a centre at y = 63.9 tests block 63.
            if (level.getFluidState(BlockPos.containing(center.x, center.y, center.z)).is(FluidTags.WATER)) {
                return true;
            }
        }
        return false;
    }

    /** Mean position of grounded soles, or {@code null} with no foothold. */
    @Nullable
    public Vector3d supportCenter() {
        // It returns null rather than a zero vector so callers can tell "no foothold" from a
        // foothold at the origin.
        if (groundedFeet.isEmpty()) return null;
        final Vector3d sum = new Vector3d();
        for (final RagdollPartBlockEntity.BodyPart leg : groundedFeet) {
            final Vec3 foot = feet.get(leg);
            sum.add(foot.x, foot.y, foot.z);
        }
        return sum.div(groundedFeet.size());
    }

    /** World position of a leg's hip pivot on the torso. */
    public Vec3 hipWorld(RagdollPartBlockEntity.BodyPart leg) {
        final BlockPos c = torso.getPlot().getCenterBlock();
        // Only LEFT_LEG gets +X; any other value passed in gets −X.
        final double side = leg == RagdollPartBlockEntity.BodyPart.LEFT_LEG ? HIP_SIDE_OFFSET : -HIP_SIDE_OFFSET;
        // With centre block (0, 0, 0), the left hip sits at (0.56, 0.1, 0.5) in plot space before
        // the torso pose is applied.
        return torso.logicalPose().transformPosition(new Vec3(
                c.getX() + 0.5 + side, c.getY() + 0.5 + HIP_DOWN_OFFSET, c.getZ() + 0.5));
    }

    /** Fastest linear speed among the parts. */
    public double maxPartSpeed() {
        double max = 0.0;
        // This reads live handle velocities on each call, unlike com and comVelocity, which are
        // fixed at capture.
        for (final RigidBodyHandle handle : handles.values()) {
            max = Math.max(max, handle.getLinearVelocity(new Vector3d()).length());
        }
        return max;
    }

    /** Fastest linear speed among the parts, measured against the support's velocity. */
    public double relativeMaxPartSpeed() {
        double max = 0.0;
        for (final RigidBodyHandle handle : handles.values()) {
            // The support velocity is subtracted per part, so parts riding a moving deck at its
            // speed report close to zero.
            max = Math.max(max, handle.getLinearVelocity(new Vector3d()).sub(groundVelocity).length());
        }
        return max;
    }

    /** Fastest angular speed among the parts. */
    public double maxPartSpin() {
        double max = 0.0;
        for (final RigidBodyHandle handle : handles.values()) {
            max = Math.max(max, handle.getAngularVelocity(new Vector3d()).length());
        }
        return max;
    }
}
