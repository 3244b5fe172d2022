// Stand-in for Minecraft's Item: stack size, food, use animation and attack damage of an item kind.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.Level;

public class Item {
    static final Map<ResourceLocation, Item> BY_ID = new HashMap<>();

    final int maxStackSize;
    final FoodProperties food;
    final float attackDamage;
    ResourceLocation id;

    public Item(int maxStackSize, FoodProperties food, float attackDamage) {
        this.maxStackSize = maxStackSize;
        this.food = food;
        this.attackDamage = attackDamage;
    }

    public UseAnim getUseAnimation(ItemStack stack) {
        return food != null ? UseAnim.EAT : UseAnim.NONE;
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        FoodProperties f = stack.get(net.minecraft.core.component.DataComponents.FOOD);
        return f != null ? f.eatDurationTicks() : 0;
    }

    /** Eats the stack when it is food, else leaves it as it is. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        FoodProperties f = stack.get(net.minecraft.core.component.DataComponents.FOOD);
        return f != null ? entity.eat(level, stack, f) : stack;
    }

    /** Damage dealt when a player attacks holding this. */
    public float getAttackDamage() {
        return attackDamage;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
