package com.alviza.offbalance.ragdoll;

import com.alviza.offbalance.OffBalanceConfig;

import dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity.BodyPart;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

import org.joml.Vector3d;

/**
 * Airborne whip — the limp body in freefall. No surface to plant on, so the
 * limbs are driven toward target angular velocities in world space, each axis
 * on its own sine wave: the limbs wobble and whip through the fall instead
 * of holding one rigid pose. Torso speed scales the intensity.
 *
 * <p>Only the DELTA between the wave target spin and the current spin is
 * injected, tiny deltas are skipped, and each impulse is capped so the solver
 * isn't shocked. Only the four LIMBS (arms and legs) are driven; the torso and
 * head are left alone.</p>
 */
public final class RagdollFlail {
    /** Per-limb amplitude multiplier [left arm, right arm, left leg, right leg];
     *  the legs whip less. */
    private static final double[] LIMB_GAIN = {1.0, 1.0, 0.7, 0.7};
    /** Base wave frequency (per game tick); the per-axis factors keep the three
     *  phases from locking into a repeating pattern. */
    private static final double BASE_FREQ = 0.45;
    private static final double FREQ_X = 1.0, FREQ_Y = 1.3, FREQ_Z = 0.7;
    /** Reference torso speed at which speed-based intensity hits ×1. */
    private static final double REF_SPEED = 8.0;
    /** Intensity clamp (speed factor): soft flail at low speed, capped at high speed. */
    private static final double MIN_INTENSITY = 0.35, MAX_INTENSITY = 1.1;
    /** Target angular-velocity amplitude per axis at intensity and gain ×1. */
    private static final double TARGET_SPIN = 7.0;
    /** Cap on a single per-limb angular-velocity impulse. */
    private static final double MAX_SPIN_DELTA = 2.2;

    /**
     * This is passed as the linear part of every flail impulse, so the injection adds spin only.
     * It must stay zero.
     */
    private static final Vector3d ZERO = new Vector3d();

    private RagdollFlail() {}

    private static final BodyPart[] LIMBS = {
            BodyPart.LEFT_ARM, BodyPart.RIGHT_ARM, BodyPart.LEFT_LEG, BodyPart.RIGHT_LEG
    };

    public static void apply(ServerPlayer player, RagdollBody body) {
        OffBalanceConfig.Server cfg = OffBalanceConfig.SERVER;
        if (!cfg.flailEnabled.get()) return;

        double speed = body.torsoHandle().getLinearVelocity(new Vector3d()).length();
        // Example: torso speed 4 gives 0.5. Speed 1 gives 0.125, clamped up to 0.35. Speed 20
        // gives 2.5, clamped down to 1.1.
        double intensity = Mth.clamp(speed / REF_SPEED, MIN_INTENSITY, MAX_INTENSITY);
        double time = body.level().getGameTime();
        double strength = cfg.flailStrength.get();
        int uuidSeed = player.getUUID().hashCode();
        for (int i = 0; i < LIMBS.length; i++) {
            RigidBodyHandle handle = body.handle(LIMBS[i]);
            if (handle == null || !handle.isValid()) continue;
            // Golden ratio steps: four well-spread seeds out of every single uuid.
            int seed = uuidSeed ^ (i * 0x9E3779B9 /* golden ratio (hash constant) */);
            flail(handle, time, seed, strength * LIMB_GAIN[i] * intensity);
        }
    }

    /** Per-limb whip: target spin from the wave, applied as the capped delta. */
    private static void flail(RigidBodyHandle handle, double time, int seed, double gain) {
        // Each of the low three bytes of the seed gives one axis a phase from 0 to 2π in 256
        // steps.
        double pa = (seed & 0xFF) * (2.0 * Math.PI / 256); // seed-dependent phase offsets
        double pb = ((seed >>> 8) & 0xFF) * (2.0 * Math.PI / 256);
        double pc = ((seed >>> 16) & 0xFF) * (2.0 * Math.PI / 256);
        // Peak target spin per axis is TARGET_SPIN × gain. Example: strength 1, a leg (0.7) and
        // intensity 0.5 give about 2.45.
        var target = new Vector3d(
                Math.sin(time * BASE_FREQ * FREQ_X + pa),
                Math.sin(time * BASE_FREQ * FREQ_Y + pb),
                Math.sin(time * BASE_FREQ * FREQ_Z + pc)
        ).mul(TARGET_SPIN * gain);

        // sub() turns the target vector itself into the delta.
        Vector3d delta = target.sub(handle.getAngularVelocity(new Vector3d()));
        double len = delta.length();
        if (len < 1.0e-6) return;
        // Example: a delta of length 5.5 is scaled by 0.4 to length 2.2, keeping its direction.
        if (len > MAX_SPIN_DELTA) delta.mul(MAX_SPIN_DELTA / len);
        handle.addLinearAndAngularVelocity(ZERO, delta);
    }
}
