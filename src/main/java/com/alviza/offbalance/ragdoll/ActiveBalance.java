/*
 * Runs one balance tick for a ragdoll body. apply finds a support point and a capture point from
 * the centre of mass and its velocity, and lets updateStepping pick a swing leg in the caller's
 * StepState. It then drives the leg, neck and arm joint motors toward upright targets and adds
 * velocity impulses for leg support, shear correction, anti-slide on a tilted deck and upright
 * assist. The balance up direction blends world up and deck up by deckHold, while the legs always
 * use deck up. relaxMotors restores every joint's base motor settings, and downedTone holds only
 * the neck.
 */
package com.alviza.offbalance.ragdoll;

import com.alviza.offbalance.OffBalanceConfig;
import com.mojang.logging.LogUtils;

import dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity.BodyPart;
import dev.leo.sableplayerragdoll.physics.RagdollAssemblyHelper;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;

import java.util.Map;

import static net.minecraft.util.Mth.clamp;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Active balance control for the ragdoll: joint motors, steps guided by the capture point, a leg
 * support spring, anti-slide on a tilted deck and help to stay upright.
 */
public final class ActiveBalance {
    private ActiveBalance() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Used both to turn a capture error into a step angle and to scale leg compression into a
     * fraction.
     */
    private static final double LEG_LENGTH = 0.6125;
    private static final double STEP_RELAX = 0.22;
    /**
     * Minimum number of ticks a chosen swing leg is kept before updateStepping may pick again.
     */
    private static final int STEP_PERIOD = 5;
    private static final double MAX_STEP_ANGLE = 0.95;
    private static final double LEG_STIFFNESS = 60;
    private static final double LEG_DAMPING = 10;
    private static final double NECK_STIFFNESS = 80;
    private static final double NECK_DAMPING = 8;
    private static final double ARM_STIFFNESS = 8;
    private static final double ARM_DAMPING = 4;
    /**
     * The *_G values are accelerations in multiples of body.gravityStrength(); multiplying by gdt
     * (gravity times DT) turns them into a per-tick velocity change.
     */
    private static final double SUPPORT_SPRING_G = 16.0;
    private static final double SUPPORT_DAMP_G = 1.2;
    private static final double SUPPORT_CAP_G = 2.5;
    /**
     * Capture error, in blocks, at which the shear nudge reaches SHEAR_CAP_G.
     */
    private static final double SHEAR_REF_ERROR = 0.30;
    private static final double SHEAR_CAP_G = 0.8;
    private static final double ANTI_SLIDE_CAP_G = 2.0;
    /**
     * Degrees of deck tilt below which anti-slide is never applied.
     */
    private static final double ANTI_SLIDE_MIN_TILT = 8.0;
    private static final double UPRIGHT_KP = 0.9;
    private static final double UPRIGHT_KD = 0.4;
    private static final double UPRIGHT_CAP = 2.5;

    /**
     * One tick at 20 ticks per second, used to convert accelerations into per-tick velocity
     * changes.
     */
    private static final double DT = 1.0 / 20.0;

    /**
     * Per-body stepping memory that must persist across ticks; a null swingLeg means both legs are
     * standing.
     */
    public static final class StepState {
        BodyPart swingLeg;
        int ticksInPhase;

        void reset() {
            this.swingLeg = null;
            this.ticksInPhase = 0;
        }
    }

    /**
     * Returns early without touching any motor when no support point can be found; otherwise every
     * step below runs in order, and stepping is decided before the leg motors read step.swingLeg.
     */
    public static void apply(RagdollBody body, StepState step, long gameTime, int seed) {
        OffBalanceConfig.Server c = OffBalanceConfig.SERVER;
        double strength = c.balanceStrength.get();
        double legStrength = c.legStrength.get();
        Map<BodyPart, RagdollAssemblyHelper.RagdollJoint> joints =
            RagdollAssemblyHelper.joints(body.torso().getUniqueId());

        Vector3d worldUp = body.up();
        Vector3d deckUp = body.supportUp();
        // hold runs from 0 to 1; at 1 the balance up equals deck up, and at 0 it is pure world up.
        // A near-zero world up falls back to +Y.
        double hold = deckHold(c, body.deckTiltDegrees());
        Vector3d legUp = deckUp;
        Vector3d up = worldUp.lengthSquared() < 1.0e-9
            ? new Vector3d(0, 1, 0)
            : new Vector3d(worldUp).lerp(deckUp, hold).normalize();
        Quaterniondc torsoRot = body.torsoOrientation();
        Quaterniond upright = uprightFrame(torsoRot, up);
        Quaterniond legUpright = uprightFrame(torsoRot, legUp);

        // Null only when the body has no support centre and neither foot position is known.
        Vector3d support = supportOrFeetMidpoint(body);
        if (support == null) return;
        Vector3d com = body.com();

        // Height of the centre of mass above the support along leg up, clamped to 0.3..1.6 so the
        // capture-point time constant stays bounded.
        double h = clamp(new Vector3d(com).sub(support).dot(legUp), 0.3, 1.6);
        Vector3d horizVel = horizontal(body.relativeComVelocity(), legUp);

        // Capture point = com + v·sqrt(h/g). For example, v = 1, h = 0.9 and g = 9.8 give
        // sqrt(0.0918) ≈ 0.30, so the point lies 0.30 ahead of the centre of mass.
        Vector3d capturePoint = new Vector3d(horizVel)
            .mul(Math.sqrt(h / body.gravityStrength()))
            .add(com);
        // Horizontal offset from the support to the capture point; its length drives stepping, arm
        // flailing, shear and the swing angle.
        Vector3d error = horizontal(new Vector3d(capturePoint).sub(support), legUp);
        double errorLen = error.length();

        updateStepping(body, step, capturePoint, errorLen);

        for (BodyPart leg : new BodyPart[] {BodyPart.LEFT_LEG, BodyPart.RIGHT_LEG}) {
            RagdollAssemblyHelper.RagdollJoint joint = joints.get(leg);
            if (joint == null || body.part(leg) == null) continue;
            Quaterniond legTarget = legUpright;
            // Only the swing leg is tilted, about the axis perpendicular to the error and leg up.
            // For example, an error of 0.3 gives atan2(0.42, 0.6125) ≈ 0.60 rad, and the angle
            // never exceeds 0.95 rad.
            if (leg == step.swingLeg && errorLen > 1.0e-3) {
                Vector3d axis = new Vector3d(error).cross(legUp);
                if (axis.lengthSquared() > 1.0e-9) {
                    double angle = Math.min(MAX_STEP_ANGLE, Math.atan2(errorLen * 1.4, LEG_LENGTH));
                    axis.normalize();
                    legTarget = new Quaterniond().rotationAxis(angle, axis.x, axis.y, axis.z).mul(legUpright);
                }
            }
            // Motor targets are Euler angles of the target relative to the torso, clamped per axis
            // to keep them within joint range.
            Vector3d euler = relativeEuler(torsoRot, legTarget);
            setMotor(joint.handle(),
                clampAngle(euler.x, 1.15), clampAngle(euler.y, 0.60), clampAngle(euler.z, 0.90),
                LEG_STIFFNESS * strength, LEG_DAMPING);
        }

        RagdollAssemblyHelper.RagdollJoint neck = joints.get(BodyPart.HEAD);
        if (neck != null) {
            Vector3d euler = relativeEuler(torsoRot, upright);
            setMotor(neck.handle(),
                clampAngle(euler.x, 0.60), clampAngle(euler.y, 0.60), clampAngle(euler.z, 0.60),
                NECK_STIFFNESS, NECK_DAMPING);
        }

        // Saturates at an error of 0.35 or a speed of 4. For example, an error of 0.175 and a
        // speed of 1 give 0.5 + 0.25 = 0.75.
        double instability = clamp(errorLen / 0.35 + horizVel.length() / 4.0, 0.0, 1.0);
        armWindmill(joints, BodyPart.LEFT_ARM, +1, instability, gameTime, seed, strength);
        // XOR-ing the seed gives the right arm a different phase from the left.
        armWindmill(joints, BodyPart.RIGHT_ARM, -1, instability, gameTime, seed ^ 0x5deece66, strength);

        int grounded = body.groundedFootCount();
        double gdt = body.gravityStrength() * DT;
        Vector3d torsoVel = body.torsoHandle().getLinearVelocity(new Vector3d());

        // Each grounded leg whose hip sits below 0.594125 along leg up adds spring plus damping
        // support. For example, a hip height of 0.5 gives compression 0.094125 / 0.6125 ≈ 0.154,
        // or about 2.46 G before damping.
        double supportG = 0.0;
        for (BodyPart leg : new BodyPart[] {BodyPart.LEFT_LEG, BodyPart.RIGHT_LEG}) {
            RigidBodyHandle legHandle = body.handle(leg);
            if (!body.isFootGrounded(leg) || legHandle == null) continue;
            Vec3 hipVec = body.hipWorld(leg);
            Vec3 footVec = body.footWorld(leg);
            Vector3d legAxis = new Vector3d(hipVec.x - footVec.x, hipVec.y - footVec.y, hipVec.z - footVec.z);
            // Skips legs whose hip-to-foot span is shorter than 0.1.
            if (legAxis.lengthSquared() < 0.01) continue;
            double hipHeight = legAxis.dot(legUp);
            legAxis.normalize();
            // Skips legs tilted more than about 75.5° (cos 0.25) from leg up, since they cannot
            // push the torso upward.
            if (legAxis.dot(legUp) < 0.25) continue;
            double compression = Math.max(0.0, (0.594125 - hipHeight) / LEG_LENGTH);
            if (compression <= 0.0) continue;
            // Counts only the torso moving toward the foot; the torso moving away adds no damping.
            double closingSpeed = Math.max(0.0,
                -new Vector3d(torsoVel).sub(legHandle.getLinearVelocity(new Vector3d())).dot(legUp));
            supportG += SUPPORT_SPRING_G * compression + SUPPORT_DAMP_G * closingSpeed;
        }
        // The summed support is capped at SUPPORT_CAP_G·legStrength and is applied only to the
        // torso, along leg up.
        supportG = Math.min(supportG, SUPPORT_CAP_G * legStrength);
        if (supportG > 0.0) {
            body.torsoHandle().addLinearAndAngularVelocity(new Vector3d(legUp).mul(supportG * gdt), new Vector3d());
        }

        // Pushes the torso opposite to the error while any foot is grounded. The nudge grows
        // linearly: an error of 0.15 gives 0.8·0.5 = 0.4 G, unless the legStrength cap is lower.
        if (grounded > 0 && errorLen > 0.02) {
            double shearG = Math.min(SHEAR_CAP_G * legStrength, SHEAR_CAP_G * errorLen / SHEAR_REF_ERROR);
            Vector3d nudge = new Vector3d(error).normalize().mul(-shearG * gdt);
            body.torsoHandle().addLinearAndAngularVelocity(nudge, new Vector3d());
        }

        double slideSpeed = 0.0;
        // Anti-slide needs deck hold, a grounded foot and more than 8° of tilt. It cancels at most
        // ANTI_SLIDE_CAP_G·legStrength·gdt of deck-relative slide per tick, scaled by hold.
        if (hold > 0.0 && grounded > 0 && body.deckTiltDegrees() > ANTI_SLIDE_MIN_TILT) {
            Vector3d slide = horizontal(body.relativeComVelocity(), deckUp);
            slideSpeed = slide.length();
            if (slideSpeed > 1.0e-3) {
                double cancel = Math.min(slideSpeed, ANTI_SLIDE_CAP_G * legStrength * gdt) * hold;
                Vector3d delta = new Vector3d(slide).mul(-cancel / slideSpeed);
                for (BodyPart part : BodyPart.values()) {
                    // The swing leg is left out so that the step can still move it.
                    if (part == step.swingLeg) continue;
                    RigidBodyHandle handle = body.handle(part);
                    if (handle != null) handle.addLinearAndAngularVelocity(delta, new Vector3d());
                }
            }
        }

        // Logs once every 20 game ticks, and only when debug logging is enabled.
        if (c.debugLogging.get() && gameTime % 20L == 0L) {
            LOGGER.info(
                "[offbalance] balance deckTilt={} hold={} err={} swing={} groundedL={} groundedR={} slide={}",
                fmt(body.deckTiltDegrees()), fmt(hold), fmt(errorLen), step.swingLeg,
                body.isFootGrounded(BodyPart.LEFT_LEG), body.isFootGrounded(BodyPart.RIGHT_LEG),
                fmt(slideSpeed)
            );
        }

        // A PD controller on the tilt between the torso up axis and the blended up: ω =
        // axis·angle·KP − spin·KD, capped at UPRIGHT_CAP·assist.
        double assist = c.uprightAssist.get();
        if (assist > 0.0) {
            Vector3d torsoUp = body.torsoUpAxis();
            // The dot product is clamped so rounding cannot push acos outside its domain.
            double cos = clamp(torsoUp.dot(up), -1.0, 1.0);
            double angle = Math.acos(cos);
            Vector3d axis = new Vector3d(torsoUp).cross(up);
            // Does nothing below 0.02 rad, or when the axis vanishes because the torso is exactly
            // aligned or exactly inverted.
            if (angle > 0.02 && axis.lengthSquared() > 1.0e-9) {
                axis.normalize();
                Vector3d torsoSpin = body.torsoHandle().getAngularVelocity(new Vector3d());
                Vector3d omega = new Vector3d(axis).mul(angle * UPRIGHT_KP).sub(torsoSpin.mul(UPRIGHT_KD));
                double cap = UPRIGHT_CAP * assist;
                if (omega.lengthSquared() > cap * cap) omega.normalize().mul(cap);
                // Every part receives ω as spin plus ω × lever as linear velocity, so the whole
                // body rotates rigidly about the support point.
                for (BodyPart part : BodyPart.values()) {
                    RigidBodyHandle handle = body.handle(part);
                    if (handle == null) continue;
                    Vec3 center = body.partCenter(part);
                    Vector3d lever = new Vector3d(center.x - support.x, center.y - support.y, center.z - support.z);
                    handle.addLinearAndAngularVelocity(new Vector3d(omega).cross(lever), omega);
                }
            }
        }
    }

    /**
     * Skips joints whose handle is missing or invalid, and restores each remaining joint's base
     * target, stiffness and damping.
     */
    public static void relaxMotors(RagdollBody body) {
        for (RagdollAssemblyHelper.RagdollJoint joint :
                RagdollAssemblyHelper.joints(body.torso().getUniqueId()).values()) {
            PhysicsConstraintHandle handle = joint.handle();
            if (handle == null || !handle.isValid()) continue;
            setMotor(handle,
                joint.baseTarget().x(), joint.baseTarget().y(), joint.baseTarget().z(),
                joint.baseStiffness(), joint.baseDamping());
        }
    }

    /**
     * Moves only the neck, toward pure world up with softer gains; all other joints keep whatever
     * motors they already have.
     */
    public static void downedTone(RagdollBody body) {
        RagdollAssemblyHelper.RagdollJoint neck = RagdollAssemblyHelper.joints(body.torso().getUniqueId()).get(BodyPart.HEAD);
        if (neck == null) return;
        Quaterniond upright = uprightFrame(body.torsoOrientation(), body.up());
        Vector3d euler = relativeEuler(body.torsoOrientation(), upright);
        setMotor(neck.handle(),
            clampAngle(euler.x, 0.50), clampAngle(euler.y, 0.40), clampAngle(euler.z, 0.50),
            50, 6);
    }

    /**
     * ticksInPhase increases on every call, even while no leg is swinging. An error below
     * STEP_RELAX clears the swing leg without resetting the counter, so a later error can trigger
     * a step at once.
     */
    private static void updateStepping(RagdollBody body, StepState step, Vector3d capturePoint, double errorLen) {
        step.ticksInPhase++;
        if (errorLen < STEP_RELAX) {
            step.swingLeg = null;
            return;
        }
        if (step.swingLeg != null && step.ticksInPhase < STEP_PERIOD) return;

        boolean leftGrounded = body.isFootGrounded(BodyPart.LEFT_LEG);
        boolean rightGrounded = body.isFootGrounded(BodyPart.RIGHT_LEG);
        BodyPart pick;
        // With exactly one foot grounded, the airborne foot swings. Otherwise the swing alternates
        // from the previous leg, or, on a fresh step, goes to the foot farther from the capture
        // point.
        if (leftGrounded != rightGrounded) {
            pick = leftGrounded ? BodyPart.RIGHT_LEG : BodyPart.LEFT_LEG;
        } else if (step.swingLeg != null) {
            pick = step.swingLeg == BodyPart.LEFT_LEG ? BodyPart.RIGHT_LEG : BodyPart.LEFT_LEG;
        } else {
            // footDistanceSq returns -1 for a missing foot, so a missing left foot hands the step
            // to the right leg, unless both are missing.
            pick = footDistanceSq(body, BodyPart.LEFT_LEG, capturePoint)
                    >= footDistanceSq(body, BodyPart.RIGHT_LEG, capturePoint)
                ? BodyPart.LEFT_LEG : BodyPart.RIGHT_LEG;
        }
        // If the chosen leg's part is absent, no leg swings, but the phase counter is still reset.
        step.swingLeg = body.part(pick) != null ? pick : null;
        step.ticksInPhase = 0;
    }

    /**
     * Prefers the body's support centre; otherwise averages whichever foot positions are known.
     */
    private static Vector3d supportOrFeetMidpoint(RagdollBody body) {
        Vector3d grounded = body.supportCenter();
        if (grounded != null) return grounded;
        Vector3d sum = new Vector3d();
        int count = 0;
        for (BodyPart leg : new BodyPart[] {BodyPart.LEFT_LEG, BodyPart.RIGHT_LEG}) {
            Vec3 foot = body.footWorld(leg);
            if (foot != null) {
                sum.add(foot.x, foot.y, foot.z);
                count++;
            }
        }
        return count == 0 ? null : sum.div(count);
    }

    private static double footDistanceSq(RagdollBody body, BodyPart leg, Vector3d point) {
        Vec3 foot = body.footWorld(leg);
        if (foot == null) return -1.0;
        double dx = foot.x - point.x;
        double dy = foot.y - point.y;
        double dz = foot.z - point.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * The pitch target ranges from -0.35 to -0.90 rad, and the roll target from 0.25 to 0.70 rad
     * times side, as instability goes from 0 to 1. The two slightly different rates make pitch and
     * roll drift out of step.
     */
    private static void armWindmill(Map<BodyPart, RagdollAssemblyHelper.RagdollJoint> joints, BodyPart arm, double side,
                                    double instability, long time, int seed, double strength) {
        RagdollAssemblyHelper.RagdollJoint joint = joints.get(arm);
        if (joint == null) return;
        // The low 8 bits of the seed spread the phase over a full cycle in 256 steps.
        double phase = (seed & 0xff) * (2.0 * Math.PI / 256);
        double pitch = -(0.35 + 0.55 * instability * (0.5 + 0.5 * Math.sin(time * 0.30 + phase)));
        double roll = side * (0.25 + 0.45 * instability * (0.5 + 0.5 * Math.cos(time * 0.26 + phase)));
        setMotor(joint.handle(), pitch, 0.0, roll, ARM_STIFFNESS * strength, ARM_DAMPING);
    }

    /**
     * Applies the same stiffness and damping to all three angular axes, and silently ignores a
     * null or invalid handle.
     */
    private static void setMotor(PhysicsConstraintHandle handle, double x, double y, double z, double stiffness, double damping) {
        if (handle == null || !handle.isValid()) return;
        handle.setMotor(ConstraintJointAxis.ANGULAR_X, x, stiffness, damping, false, 0.0);
        handle.setMotor(ConstraintJointAxis.ANGULAR_Y, y, stiffness, damping, false, 0.0);
        handle.setMotor(ConstraintJointAxis.ANGULAR_Z, z, stiffness, damping, false, 0.0);
    }

    /**
     * Builds a rotation with up as Y and the torso's forward, flattened onto the plane, as Z. If
     * the torso faces along up, its own up axis is flattened instead, and world +Z is used as the
     * last fallback.
     */
    private static Quaterniond uprightFrame(Quaterniondc torsoRot, Vector3d up) {
        Vector3d forward = horizontal(torsoRot.transform(new Vector3d(0, 0, 1)), up);
        if (forward.lengthSquared() < 1.0e-6) {
            forward = horizontal(torsoRot.transform(new Vector3d(0, 1, 0)), up);
        }
        if (forward.lengthSquared() < 1.0e-6) forward = new Vector3d(0, 0, 1);
        forward.normalize();
        Vector3d right = new Vector3d(up).cross(forward);
        Matrix3d basis = new Matrix3d();
        basis.setColumn(0, right);
        basis.setColumn(1, up);
        basis.setColumn(2, forward);
        return basis.getNormalizedRotation(new Quaterniond());
    }

    /**
     * Expresses the target rotation in the torso frame (conjugate(torso)·target) as Euler angles
     * in YXZ order.
     */
    private static Vector3d relativeEuler(Quaterniondc torsoRot, Quaterniondc worldTarget) {
        Quaterniond rel = torsoRot.conjugate(new Quaterniond()).mul(worldTarget).normalize();
        return rel.getEulerAnglesYXZ(new Vector3d());
    }

    private static String fmt(double v) {
        return String.format("%.2f", v);
    }

    /**
     * Removes the component along up; up must be unit length for the result to be exact.
     */
    private static Vector3d horizontal(Vector3d v, Vector3d up) {
        return new Vector3d(v).sub(new Vector3d(up).mul(v.dot(up)));
    }

    /**
     * Returns 1 at or below the hold tilt, 0 at or above the release tilt, and a linear value in
     * between. For example, hold 10, release 30 and tilt 20 give 10/20 = 0.5. The divisor is at
     * least 1, so equal or inverted thresholds cannot divide by zero.
     */
    private static double deckHold(OffBalanceConfig.Server config, double deckTiltDegrees) {
        if (!config.deckRelativeBalance.get()) return 0.0;
        double holdTilt = config.deckHoldTiltDegrees.get();
        double releaseTilt = config.deckReleaseTiltDegrees.get();
        return clamp((releaseTilt - deckTiltDegrees) / Math.max(1.0, releaseTilt - holdTilt), 0.0, 1.0);
    }

    private static double clampAngle(double angle, double limit) {
        return clamp(angle, -limit, limit);
    }
}
