package com.alviza.offbalance.unconscious;

import com.alviza.offbalance.OffBalanceConfig;
import com.alviza.offbalance.offline.RagdollLootMenu;
import com.alviza.offbalance.ragdoll.Unconsciousness;

import dev.leo.sableplayerragdoll.api.RagdollInteractEvent;
import dev.leo.sableplayerragdoll.physics.RagdollSessionManager;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Wires sable_player_ragdoll's body-use event to the per-player {@link Unconsciousness} state.
 *
 * <p>Using the <b>current</b> body of an unconscious player either opens its live inventory
 * (while sneaking) or force-feeds it the held item.
 */
public final class UnconsciousInteraction {
    private UnconsciousInteraction() {}

    @SubscribeEvent
    public static void onRagdollInteract(RagdollInteractEvent event) {
        ServerPlayer actor = event.player();
        ServerLevel level = event.level();
        ServerPlayer victim = ragdolledOwner(level, event.rootId());
        // The actor's own body never counts, and a conscious owner's body is ignored; returning
        // without cancelling lets other listeners handle the use.
        if (victim == null || victim == actor || !Unconsciousness.isUnconscious(victim)) {
            return; // not an unconscious character's body — let other listeners handle it
        }

        // Sneak-use opens a live inventory view of the body.
        if (actor.isShiftKeyDown()) {
            // With access disabled the sneak-use is left uncancelled rather than falling through
            // to feeding.
            if (!OffBalanceConfig.SERVER.unconsciousInventoryAccess.get()) {
                return;
            }
            openInventory(actor, victim);
            event.setCanceled(true);
            return;
        }

        ItemStack held = actor.getMainHandItem();
        // Checks short-circuit in this order, and the event is cancelled only when feed reports
        // success, so a refused feed falls through to other handlers.
        if (OffBalanceConfig.SERVER.forceFeedEnabled.get() && ForceFeeding.isConsumable(held, victim)
                && ForceFeeding.feed(actor, victim, held)) {
            event.setCanceled(true);
        }
    }

    private static void openInventory(ServerPlayer actor, ServerPlayer victim) {
        // Live view of the body; the menu stays valid only while the victim is alive and unconscious.
        LiveBodyInventory inventory = new LiveBodyInventory(victim);
        Component title = Component.translatable("container.offbalance.unconscious_body",
                victim.getGameProfile().getName());
        actor.openMenu(new SimpleMenuProvider(
                (id, playerInv, p) -> new RagdollLootMenu(id, playerInv, inventory,
                        () -> victim.isAlive() && Unconsciousness.isUnconscious(victim)),
                title));
    }

    /** The player whose character this root body currently is, or {@code null} if it is not a live ragdoll. */
    @Nullable
    private static ServerPlayer ragdolledOwner(ServerLevel level, UUID rootId) {
        // A missing sub-level fails the pattern as well, so null needs no separate check.
        if (!(SubLevelContainer.getContainer(level).getSubLevel(rootId) instanceof ServerSubLevel body) || body.isRemoved()) {
            return null;
        }
        UUID ownerId = RagdollSessionManager.getPlayerId(body);
        if (ownerId == null || level.getServer() == null) {
            return null;
        }
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        if (owner == null) {
            return null;
        }
        // Only the owner's *active* body counts.
        ServerSubLevel active = RagdollSessionManager.activeRagdollForPlayer(owner.serverLevel(), ownerId);
        // Owners may have older bodies still in the level; only the root that matches their active
        // ragdoll resolves to a victim, so stale bodies can't be looted or fed.
        return active != null && rootId.equals(active.getUniqueId()) ? owner : null;
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops whatever ForceFeeding keeps under the departing player's UUID.
        ForceFeeding.forget(event.getEntity().getUUID());
    }
}
