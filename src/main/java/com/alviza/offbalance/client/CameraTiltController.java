package com.alviza.offbalance.client;

import com.alviza.offbalance.OffBalanceConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side camera tilt state: a quaternion that rotates the view toward the surface the player
 * stands on, smoothly transitioning as that surface changes.
 *
 * <h3>Smoothing</h3>
 * <p>{@code smoothed} slerps toward the target each update, its blend factor derived from the
 * elapsed ticks so the rate does not depend on frame rate:
 * <pre>{@code t = 1 - 0.5^(deltaTicks / smoothSpeed)}</pre>
 * giving an exponential ease with a half-life of {@code smoothSpeed} ticks. A half-life of zero or
 * less snaps immediately.
 *
 * <h3>View modes</h3>
 * <p>The tilt applies only when enabled in the client config, in first-person, and with no
 * vehicle (see {@link #shouldApplyTilt()}).
 */
public final class CameraTiltController {
    private CameraTiltController() {
    }

    /**
     * {@code w} below this threshold is treated as "not identity yet".
     */
    private static final float LEVEL_EPSILON = 0.999_995f;

    /**
     * The smoothed tilt quaternion. Updated by {@link #update}.
     */
    private static final Quaternionf SMOOTHED = new Quaternionf();

    /**
     * @return the smoothed tilt quaternion
     */
    public static Quaternionf smoothed() {
        // Returns the shared instance, not a copy, so a caller that mutates it changes the tilt
        // for everyone.
        return SMOOTHED;
    }

    /**
     * Whether the tilt should currently be applied: the view tilt option is on, the camera is
     * first-person, and the player is not riding anything.
     */
    public static boolean shouldApplyTilt() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return false;
        if (!OffBalanceConfig.CLIENT.viewTilted.get()) return false;
        if (!mc.options.getCameraType().isFirstPerson()) return false;
        // Any vehicle at all disables the tilt, not only ragdoll seats.
        return player.getVehicle() == null;
    }

    /**
     * @return whether the smoothed tilt is meaningfully off identity
     */
    public static boolean isTilting() {
        // For a unit quaternion w = cos(angle/2). A w of 0.999995 corresponds to about 0.0063 rad,
        // or roughly 0.36 degrees of tilt.
        return SMOOTHED.w < LEVEL_EPSILON;
    }

    /**
     * Advances the smoothed tilt.
     *
     * @param surfaceNormal the desired world surface direction, or {@code null} to relax back to
     *     identity
     * @param deltaTicks time since the previous update, in ticks
     */
    public static void update(@Nullable Vector3f surfaceNormal, float deltaTicks) {
        // Desired tilt: world-up onto the surface normal, or identity.
        Quaternionf target = new Quaternionf();
        if (surfaceNormal != null) {
            // rotationTo gives the shortest rotation from +Y onto the normal. A null normal leaves
            // the target at identity.
            target.rotationTo(new Vector3f(0.0f, 1.0f, 0.0f), surfaceNormal);
        }

        double halfLife = OffBalanceConfig.CLIENT.smoothSpeed.get();
        // Example with halfLife 4 and deltaTicks 1: t = 1 - 0.5^0.25 ≈ 0.159. After 4 ticks half
        // the gap remains, whatever the frame rate.
        float t = halfLife <= 0.0 ? 1.0f : (float) (1.0 - Math.pow(0.5, deltaTicks / halfLife));
        SMOOTHED.slerp(target, t);

        // Snap to exact identity once settled so flat-world rendering is untouched.
        if (surfaceNormal == null && SMOOTHED.w > LEVEL_EPSILON) {
            // Only snaps while relaxing toward identity. A live surface normal keeps the exact
            // slerp result, however small.
            SMOOTHED.identity();
        }
    }

    /**
     * Pre-composes the smoothed tilt into the camera's rotation:
     * {@code rotation = smoothedTilt * rotation}.
     */
    public static void applyToCamera(Camera camera) {
        // The tilt goes on the left, so it is applied in world space after the camera's own yaw
        // and pitch.
        Quaternionf tilted = new Quaternionf(SMOOTHED).mul(camera.rotation());
        camera.rotation().set(tilted);
    }
}
