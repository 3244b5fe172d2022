package com.alviza.offbalance.ragdoll;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alviza.offbalance.HostTest;

import dev.leo.sableplayerragdoll.api.RagdollAPI;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.junit.jupiter.api.Test;

/** J3: the brain stands a steady standing body back up after the hold, and unlocks a lying body's dismount. */
class RagdollBrainTest extends HostTest {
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
}
