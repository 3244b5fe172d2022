// Stand-in for Minecraft's CombatTracker (nothing the host keeps).
package net.minecraft.world.damagesource;

public class CombatTracker {
    public void recheckStatus() {
    }
}
