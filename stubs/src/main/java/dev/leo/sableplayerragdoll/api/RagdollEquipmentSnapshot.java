// Stand-in for the ragdoll mod's RagdollEquipmentSnapshot: copies of worn gear by slot name.
package dev.leo.sableplayerragdoll.api;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

public record RagdollEquipmentSnapshot(Map<String, ItemStack> items) {
    public RagdollEquipmentSnapshot merge(RagdollEquipmentSnapshot other) {
        Map<String, ItemStack> merged = new LinkedHashMap<>(items);
        merged.putAll(other.items);
        return new RagdollEquipmentSnapshot(merged);
    }
}
