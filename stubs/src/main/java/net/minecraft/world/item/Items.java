// Stand-in for Minecraft's Items: the items the mod and its tests name.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;

public final class Items {
    /**
     * Only these items exist in this stub, unlike Minecraft's Items, which holds every vanilla
     * item.
     */
    public static final Item AIR = register("air", new Item(64, null, 1));
    public static final Item STONE = register("stone", new Item(64, null, 1));
    public static final Item DIRT = register("dirt", new Item(64, null, 1));
    public static final Item COBBLESTONE = register("cobblestone", new Item(64, null, 1));
    public static final Item DIAMOND = register("diamond", new Item(64, null, 1));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(64, null, 1));
    public static final Item APPLE = register("apple",
            new Item(64, new FoodProperties(4, 2.4f, false, 1.6f, List.of()), 1));
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(64, new FoodProperties(4, 9.6f, true, 1.6f,
            List.of(new MobEffectInstance(MobEffects.REGENERATION, 100, 1),
                    new MobEffectInstance(MobEffects.ABSORPTION, 2400, 0))), 1));
    public static final Item IRON_HELMET = register("iron_helmet", new Item(1, null, 1));
    public static final Item SHIELD = register("shield", new Item(1, null, 1));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(1, null, 7));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item(64, null, 1));
    public static final Item POTION = register("potion", new PotionItem());

    private Items() {
    }

    private static Item register(String name, Item item) {
        item.id = ResourceLocation.withDefaultNamespace(name);
        Item.BY_ID.put(item.id, item);
        return item;
    }

    static Item byId(ResourceLocation id) {
        return Item.BY_ID.get(id);
    }
}
