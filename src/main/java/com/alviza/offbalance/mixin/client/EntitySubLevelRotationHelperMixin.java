package com.alviza.offbalance.mixin.client;

import com.alviza.offbalance.OffBalanceConfig;
import com.alviza.offbalance.SubLevelSurface;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.leo.sableplayerragdoll.api.RagdollAPI;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinhelpers.camera.camera_rotation.EntitySubLevelRotationHelper;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.function.Function;

import net.minecraft.world.entity.Entity;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * When sable gives an entity on a sub-level no orientation of its own, supplies one that aligns
 * the entity's up axis with the surface it stands on, if enabled in the client config.
 */
@Mixin(value = EntitySubLevelRotationHelper.class, remap = false)
public class EntitySubLevelRotationHelperMixin {

    @ModifyReturnValue(method = "getEntityOrientation", at = @At("RETURN"))
    private static Quaterniond offbalance$standingEntityOrientation(
            final Quaterniond original, final Entity entity,
            final Function<SubLevel, Pose3dc> poseProvider,
            final float partialTicks, final EntitySubLevelRotationHelper.Type type) {
        // Only fill the gap: when sable gives an orientation, or the type is not ENTITY, its
        // result passes through unchanged.
        if (original == null && type == EntitySubLevelRotationHelper.Type.ENTITY) {
            // Returning null keeps sable's "no orientation" result, so a disabled config leaves
            // entities as sable had them.
            if (!OffBalanceConfig.CLIENT.entitiesTilted.get()) return null;
            final SubLevel subLevel = Sable.HELPER.getTrackingSubLevel(entity);
            if (subLevel == null) return null;
            final Vector3d up = SubLevelSurface.standingNormal(
                    entity.level(), entity.position(),
                    RagdollAPI::isRagdollSubLevel);
            if (up == null) return null;
            // Rotate world up onto the surface normal.
            return new Quaterniond().rotationTo(0, 1, 0, up.x, up.y, up.z);
        }
        return original;
    }
}
