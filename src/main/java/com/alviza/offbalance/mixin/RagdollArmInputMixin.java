/*
 * Cancels RagdollControlHelper.updateArmInput at its head whenever Unconsciousness reports the
 * player unconscious, so that call's reach, grab and look values go unused. Conscious players pass
 * through unchanged.
 */
package com.alviza.offbalance.mixin;

import com.alviza.offbalance.ragdoll.Unconsciousness;

import dev.leo.sableplayerragdoll.physics.RagdollControlHelper;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * An unconscious player cannot reach or grab: their arm input updates are dropped.
 */
@Mixin(value = RagdollControlHelper.class, remap = false)
public class RagdollArmInputMixin {

    /**
     * The parameters must match updateArmInput's signature. The check is made on every call, so
     * arm input works again on the first update after the player stops being unconscious.
     */
    @Inject(method = "updateArmInput", at = @At("HEAD"), cancellable = true)
    private static void offbalance$noArmsWhileUnconscious(
            ServerPlayer player, boolean leftReach, boolean rightReach,
            boolean leftGrab, boolean rightGrab,
            float lookX, float lookY, float lookZ, CallbackInfo ci) {
        if (Unconsciousness.isUnconscious(player)) {
            ci.cancel();
        }
    }
}
