package com.alviza.offbalance.ragdoll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alviza.offbalance.HostTest;

import dev.leo.sableplayerragdoll.api.RagdollAPI;
import dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity.BodyPart;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** J4: when a tilt ragdoll ends the view becomes the head's aim, and the deck does not relaunch within the grace. */
class RagdollEndTest extends HostTest {
    @Test
    void endRestoresTheHeadsAimAndGraceHoldsOffTheNextLaunch() {
        ServerSubLevel deck = deck(100, 55);
        ServerPlayer player = join("Ender");
        stand(player, deckTop(deck));
        Vector3d along = deck.logicalPose().orientation().transform(new Vector3d(0, 0, 0.06));
        player.setDeltaMovement(new Vec3(along.x, along.y, along.z));
        tick(1);
        assertTrue(RagdollAPI.isRagdolled(player));

        // Turn the whole body to face west (yaw 90) with the head looking 30 degrees down.
        poseBody(player, new Quaterniond().rotationY(Math.toRadians(-90)), Vec3.ZERO);
        part(player, BodyPart.HEAD).logicalPose().orientation().rotateX(Math.toRadians(30));
        tick(1);
        RagdollAPI.activeSession(player).release();

        assertEquals(90.0, player.getYRot(), 1e-3);
        assertEquals(30.0, player.getXRot(), 1e-3);
        tick(19);
        assertFalse(RagdollAPI.isRagdolled(player));
        tick(1);
        assertTrue(RagdollAPI.isRagdolled(player));
    }
}
