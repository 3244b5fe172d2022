/*
 * Covers the per-tick control of an active ragdoll: when a standing body gets up, when a lying
 * body's dismount unlocks, limb flailing in the air, the strength of the joint motors, and the
 * failsafe timeout. Each case launches a session through `RagdollAPI.launch`, poses the body parts
 * directly with `poseBody`, and sets unconsciousness or sneaking before counting ticks. The tick
 * counts in the assertions pin the exact tick on which the brain acts.
 */
package com.alviza.offbalance.ragdoll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alviza.offbalance.HostTest;
import com.alviza.offbalance.OffBalanceConfig;

import dev.leo.sableplayerragdoll.api.RagdollAPI;
import dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity.BodyPart;
import dev.leo.sableplayerragdoll.physics.RagdollAssemblyHelper;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;

import java.util.UUID;

import net.minecraft.core.BlockPos;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** J3: the brain drives a ragdolled body: standing up, unlocking the dismount, flailing, motors and the failsafe. */
class RagdollBrainTest extends HostTest {
    /**
     * An upright body launched with no speed is still ragdolled after 9 ticks and released on the
     * 10th. On release the player is not riding anything and stands at the block centre (0.5, 0,
     * 0.5), to within 1e-6.
     */
    @Test
    void standingBodyStandsUpAfterTheHold() {
        ServerPlayer player = join("Stander");
        RagdollAPI.launch(player, Vec3.ZERO, RagdollTiltHandler.launchOptions(player));

        tick(9);
        assertTrue(RagdollAPI.isRagdolled(player));
        tick(1);
        assertFalse(RagdollAPI.isRagdolled(player));
        assertNull(player.getVehicle());
        assertTrue(player.position().distanceTo(new Vec3(0.5, 0, 0.5)) < 1e-6);
    }

    @Test
    void lyingBodyUnlocksItsDismountAfter25Ticks() {
        ServerPlayer player = join("Lier");
        RagdollAPI.launch(player, Vec3.ZERO, RagdollTiltHandler.launchOptions(player));
        poseBody(player, new Quaterniond().rotationX(Math.toRadians(90)), new Vec3(0, 0.125, 0));
        player.setShiftKeyDown(true);

        tick(24);
        assertTrue(RagdollAPI.isRagdolled(player));
        tick(1);
        assertFalse(RagdollAPI.isRagdolled(player));
    }

    @Test
    void aConsciousBodyInTheAirFlailsItsLimbsAndAnUnconsciousOneHangsLimp() {
        ServerPlayer flailer = join("Flailer");
        ServerPlayer limp = join("Limp");
        for (ServerPlayer player : new ServerPlayer[]{flailer, limp}) {
            RagdollAPI.launch(player, Vec3.ZERO);
            poseBody(player, new Quaterniond(), new Vec3(0, 3, 0));
        }
        Unconsciousness.setUnconscious(limp, true);
        tick(4);
        // The arm velocity is copied so that the next tick is compared against its tick-4 value
        // even if the field is updated in place.
        Vector3d arm = new Vector3d(part(flailer, BodyPart.LEFT_ARM).angularVelocity);
        tick(1);
        assertNotEquals(arm, part(flailer, BodyPart.LEFT_ARM).angularVelocity);
        assertTrue(part(flailer, BodyPart.RIGHT_LEG).angularVelocity.length() > 0);
        assertEquals(0, part(flailer, BodyPart.TORSO).angularVelocity.length() + part(flailer, BodyPart.HEAD).angularVelocity.length());
        assertEquals(0, part(limp, BodyPart.LEFT_ARM).angularVelocity.length());
    }

    @Test
    void struggleMotorsRelaxToTheirBaseWhenConsciousnessGoes() {
        ServerPlayer player = join("Motor");
        RagdollAPI.launch(player, Vec3.ZERO);
        tick(1);
        UUID root = RagdollAPI.activeSession(player).rootId();
        PhysicsConstraintHandle arm = RagdollAssemblyHelper.joints(root).get(BodyPart.LEFT_ARM).handle();
        assertEquals(8.0, arm.motor(ConstraintJointAxis.ANGULAR_X).stiffness());
        Unconsciousness.setUnconscious(player, true);
        tick(1);
        for (RagdollAssemblyHelper.RagdollJoint joint : RagdollAssemblyHelper.joints(root).values()) {
            assertEquals(new PhysicsConstraintHandle.Motor(joint.baseTarget().x(), joint.baseStiffness(), joint.baseDamping()),
                    joint.handle().motor(ConstraintJointAxis.ANGULAR_X));
        }
    }

    @Test
    void theFailsafeEndsAConsciousRagdollButKeepsAnUnconsciousOneDown() {
        OffBalanceConfig.SERVER.failsafeSeconds.set(5);
        ServerPlayer awake = join("Awake");
        ServerPlayer out = join("Out");
        for (ServerPlayer player : new ServerPlayer[]{awake, out}) {
            RagdollAPI.launch(player, Vec3.ZERO, RagdollTiltHandler.launchOptions(player));
            poseBody(player, new Quaterniond().rotationX(Math.toRadians(90)), new Vec3(0, 0.125, 0));
        }
        Unconsciousness.setUnconscious(out, true);
        // The brain starts on the first tick; the failsafe holds 100 ticks after it.
        tick(100);
        // Still ragdolled on tick 100 because the count only starts on the brain's first tick, so
        // the release comes on tick 101.
        assertTrue(RagdollAPI.isRagdolled(awake));
        tick(1);
        assertFalse(RagdollAPI.isRagdolled(awake));
        // The failsafe does not release an unconscious body.
        assertTrue(RagdollAPI.isRagdolled(out));
    }

    @Test
    void aPartInWaterUnlocksTheDismountAtOnce() {
        ServerPlayer player = join("Swimmer");
        level.setBlockAndUpdate(new BlockPos(0, 0, 0), Blocks.WATER.defaultBlockState());
        RagdollAPI.launch(player, Vec3.ZERO, RagdollTiltHandler.launchOptions(player));
        player.setShiftKeyDown(true);
        tick(1);
        assertFalse(RagdollAPI.isRagdolled(player));
    }
}
