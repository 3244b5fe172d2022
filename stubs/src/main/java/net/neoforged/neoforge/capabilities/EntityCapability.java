// Stand-in for NeoForge's EntityCapability: a query on an entity answered by the providers other mods register.
package net.neoforged.neoforge.capabilities;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class EntityCapability<T, C> {
    private final ResourceLocation name;
    private final List<BiFunction<Entity, C, T>> providers = new CopyOnWriteArrayList<>();

    private EntityCapability(ResourceLocation name) {
        this.name = name;
    }

    public static <T> EntityCapability<T, Void> createVoid(ResourceLocation name, Class<T> type) {
        return new EntityCapability<>(name);
    }

    public ResourceLocation name() {
        return name;
    }

    /** What RegisterCapabilitiesEvent.registerEntity does: a provider answers for the entities it knows. */
    public void registerProvider(BiFunction<Entity, C, T> provider) {
        providers.add(provider);
    }

    public T getCapability(Entity entity, C context) {
        for (BiFunction<Entity, C, T> provider : providers) {
            T value = provider.apply(entity, context);
            if (value != null) return value;
        }
        return null;
    }
}
