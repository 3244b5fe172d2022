// Stand-in for Sable's EntitySubLevelRotationHelper: an entity inside a sub-level's plot takes that sub-level's
// orientation; anywhere else Sable gives none (null).
package dev.ryanhcode.sable.mixinhelpers.camera.camera_rotation;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.function.Function;

import net.minecraft.world.entity.Entity;

import org.joml.Quaterniond;

public final class EntitySubLevelRotationHelper {
    private EntitySubLevelRotationHelper() {
    }

    public static Quaterniond getEntityOrientation(Entity entity, Function<SubLevel, Pose3dc> poseProvider, float partialTicks, Type type) {
        SubLevel subLevel = Sable.HELPER.getContaining(entity.level(), entity.position());
        return subLevel == null ? null : new Quaterniond(poseProvider.apply(subLevel).orientation());
    }

    public enum Type { ENTITY, CAMERA }
}
