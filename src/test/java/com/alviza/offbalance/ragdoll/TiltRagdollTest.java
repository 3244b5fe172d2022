package com.alviza.offbalance.ragdoll;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alviza.offbalance.HostTest;

import dev.leo.sableplayerragdoll.api.RagdollAPI;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** J2: the tick ragdolls a player walking on a deck tilted 55 degrees, but not one standing still on it. */
class TiltRagdollTest extends HostTest {
    @Test
    void walkingOnA55DegreeDeckRagdollsAndStandingStillDoesNot() {
        ServerSubLevel deck = deck(100, 55);
        ServerPlayer still = join("Still");
        ServerPlayer walker = join("Walker");
        stand(still, deckTop(deck));
        stand(walker, deckTop(deck));
        Vector3d along = deck.logicalPose().orientation().transform(new Vector3d(0, 0, 0.1));
        walker.setDeltaMovement(new Vec3(along.x, along.y, along.z));

        tick(1);

        assertTrue(RagdollAPI.isRagdolled(walker));
        assertFalse(RagdollAPI.isRagdolled(still));
    }
}
