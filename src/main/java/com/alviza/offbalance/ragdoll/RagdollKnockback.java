package com.alviza.offbalance.ragdoll;

import com.alviza.offbalance.OffBalanceConfig;

import dev.leo.sableplayerragdoll.api.RagdollAPI;
import dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity.BodyPart;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.joml.Vector3d;

/**
 * Combat knockback for ragdolled players: any incoming hit with a usable
 * direction shoves the limp body, optionally scaled by the damage. Two impulse
 * parts:
 *
 * <ul>
 *   <li><b>Linear push</b>: every part gets the same directional velocity, so the
 *       whole body slides.</li>
 *   <li><b>Rotational component</b>: the torque of the hit point (the body part
 *       nearest the aim ray, otherwise the center of mass) around the support
 *       center, so the hit body TOPPLES instead of only being pushed along.</li>
 * </ul>
 *
 * <p>The hit part gets an extra push along the push direction. The rotation is
 * capped as a whole, the linear parts are capped by {@link #LINEAR_CAP}.</p>
 *
 * <p>The push lands ADDITIVELY on the current body velocities.</p>
 */
public final class RagdollKnockback {
    private static final double UP_BIAS = 0.3;
    private static final double LINEAR_BASE = 2.5;
    private static final double LINEAR_CAP = 7.0;
    private static final double LIMB_EXTRA = 2.0;
    private static final double TOPPLE_GAIN = 2.0;
    private static final double TOPPLE_CAP = 5.0;
    /**
     * Damage scale is amount / 4, clamped to [0.4, 2]. Example: 4 damage gives 1, 10 gives 2 after
     * the clamp, and 1 gives 0.4.
     */
    private static final double REFERENCE_DAMAGE = 4.0;
    private static final double MIN_DMG_SCALE = 0.4;
    private static final double MAX_DMG_SCALE = 2.0;
    /** Search reach passed to the aim-ray part lookup. */
    private static final double PART_SEARCH_REACH = 6.0;

    private RagdollKnockback() {}

    /** Knockback for hits on ragdolled players. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!OffBalanceConfig.SERVER.knockbackEnabled.get()) return;
        if (OffBalanceConfig.SERVER.knockbackStrength.get() <= 0.0) return;
        // Only server-side players are shoved, since the ragdoll bodies are driven from server
        // ticks.
        if (!(event.getEntity() instanceof ServerPlayer victim) || victim.level().isClientSide()) return;
        if (!RagdollAPI.isRagdolled(victim)) return;

        DamageSource source = event.getSource();
        Entity attacker = source.getEntity();
        // A null attacker is not self-damage. It falls through to the source-position branch
        // below.
        if (attacker == victim) return; // self-damage → no knockback

        // Origin and aim direction, both in world space: the attacker's eye and
        // view for living attackers, the attacker's center toward the victim
        // otherwise, and the source position toward the victim without an attacker.
        Vec3 origin;
        Vec3 aim;
        if (attacker instanceof LivingEntity living) {
            origin = living.getEyePosition();
            aim = living.getViewVector(1.0f); // unit vector
        } else if (attacker != null) {
            origin = attacker.position().add(0, attacker.getBbHeight() * 0.5, 0);
            // This aim is not normalized. shove() flattens and normalizes it itself.
            aim = victim.position().subtract(origin);
        } else {
            Vec3 sourcePos = source.getSourcePosition();
            if (sourcePos == null) return; // no usable direction → skip the hit
            origin = sourcePos;
            aim = victim.position().subtract(sourcePos);
        }
        shove(victim, origin, aim, event.getAmount());
    }

    /**
     * The position-aware impulse itself: directed body part under the hit,
     * additive linear push + torque around the support center (capped by
     * {@link #TOPPLE_CAP}). Every push gets an upward share ({@link #UP_BIAS}).
     *
     * @param victim the hit ragdolled player
     * @param origin hit origin in world space (attacker eye, source position)
     * @param aim    aim direction in world space; its horizontal part is the push direction
     * @param amount damage value → strike strength scaling
     */
    public static void shove(ServerPlayer victim, Vec3 origin, Vec3 aim, float amount) {
        RagdollBody body = RagdollBody.capture(victim);
        if (body == null) return;

        Vector3d up = body.up();
        Vec3 com = new Vec3(body.com().x, body.com().y, body.com().z);

        // Push along the aim, flattened to the horizontal plane.
        Vector3d horizontal = new Vector3d(aim.x, 0.0, aim.z);
        if (horizontal.lengthSquared() < 1.0e-6) {
            // Aim straight up/down: fall back to origin → COM, flattened.
            horizontal = new Vector3d(com.x - origin.x, 0.0, com.z - origin.z);
        }
        if (horizontal.lengthSquared() < 1.0e-6) return;
        // Example: with up = (0,1,0) and a horizontal aim of (1,0,0), the direction becomes (1,
        // 0.3, 0) / 1.044 ≈ (0.958, 0.287, 0), about 17° upward.
        Vector3d direction = horizontal.normalize().add(new Vector3d(up).mul(UP_BIAS)).normalize();

        // Directed part: nearest body part to the aim ray from the origin.
        Vec3 aimDir = aim.lengthSqr() > 1.0e-6 ? aim.normalize() : toVec3(direction);
        BodyPart hitPart = body.partNearestAim(origin, aimDir, PART_SEARCH_REACH);
        // Hit point for the torque: directed part, otherwise COM.
        Vector3d point = hitPart != null ? toVector3d(body.partCenter(hitPart)) : new Vector3d(body.com());

        double dmgScale = OffBalanceConfig.SERVER.knockbackScaleWithDamage.get()
                ? Mth.clamp(amount / REFERENCE_DAMAGE, MIN_DMG_SCALE, MAX_DMG_SCALE) : 1.0;
        double scale = OffBalanceConfig.SERVER.knockbackStrength.get() * dmgScale;
        // The strength was already checked above, and the damage scale is at least 0.4 when used,
        // so this only guards against config values changing in between.
        if (scale <= 0.0) return;

        // The torque axis runs through the support center when there is one,
        // otherwise through the COM.
        Vector3d anchor = body.supportCenter();
        Vector3d pivot = anchor != null ? anchor : new Vector3d(body.com());
        // Toppling impulse: the farther the hit point is from the pivot, the stronger the rotation.
        Vector3d omega = new Vector3d(point).sub(pivot).cross(direction).mul(TOPPLE_GAIN * scale);
        capLength(omega, TOPPLE_CAP);
        // Linear push on top of the current velocities: additive.
        Vector3d linear = new Vector3d(direction).mul(Math.min(LINEAR_CAP, LINEAR_BASE * scale));
        // Extra push for the hit part along the push direction.
        double limbExtra = Math.min(LINEAR_CAP, LIMB_EXTRA * scale);

        // A NaN or infinite impulse is dropped entirely, before any part is touched.
        if (!omega.isFinite() || !linear.isFinite()) return;

        for (BodyPart part : BodyPart.values()) {
            RigidBodyHandle handle = body.handle(part);
            if (handle == null || !handle.isValid() || body.part(part) == null) continue;
            Vec3 p = body.partCenter(part);
            Vector3d r = new Vector3d(p.x - pivot.x, p.y - pivot.y, p.z - pivot.z);
            // ω × r plus the common push is the velocity of a rigid body spinning about the pivot,
            // so all parts rotate together instead of tearing apart.
            Vector3d partLinear = new Vector3d(omega).cross(r).add(linear);
            if (part == hitPart) partLinear.add(new Vector3d(direction).mul(limbExtra));
            if (partLinear.isFinite()) {
                handle.addLinearAndAngularVelocity(partLinear, omega);
            }
        }
    }

    private static Vec3 toVec3(Vector3d v) {
        return new Vec3(v.x, v.y, v.z);
    }

    private static Vector3d toVector3d(Vec3 v) {
        return new Vector3d(v.x, v.y, v.z);
    }

    private static void capLength(Vector3d v, double max) {
        double lenSq = v.lengthSquared();
        // The positive-length check keeps a zero vector from reaching the division below.
        if (lenSq > max * max && lenSq > 0.0) {
            v.mul(max / Math.sqrt(lenSq));
        }
    }
}
