/*
 * Reads and writes a player's Curios slots through the Curios inventory capability, addressing
 * each slot by a RestoreSlot made of a curio type id, an index and a cosmetic flag. Each method
 * first looks up the capability and, when the player has none, does nothing or returns EMPTY or
 * false. enumerate and capture walk every type's regular handler and then its cosmetic one. The
 * single-slot methods resolve one handler by id, pick the regular or cosmetic side, bounds-check
 * the index, and call the bundle's update() after any write.
 */
package com.alviza.offbalance.offline;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosCapability;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Curios support: the player item-handler capability maps curio-type ids to
 * {@code ICurioStacksHandler} bundles, each exposing a regular stack handler and
 * a cosmetic one. {@link RestoreSlot} stores Curios slots as (type id, cosmetic
 * flag, index).
 */
public final class CuriosCompat {

    private CuriosCompat() {
    }

    /** Enumerates every curio slot (regular and cosmetic) the player currently has. */
    public static void enumerate(Player player, Consumer<RestoreSlot> sink) {
        // A null capability means the player has no Curios inventory, so the sink receives
        // nothing.
        ICuriosItemHandler handler = player.getCapability(CuriosCapability.INVENTORY);
        if (handler == null) {
            return;
        }
        for (Map.Entry<String, ICurioStacksHandler> e : handler.getCurios().entrySet()) {
            // For each type, the regular slots are reported before the cosmetic ones, so the sink
            // sees that order.
            enumerateHandler(e.getKey(), e.getValue().getStacks(), false, sink);
            enumerateHandler(e.getKey(), e.getValue().getCosmeticStacks(), true, sink);
        }
    }

    private static void enumerateHandler(String slotId, IDynamicStackHandler stacks,
                                         boolean cosmetic, Consumer<RestoreSlot> sink) {
        // A type whose cosmetic (or regular) handler is null contributes no slots for that side.
        if (stacks == null) {
            return;
        }
        for (int i = 0; i < stacks.getSlots(); i++) {
            sink.accept(RestoreSlot.curios(slotId, i, cosmetic));
        }
    }

    /**
     * Returns the stack in the addressed slot, or EMPTY when the capability, the type id or the
     * index cannot be resolved.
     */
    public static ItemStack get(Player player, RestoreSlot slot) {
        ICuriosItemHandler handler = player.getCapability(CuriosCapability.INVENTORY);
        if (handler == null) {
            return ItemStack.EMPTY;
        }
        return handler.getStacksHandler(slot.slotId())
                .map(stacksHandler -> {
                    IDynamicStackHandler target = slot.cosmetic()
                            ? stacksHandler.getCosmeticStacks() : stacksHandler.getStacks();
                    // The index is checked against the chosen side only: for example, index 3 on a
                    // side with 2 slots yields EMPTY rather than an out-of-range read.
                    return slot.index() >= 0 && slot.index() < target.getSlots()
                            ? target.getStackInSlot(slot.index()) : ItemStack.EMPTY;
                })
                .orElse(ItemStack.EMPTY);
    }

    /**
     * Writes the stack into the addressed slot; an unknown type id or an out-of-range index is
     * ignored without error.
     */
    public static void set(Player player, RestoreSlot slot, ItemStack stack) {
        ICuriosItemHandler handler = player.getCapability(CuriosCapability.INVENTORY);
        if (handler == null) {
            return;
        }
        handler.getStacksHandler(slot.slotId()).ifPresent(stacksHandler -> {
            IDynamicStackHandler target = slot.cosmetic()
                    ? stacksHandler.getCosmeticStacks() : stacksHandler.getStacks();
            if (slot.index() >= 0 && slot.index() < target.getSlots()) {
                target.setStackInSlot(slot.index(), stack);
                stacksHandler.update();
            }
        });
    }

    /**
     * Asks the handler whether the stack may go in the slot, but answers false before asking when
     * the type id or index does not resolve.
     */
    public static boolean isValid(Player player, RestoreSlot slot, ItemStack stack) {
        ICuriosItemHandler handler = player.getCapability(CuriosCapability.INVENTORY);
        if (handler == null) {
            return false;
        }
        return handler.getStacksHandler(slot.slotId()).map(stacksHandler -> {
            IDynamicStackHandler target = slot.cosmetic()
                    ? stacksHandler.getCosmeticStacks() : stacksHandler.getStacks();
            return slot.index() >= 0 && slot.index() < target.getSlots()
                    && target.isItemValid(slot.index(), stack);
        }).orElse(Boolean.FALSE);
    }

    /**
     * Calls update() on every curio type bundle, for use after writes that did not go through this
     * class.
     */
    public static void sync(Player player) {
        ICuriosItemHandler handler = player.getCapability(CuriosCapability.INVENTORY);
        if (handler == null) {
            return;
        }
        handler.getCurios().values().forEach(ICurioStacksHandler::update);
    }

    /**
     * Reports a copy of every non-empty curio stack together with the exact slot
     * it came from.
     */
    static void capture(Player player, BiConsumer<ItemStack, RestoreSlot> sink) {
        ICuriosItemHandler handler = player.getCapability(CuriosCapability.INVENTORY);
        if (handler == null) {
            return;
        }
        for (Map.Entry<String, ICurioStacksHandler> e : handler.getCurios().entrySet()) {
            String slotId = e.getKey();
            captureHandler(slotId, e.getValue().getStacks(), false, sink);
            captureHandler(slotId, e.getValue().getCosmeticStacks(), true, sink);
        }
    }

    private static void captureHandler(String slotId, IDynamicStackHandler stacks, boolean cosmetic,
                                       BiConsumer<ItemStack, RestoreSlot> sink) {
        if (stacks == null) {
            return;
        }
        for (int i = 0; i < stacks.getSlots(); i++) {
            ItemStack stack = stacks.getStackInSlot(i);
            if (!stack.isEmpty()) {
                // The stack is copied, so later clearing or changing the slot does not alter what
                // the sink was given.
                sink.accept(stack.copy(), RestoreSlot.curios(slotId, i, cosmetic));
            }
        }
    }

    /**
     * Empties one slot, with the same lookup and bounds checks as set.
     */
    static void clearSlot(Player player, String slotId, int index, boolean cosmetic) {
        ICuriosItemHandler handler = player.getCapability(CuriosCapability.INVENTORY);
        if (handler == null) {
            return;
        }
        handler.getStacksHandler(slotId).ifPresent(stacksHandler -> {
            IDynamicStackHandler target = cosmetic
                    ? stacksHandler.getCosmeticStacks() : stacksHandler.getStacks();
            if (index >= 0 && index < target.getSlots()) {
                target.setStackInSlot(index, ItemStack.EMPTY);
                stacksHandler.update();
            }
        });
    }

    /**
     * Restores into the exact slot: fills it when empty, or merges into a matching
     * stack there; whatever could not be placed stays in {@code stack}.
     */
    static void restore(Player player, ItemStack stack, String slotId, int index, boolean cosmetic) {
        // A blank type id, a negative index or an empty stack means there is nothing to place, so
        // the stack is left unchanged.
        if (slotId.isBlank() || index < 0 || stack.isEmpty()) {
            return;
        }
        ICuriosItemHandler handler = player.getCapability(CuriosCapability.INVENTORY);
        if (handler == null) {
            return;
        }
        handler.getStacksHandler(slotId).ifPresent(stacksHandler -> {
            IDynamicStackHandler target = cosmetic
                    ? stacksHandler.getCosmeticStacks() : stacksHandler.getStacks();
            // Only the upper bound is checked here, because negative indexes were rejected above.
            if (index >= target.getSlots()) {
                return;
            }
            ItemStack current = target.getStackInSlot(index);
            // An empty slot takes a copy of the whole stack, and setCount(0) tells the caller that
            // nothing is left over.
            if (current.isEmpty()) {
                target.setStackInSlot(index, stack.copy());
                stack.setCount(0);
                stacksHandler.update();
            } else if (ItemStack.isSameItemSameComponents(current, stack)
                    && current.getCount() < current.getMaxStackSize()) {
                // For example, with 60 of a 64-stack in the slot and 10 offered, 4 move: the slot
                // reaches 64 and 6 stay in the caller's stack.
                int moved = Math.min(stack.getCount(), current.getMaxStackSize() - current.getCount());
                current.grow(moved);
                stack.shrink(moved);
                // The grown stack is written back through setStackInSlot, so the handler records
                // the change before update() runs.
                target.setStackInSlot(index, current);
                stacksHandler.update();
            }
        });
    }
}
