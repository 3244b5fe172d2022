package com.alviza.offbalance.combat;

import com.alviza.offbalance.OffBalanceConfig;

import dev.leo.sableplayerragdoll.entity.RagdollSeatEntity;
import dev.leo.sableplayerragdoll.physics.RagdollSessionManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Stops a ragdolled player from attacking entities unless {@code attackWhileRagdolled} is enabled
 * in the server config.
 */
public final class RagdollAttacks {
    private RagdollAttacks() {}

    public static boolean suppressed(@Nullable Player player) {
        // A null player is never suppressed. The config is read only once the player is known to
        // be ragdolled.
        return player != null && isRagdolled(player) && !OffBalanceConfig.SERVER.attackWhileRagdolled.get();
    }

    /** Server player via her active ragdoll session; client player via her ragdoll seat. */
    private static boolean isRagdolled(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            // On the server, a ragdoll counts only while its torso exists and is not removed.
            var torso = RagdollSessionManager.activeRagdollForPlayer(serverPlayer.serverLevel(), serverPlayer.getUUID());
            return torso != null && !torso.isRemoved();
        }
        // On the client, riding a RagdollSeatEntity is the only signal checked.
        return player.getVehicle() instanceof RagdollSeatEntity;
    }

    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        if (suppressed(event.getEntity())) {
            // Cancelling the event stops the attack before any damage is dealt.
            event.setCanceled(true);
        }
    }
}
