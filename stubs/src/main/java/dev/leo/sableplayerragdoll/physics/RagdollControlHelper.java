// Stand-in for the ragdoll mod's RagdollControlHelper: a ragdolled player's arm input is recorded on their session.
package dev.leo.sableplayerragdoll.physics;

import dev.leo.sableplayerragdoll.api.RagdollSession;

import net.minecraft.server.level.ServerPlayer;

public final class RagdollControlHelper {
    private RagdollControlHelper() {
    }

    public static void updateArmInput(ServerPlayer player, boolean leftReach, boolean rightReach, boolean leftGrab,
                                      boolean rightGrab, float lookX, float lookY, float lookZ) {
        RagdollSession session = RagdollSessionManager.sessionOf(player);
        if (session != null) {
            session.setArmInput(new RagdollSession.ArmInput(leftReach, rightReach, leftGrab, rightGrab, lookX, lookY, lookZ));
        }
    }
}
