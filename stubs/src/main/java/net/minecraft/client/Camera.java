// Stand-in for Minecraft's Camera: setup turns the camera to the entity's yaw and pitch.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

import org.joml.Quaternionf;

public class Camera {
    private static final float DEG = (float) (Math.PI / 180.0);
    private final Quaternionf rotation = new Quaternionf();

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        rotation.rotationYXZ((float) Math.PI - entity.getYRot() * DEG, -entity.getXRot() * DEG, 0.0f);
    }

    public Quaternionf rotation() {
        return rotation;
    }
}
