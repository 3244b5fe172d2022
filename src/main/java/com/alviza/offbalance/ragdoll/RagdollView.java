package com.alviza.offbalance.ragdoll;

import net.minecraft.util.Mth;

import org.joml.Quaterniondc;
import org.joml.Vector3d;

/** Ragdoll orientation to vanilla yaw/pitch. */
public final class RagdollView {
    private RagdollView() {
    }

    /** Horizontal facing to vanilla yaw (0 = south, 90 = west, 180/-180 = north, -90 = east). */
    public static float yaw(Quaterniondc orientation) {
        // Local +Z turned into world space. atan2(-x, z) maps +Z to 0 and +X to -90 (east).
        Vector3d dir = orientation.transform(new Vector3d(0, 0, 1));
        return (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
    }

    /** Vertical facing to vanilla pitch (90 = facing straight down). */
    public static float pitch(Quaterniondc orientation) {
        Vector3d dir = orientation.transform(new Vector3d(0, 0, 1)).normalize();
        // Straight up (y = 1) gives -90, so looking down is positive. The clamp guards asin
        // against rounding.
        return (float) Math.toDegrees(-Math.asin(Mth.clamp(dir.y, -1.0, 1.0)));
    }
}
