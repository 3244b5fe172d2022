// Stand-in for Minecraft's Attributes: the ones the host reads.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final Attribute MAX_HEALTH = new Attribute("generic.max_health", 20.0);
    public static final Attribute ATTACK_DAMAGE = new Attribute("generic.attack_damage", 2.0);

    private Attributes() {
    }
}
