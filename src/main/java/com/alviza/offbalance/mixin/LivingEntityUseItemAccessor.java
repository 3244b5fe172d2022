package com.alviza.offbalance.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the vanilla item-use progress and {@code completeUsingItem}, which finishes using the
 * held item.
 */
@Mixin(LivingEntity.class)
public interface LivingEntityUseItemAccessor {

    /**
     * Write-only access to the ticks left on the current item use. Member names must match vanilla
     * exactly.
     */
    @Accessor("useItemRemaining")
    void offbalance$setUseItemRemaining(int remaining);

    @Invoker("completeUsingItem")
    void offbalance$completeUsingItem();
}
