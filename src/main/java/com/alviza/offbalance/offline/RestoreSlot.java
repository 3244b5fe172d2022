package com.alviza.offbalance.offline;

import net.minecraft.nbt.CompoundTag;

/**
 * Origin of one loot stack, recorded at logout and consumed at login. {@code index}
 * is the vanilla inventory index for {@link Kind#VANILLA}, and the accessory slot
 * index within {@code slotId} for {@link Kind#CURIOS}.
 */
public record RestoreSlot(Kind kind, int index, String slotId, boolean cosmetic) {

    public enum Kind {NONE, VANILLA, CURIOS}

    /**
     * Index -1 never passes the inventory bounds check, so NONE always ends as a pickup.
     */
    public static final RestoreSlot NONE = new RestoreSlot(Kind.NONE, -1, "", false);

    public static RestoreSlot vanilla(int index) {
        return new RestoreSlot(Kind.VANILLA, index, "", false);
    }

    public static RestoreSlot curios(String slotId, int index, boolean cosmetic) {
        return new RestoreSlot(Kind.CURIOS, index, slotId, cosmetic);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Kind", kind.name());
        tag.putInt("Index", index);
        // SlotId and Cosmetic are written only for CURIOS. load reads them only for that kind.
        if (kind == Kind.CURIOS) {
            tag.putString("SlotId", slotId);
            tag.putBoolean("Cosmetic", cosmetic);
        }
        return tag;
    }

    public static RestoreSlot load(CompoundTag tag) {
        Kind kind;
        try {
            kind = Kind.valueOf(tag.getString("Kind"));
        } catch (IllegalArgumentException e) {
            // An unknown or missing kind name falls back to NONE, so the stack is returned as a
            // pickup.
            return NONE;
        }
        return switch (kind) {
            case NONE -> NONE;
            case VANILLA -> vanilla(tag.getInt("Index"));
            case CURIOS -> curios(tag.getString("SlotId"), tag.getInt("Index"), tag.getBoolean("Cosmetic"));
        };
    }
}
