package com.alviza.offbalance.offline;

import java.util.function.BooleanSupplier;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A six-row chest menu over a body's container: its first 54 slots at menu indices 0-53, then the 27
 * main-inventory slots, then the 9 hotbar slots (hotbar 0 at menu index 81). A take-only menu lets items
 * out of the body but never in.
 */
public class RagdollLootMenu extends AbstractContainerMenu {
    private static final int BODY_SLOTS = 54;
    private static final int PLAYER_SLOTS_END = BODY_SLOTS + 36;

    private final BooleanSupplier stillValid;
    private final boolean takeOnly;

    public RagdollLootMenu(int id, Inventory playerInventory, Container container, BooleanSupplier stillValid) {
        this(id, playerInventory, container, stillValid, false);
    }

    public RagdollLootMenu(int id, Inventory playerInventory, Container container, BooleanSupplier stillValid,
                           boolean takeOnly) {
        super(MenuType.GENERIC_9x6, id);
        this.stillValid = stillValid;
        this.takeOnly = takeOnly;
        for (int i = 0; i < BODY_SLOTS; i++) {
            addSlot(new Slot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // The container still decides for itself, e.g. padding slots of a live body refuse items.
                    return !RagdollLootMenu.this.takeOnly && container.canPlaceItem(getContainerSlot(), stack);
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInventory, 9 + row * 9 + col, 8 + col * 18, 140 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 198));
        }
    }

    /** Shift-click: body slots go to the player's inventory, inventory slots into the body unless take-only. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = getSlot(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack moved = stack.copy();
        if (index < BODY_SLOTS) {
            if (!moveItemStackTo(stack, BODY_SLOTS, PLAYER_SLOTS_END, true)) return ItemStack.EMPTY;
        } else if (takeOnly || !moveItemStackTo(stack, 0, BODY_SLOTS, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return moved;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid.getAsBoolean();
    }
}
