/*
 * After vanilla Camera.setup finishes, each frame checks whether tilt is wanted. If so, it finds
 * the surface normal under the local player while they are on a live client sub-level. That
 * normal, or null, goes to CameraTiltController along with the frame's real-time delta. The
 * controller holds the tilt state. The camera is rotated only while the controller reports
 * tilting, so updates keep running after the tilt is no longer wanted.
 */
package com.alviza.offbalance.mixin.client;

import com.alviza.offbalance.SubLevelSurface;
import com.alviza.offbalance.client.CameraTiltController;

import dev.leo.sableplayerragdoll.api.RagdollAPI;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

import org.joml.Vector3d;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tilts the client camera toward the surface normal under the player while they stand on a
 * sub-level. Runs after vanilla's setup.
 */
@Mixin(value = Camera.class, priority = 1300)
public abstract class CameraMixin {

    @Inject(method = "setup", at = @At("TAIL"))
    private void offbalance$applyTerrainTilt(
            final BlockGetter level, final Entity entity, final boolean detached,
            final boolean thirdPersonReverse, final float partialTick, final CallbackInfo ci) {
        final boolean apply = CameraTiltController.shouldApplyTilt();
        // Bail out only when tilt is neither wanted nor still active, so the controller keeps
        // receiving updates while an existing tilt is in progress.
        if (!apply && !CameraTiltController.isTilting()) {
            return;
        }

        final Minecraft mc = Minecraft.getInstance();
        // Stays null when tilt is off, there is no player, or no usable normal was found; update
        // receives that null.
        Vector3f normal = null;
        if (apply && mc.player != null) {
            SubLevel subLevel = Sable.HELPER.getTrackingSubLevel(mc.player);
            // Only a live client sub-level can shape the camera.
            if (subLevel instanceof ClientSubLevel clientSubLevel
                    && !clientSubLevel.isRemoved()) {
                // The surface normal under the player.
                final Vector3d up = SubLevelSurface.standingNormal(
                        mc.player.level(), mc.player.position(),
                        RagdollAPI::isRagdollSubLevel);
                // Rejects near-zero vectors before normalizing, which would otherwise divide by
                // almost zero.
                if (up != null && up.lengthSquared() > 1e-8) {
                    normal = new Vector3f((float) up.x, (float) up.y, (float) up.z).normalize();
                }
            }
        }

        CameraTiltController.update(normal, mc.getTimer().getRealtimeDeltaTicks());
        if (CameraTiltController.isTilting()) {
            // The cast through Object lets the mixin pass itself as the target Camera.
            CameraTiltController.applyToCamera((Camera) (Object) this);
        }
    }
}
