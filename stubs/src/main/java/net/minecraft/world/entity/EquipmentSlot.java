// Stand-in for Minecraft's EquipmentSlot, with each slot's index in a player's inventory.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(-1), OFFHAND(40), FEET(36), LEGS(37), CHEST(38), HEAD(39);

    private final int inventorySlot;

    EquipmentSlot(int inventorySlot) {
        this.inventorySlot = inventorySlot;
    }

    /** The player-inventory index of this slot; -1 for the main hand, which follows the selected hotbar slot. */
    public int inventorySlot() {
        return inventorySlot;
    }
}
