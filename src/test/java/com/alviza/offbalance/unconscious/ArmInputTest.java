/*
 * Checks that arm input sent for a knocked-out player's ragdoll is dropped, and that it is stored
 * again once she wakes while her session is still active.
 */
package com.alviza.offbalance.unconscious;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alviza.offbalance.HostTest;

import dev.leo.sableplayerragdoll.api.RagdollAPI;
import dev.leo.sableplayerragdoll.physics.RagdollControlHelper;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** J16: an unconscious ragdolled player's arm input is dropped; a conscious one's reaches the ragdoll. */
class ArmInputTest extends HostTest {
    @Test
    void unconsciousArmInputIsDropped() {
        ServerPlayer player = join("Reacher");
        Knockout.knockOut(player);
        RagdollControlHelper.updateArmInput(player, true, true, true, true, 0, 1, 0);
        assertNull(RagdollAPI.activeSession(player).armInput());

        Knockout.wakeUp(player);
        RagdollControlHelper.updateArmInput(player, true, false, true, false, 0, 1, 0);
        assertNotNull(RagdollAPI.activeSession(player).armInput());
    }
}
