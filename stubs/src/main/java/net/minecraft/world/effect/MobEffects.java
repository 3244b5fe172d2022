// Stand-in for Minecraft's MobEffects: the effects the mod and the golden apple use.
package net.minecraft.world.effect;

public final class MobEffects {
    public static final MobEffect BLINDNESS = new MobEffect("minecraft:blindness");
    public static final MobEffect ABSORPTION = new MobEffect("minecraft:absorption");
    public static final MobEffect REGENERATION = new MobEffect("minecraft:regeneration");

    private MobEffects() {
    }
}
