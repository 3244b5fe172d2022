/*
 * Generates a setter for ServerPlayer's spawnInvulnerableTime, in ticks.
 */
package com.alviza.offbalance.mixin;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Lets the post-spawn invulnerability time be set. */
@Mixin(ServerPlayer.class)
public interface ServerPlayerSpawnGraceAccessor {

    /**
     * Callers reach it by casting a ServerPlayer to this interface.
     */
    @Accessor("spawnInvulnerableTime")
    void offbalance$setSpawnInvulnerableTime(int ticks);
}
