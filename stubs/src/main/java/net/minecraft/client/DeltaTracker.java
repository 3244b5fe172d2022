// Stand-in for Minecraft's DeltaTracker: the real time since the last frame, in ticks.
package net.minecraft.client;

public class DeltaTracker {
    private final float realtimeDeltaTicks = 1.0f;

    public float getRealtimeDeltaTicks() {
        return realtimeDeltaTicks;
    }
}
