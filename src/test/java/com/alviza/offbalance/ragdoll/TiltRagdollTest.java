/*
 * Checks that a player standing on a tilted deck is ragdolled when its slope passes her threshold,
 * and that sprinting, standing still and sneaking move that threshold. Each case places players on
 * a deck, sets their movement and state, and runs a single tick before checking.
 */
package com.alviza.offbalance.ragdoll;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alviza.offbalance.HostTest;
import com.alviza.offbalance.OffBalanceConfig;

import dev.leo.sableplayerragdoll.api.RagdollAPI;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** J2: a player is ragdolled when the deck under her tilts past her threshold. */
class TiltRagdollTest extends HostTest {
    /**
     * Stands the player on the deck's top and, if `walking`, gives her a speed of 0.1 along the
     * deck's local z axis, turned into world space by the deck's orientation.
     */
    private ServerPlayer on(ServerSubLevel deck, String name, boolean walking) {
        ServerPlayer player = join(name);
        stand(player, deckTop(deck));
        Vector3d along = deck.logicalPose().orientation().transform(new Vector3d(0, 0, walking ? 0.1 : 0));
        player.setDeltaMovement(new Vec3(along.x, along.y, along.z));
        return player;
    }

    @Test
    void walkingOnA55DegreeDeckRagdollsAndStandingStillDoesNot() {
        ServerSubLevel deck = deck(100, 55);
        ServerPlayer still = on(deck, "Still", false);
        ServerPlayer walker = on(deck, "Walker", true);

        tick(1);

        assertTrue(RagdollAPI.isRagdolled(walker));
        assertTrue(RagdollAPI.activeSession(walker).isDismountLocked());
        assertFalse(RagdollAPI.isRagdolled(still));
    }

    @Test
    void sprintingLowersAndStandingStillOrSneakingRaisesTheThreshold() {
        ServerPlayer still = on(deck(100, 30), "Still30", false);
        ServerSubLevel deck45 = deck(200, 45);
        ServerPlayer sprinter = on(deck45, "Sprinter", true);
        sprinter.setSprinting(true);
        ServerPlayer sneaker = on(deck45, "Sneaker", true);
        sneaker.setShiftKeyDown(true);
        tick(1);
        assertFalse(RagdollAPI.isRagdolled(still));
        assertTrue(RagdollAPI.isRagdolled(sprinter));
        assertFalse(RagdollAPI.isRagdolled(sneaker));

        OffBalanceConfig.SERVER.ragdollEnabled.set(false);
        ServerPlayer walker = on(deck(300, 55), "Walker", true);
        tick(1);
        assertFalse(RagdollAPI.isRagdolled(walker));
    }
}
