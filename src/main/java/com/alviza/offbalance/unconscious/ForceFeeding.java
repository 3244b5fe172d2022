package com.alviza.offbalance.unconscious;

import com.alviza.offbalance.mixin.LivingEntityUseItemAccessor;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;

/** Feeding consumable items to another player. */
public final class ForceFeeding {
    private ForceFeeding() {
    }

    /** Minimum interval allowed between feedings in game ticks (1 second). */
    private static final int FEED_COOLDOWN_TICKS = 20;

    /** UUID to the last game time the player fed another player, rate-limits feeding. */
    private static final Map<UUID, Long> LAST_FED = new ConcurrentHashMap<>();

    /** True when the item can be consumed. */
    public static boolean isConsumable(ItemStack stack, ServerPlayer victim) {
        if (stack.isEmpty()) return false;
        if (stack.has(DataComponents.FOOD)) return true;
        UseAnim anim = stack.getUseAnimation();
        // Items without food data count only if they eat or drink and take a positive use time.
        return (anim == UseAnim.EAT || anim == UseAnim.DRINK) && stack.getUseDuration(victim) > 0;
    }

    /** Feeds one unit of the held stack to the victim. */
    public static boolean feed(ServerPlayer feeder, ServerPlayer victim, ItemStack held) {
        long now = feeder.serverLevel().getGameTime();
        Long last = LAST_FED.get(feeder.getUUID());
        // Within 20 ticks of the last feeding it reports handled without feeding, e.g. last 100:
        // now 110 is skipped, now 120 feeds. If game time went backwards (now < last), the
        // cooldown is ignored.
        if (last != null && now - last < FEED_COOLDOWN_TICKS && now >= last) return true; // on cooldown, still counts as handled

        // Only one unit is fed. offered is a separate copy to compare against, since mouthful can
        // be changed by its use.
        ItemStack mouthful = held.copyWithCount(1);
        ItemStack offered = mouthful.copy();

        // Put the item in the victim's main hand and complete its use immediately
        ItemStack victimHeld = victim.getItemInHand(InteractionHand.MAIN_HAND);
        boolean wasUsingItem = victim.isUsingItem();
        // The victim's own use in progress is stopped and is not resumed afterwards.
        if (wasUsingItem) victim.stopUsingItem();
        ItemStack leftover;
        try {
            victim.setItemInHand(InteractionHand.MAIN_HAND, mouthful);
            victim.startUsingItem(InteractionHand.MAIN_HAND);
            // If the use didn't start in the main hand, nothing is consumed. The finally block
            // still restores the hand.
            if (!victim.isUsingItem() || victim.getUsedItemHand() != InteractionHand.MAIN_HAND) return false;
            LivingEntityUseItemAccessor use = (LivingEntityUseItemAccessor) victim;
            // Zero remaining ticks makes completion instant rather than taking the item's use
            // duration.
            use.offbalance$setUseItemRemaining(0);
            use.offbalance$completeUsingItem();
            // Copied before the finally block puts the victim's own item back.
            leftover = victim.getItemInHand(InteractionHand.MAIN_HAND).copy();
        } finally {
            // Restore the victim's interaction state and previous item.
            victim.stopUsingItem();
            victim.setItemInHand(InteractionHand.MAIN_HAND, victimHeld);
        }

        // An unchanged leftover means nothing was consumed. Then there is no cooldown and the
        // feeder keeps the item.
        if (ItemStack.isSameItemSameComponents(leftover, offered)
                && leftover.getCount() == offered.getCount()) return false;

        LAST_FED.put(feeder.getUUID(), now);

        // Creative feeders keep their stack and receive no leftover, such as a container item.
        if (!feeder.getAbilities().instabuild) {
            held.shrink(1);
            giveOrDrop(feeder, leftover);
        }
        return true;
    }

    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) return;
        // Whatever the inventory could not take is dropped at the feeder.
        if (!player.getInventory().add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }

    /** Drops the rate-limit entry for a player. */
    public static void forget(UUID playerId) {
        LAST_FED.remove(playerId);
    }
}
