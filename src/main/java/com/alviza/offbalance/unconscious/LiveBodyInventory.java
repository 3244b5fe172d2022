/*
 * Presents another online player's live inventory as a flat Container of at least 54 slots. The
 * constructor builds a layout that maps each flat index to a vanilla inventory slot, to a Curios
 * slot when Curios is loaded, or to an empty filler. Reads and writes go straight through that
 * layout to the owner's real inventory, so edits take effect immediately. setChanged pushes the
 * result to the owner's inventory, to their own menu and, when Curios is present, to Curios. The
 * layout is fixed at construction.
 */
package com.alviza.offbalance.unconscious;

import com.alviza.offbalance.offline.CuriosCompat;
import com.alviza.offbalance.offline.RestoreSlot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/** Inventory of an online player presented as a container for another player opening the body inventory. */
public final class LiveBodyInventory implements Container {
    /** The victim whose inventory this container represents. */
    private final ServerPlayer owner;

    /** Where each flattened slot index lives. */
    private final List<RestoreSlot> layout = new ArrayList<>();

    /** If Curios is loaded */
    private final boolean curios;

    public LiveBodyInventory(ServerPlayer owner) {
        this.owner = owner;
        // Whether Curios is loaded is read once here, and every later call uses this cached flag.
        this.curios = ModList.get().isLoaded("curios");

        Inventory inventory = owner.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) layout.add(RestoreSlot.vanilla(i));
        // Curios slots follow the vanilla ones, starting at inventory.getContainerSize(). If
        // vanilla plus Curios exceeds 54, nothing is trimmed and the container grows past 54.
        if (curios) CuriosCompat.enumerate(owner, layout::add);
        // Pad with empty slots up to a fixed-size grid of 54
        while (layout.size() < 54) layout.add(RestoreSlot.NONE);
    }

    /** Returns the victim of this view. */
    public ServerPlayer owner() {
        return owner;
    }

    // Container

    @Override
    public int getContainerSize() {
        return layout.size();
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < layout.size(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int index) {
        // An index out of range reads as empty instead of throwing.
        if (index < 0 || index >= layout.size()) return ItemStack.EMPTY;
        RestoreSlot slot = layout.get(index);
        return switch (slot.kind()) {
            case VANILLA -> owner.getInventory().getItem(slot.index());
            case CURIOS -> curios ? CuriosCompat.get(owner, slot) : ItemStack.EMPTY;
            case NONE -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItem(int index, ItemStack stack) {
        if (index < 0 || index >= layout.size()) return;
        RestoreSlot slot = layout.get(index);
        switch (slot.kind()) {
            case VANILLA -> owner.getInventory().setItem(slot.index(), stack);
            // NONE padding slots drop writes, and canPlaceItem rejects them.
            case CURIOS -> { if (curios) CuriosCompat.set(owner, slot, stack); }
            case NONE -> { }
        }
    }

    @Override
    public boolean canPlaceItem(int index, ItemStack stack) {
        if (index < 0 || index >= layout.size()) return false;
        RestoreSlot slot = layout.get(index);
        return switch (slot.kind()) {
            case VANILLA -> true;
            case CURIOS -> curios && CuriosCompat.isValid(owner, slot, stack);
            case NONE -> false;
        };
    }

    @Override
    public ItemStack removeItem(int index, int amount) {
        // The copy keeps split from changing the owner's stack before setItem writes the remainder
        // back. For example, with 10 items and an amount of 3, it returns 3 and writes back 7. An
        // amount larger than the stack takes everything and writes back an empty stack.
        ItemStack stack = getItem(index).copy();
        if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(amount);
        setItem(index, stack);
        setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int index) {
        // This method does not call setChanged, unlike removeItem.
        ItemStack stack = getItem(index).copy();
        if (stack.isEmpty()) return ItemStack.EMPTY;
        setItem(index, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void clearContent() {
        // Every slot is cleared, Curios slots included, followed by one sync.
        for (int i = 0; i < layout.size(); i++) setItem(i, ItemStack.EMPTY);
        setChanged();
    }

    @Override
    public void setChanged() {
        owner.getInventory().setChanged();
        // This resends the owner's own inventory menu so their view matches edits made through
        // this container.
        owner.inventoryMenu.broadcastFullState();
        if (curios) CuriosCompat.sync(owner);
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
