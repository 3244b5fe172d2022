// Stand-in for Minecraft's DimensionDataStorage: saved data by id, loaded from the world's tags or created fresh.
package net.minecraft.world.level.storage;

import host.World;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final World world;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(World world, HolderLookup.Provider registries) {
        this.world = world;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String id) {
        return (T) cache.computeIfAbsent(id, key -> {
            CompoundTag tag = world.savedData.get(key);
            return tag != null ? factory.deserializer().apply(tag, registries) : factory.constructor().get();
        });
    }

    /** Writes each dirty saved data into the world's tags. */
    public void save() {
        cache.forEach((id, data) -> {
            if (data.isDirty()) {
                world.savedData.put(id, data.save(new CompoundTag(), registries));
                data.setDirty(false);
            }
        });
    }
}
