// Stand-in for Minecraft's PotionContents: the effects a potion applies when drunk.
package net.minecraft.world.item.alchemy;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;

public record PotionContents(List<MobEffectInstance> effects) {
}
