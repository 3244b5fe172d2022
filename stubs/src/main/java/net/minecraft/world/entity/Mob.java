// Stand-in for Minecraft's Mob: a target set through LivingChangeTargetEvent, melee reach, equipment; no AI.
package net.minecraft.world.entity;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    /** How far past its own box a mob's melee reaches sideways. */
    private static final double MELEE_REACH = Math.sqrt(2.04) - 0.6;
    private final ItemStack[] equipment = new ItemStack[EquipmentSlot.values().length];
    private LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        Arrays.fill(equipment, ItemStack.EMPTY);
    }

    public LivingEntity getTarget() {
        return target;
    }

    /** Posts LivingChangeTargetEvent and takes the target the event ends with, unless it is cancelled. */
    public void setTarget(LivingEntity newTarget) {
        LivingChangeTargetEvent event = NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(this, newTarget));
        if (!event.isCanceled()) target = event.getNewAboutToBeSetTarget();
    }

    public boolean isWithinMeleeAttackRange(LivingEntity entity) {
        return getBoundingBox().inflate(MELEE_REACH, 0, MELEE_REACH).intersects(entity.getBoundingBox());
    }

    /** Mobs have no AI in the host anyway. */
    public void setNoAi(boolean noAi) {
    }

    /** Nothing despawns in the host anyway. */
    public void setPersistenceRequired() {
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return List.of(equipment[2], equipment[3], equipment[4], equipment[5]);
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment[slot.ordinal()];
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment[slot.ordinal()] = stack;
    }

    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }
}
