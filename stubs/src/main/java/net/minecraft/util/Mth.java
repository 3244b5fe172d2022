// Stand-in for Minecraft's Mth: the clamps the mod calls.
package net.minecraft.util;

/**
 * Only the clamps; Minecraft's Mth has many more helpers.
 */
public final class Mth {
    private Mth() {
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }
}
