// Stand-in for Minecraft's LivingEntity: health, the damage and death path with NeoForge's events,
// absorption, effects that count down, hand items and item use.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeSupplier attributes;
    private float health;
    private float absorptionAmount;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    protected ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private float yHeadRot;
    private final CombatTracker combatTracker = new CombatTracker();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        this.attributes = supplier != null ? supplier : createLivingAttributes().build();
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return new AttributeSupplier.Builder().add(Attributes.MAX_HEALTH, 20.0);
    }

    // ---- health ----

    public float getMaxHealth() {
        return (float) attributes.getValue(Attributes.MAX_HEALTH);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(health, getMaxHealth()));
    }

    public boolean isDeadOrDying() {
        return health <= 0;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0;
    }

    public void setAbsorptionAmount(float amount) {
        // Floored at zero only; Minecraft also caps it at the entity's maximum absorption.
        absorptionAmount = Math.max(0, amount);
    }

    public CombatTracker getCombatTracker() {
        return combatTracker;
    }

    // ---- damage and death ----

    /**
     * Refused when invulnerable to the source or inside the hurt cooldown; otherwise posts
     * LivingIncomingDamageEvent, takes absorption first, posts LivingDamageEvent.Post, and dies at zero health.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide() || isInvulnerableTo(source) || isDeadOrDying()) return false;
        // Inside the cooldown a hit is refused; Minecraft still deals the amount above the last
        // hit, so a hit of 5 after a hit of 3 deals 2.
        if (invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled() || incoming.getAmount() <= 0) return false;
        amount = incoming.getAmount();
        invulnerableTime = 20;
        // No armor, enchantment or resistance reduction comes before absorption, unlike Minecraft.
        float absorbed = Math.min(absorptionAmount, amount);
        setAbsorptionAmount(absorptionAmount - absorbed);
        float dealt = amount - absorbed;
        setHealth(health - dealt);
        // Only the Post event is posted; NeoForge's LivingDamageEvent.Pre, which can change the
        // damage, is skipped.
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount, dealt));
        if (isDeadOrDying()) die(source);
        return true;
    }

    /**
     * Posts LivingDeathEvent; a cancelled death leaves the entity alive. Otherwise the death loot is
     * posted in LivingDropsEvent and what remains in the list is spawned.
     */
    public void die(DamageSource source) {
        if (isRemoved() || NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        health = 0;
        Collection<ItemEntity> drops = new ArrayList<>();
        dropAllDeathLoot(drops);
        LivingDropsEvent event = NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops));
        if (!event.isCanceled()) event.getDrops().forEach(level()::addFreshEntity);
        // Other entities are removed at once; Minecraft keeps a dead mob for its death animation
        // and removes it 20 ticks later.
        if (!(this instanceof net.minecraft.world.entity.player.Player)) remove(RemovalReason.KILLED);
    }

    /** Adds what this entity drops on death. */
    protected void dropAllDeathLoot(Collection<ItemEntity> drops) {
    }

    // ---- effects ----

    public boolean isAffectedByPotions() {
        return true;
    }

    /** Adds the effect unless a stronger or longer one of its kind is already active. */
    public boolean addEffect(MobEffectInstance effect) {
        if (!isAffectedByPotions()) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        // A weaker or shorter effect is refused; Minecraft keeps a longer, weaker one hidden until
        // the stronger one ends.
        if (old != null && (old.getAmplifier() > effect.getAmplifier()
                || old.getAmplifier() == effect.getAmplifier() && old.getDuration() >= effect.getDuration())) return false;
        activeEffects.put(effect.getEffect(), effect);
        if (effect.getEffect() == MobEffects.ABSORPTION) {
            setAbsorptionAmount(Math.max(absorptionAmount, 4 * (effect.getAmplifier() + 1)));
        }
        return true;
    }

    public MobEffectInstance getEffect(MobEffect effect) {
        return activeEffects.get(effect);
    }

    public boolean hasEffect(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    public boolean removeEffect(MobEffect effect) {
        if (activeEffects.remove(effect) == null) return false;
        if (effect == MobEffects.ABSORPTION) setAbsorptionAmount(0);
        return true;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return List.copyOf(activeEffects.values());
    }

    @Override
    public void tick() {
        super.tick();
        for (MobEffectInstance effect : getActiveEffects()) {
            if (!effect.tick()) removeEffect(effect.getEffect());
        }
        if (isUsingItem() && --useItemRemaining <= 0) completeUsingItem();
    }

    // ---- equipment ----

    public abstract Iterable<ItemStack> getArmorSlots();

    public abstract ItemStack getItemBySlot(EquipmentSlot slot);

    public abstract void setItemSlot(EquipmentSlot slot, ItemStack stack);

    public abstract HumanoidArm getMainArm();

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    /** Creative players use items up without losing them. */
    public boolean hasInfiniteMaterials() {
        return false;
    }

    // ---- using items ----

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem() || stack.getUseDuration(this) <= 0) return;
        // NeoForge's use-start event, which can change or cancel the duration, is not posted.
        useItem = stack;
        useItemRemaining = stack.getUseDuration(this);
        usedHand = hand;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public InteractionHand getUsedItemHand() {
        return usedHand;
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    /** Finishes the current use: the item's result replaces it in the hand. */
    protected void completeUsingItem() {
        if (!isUsingItem()) return;
        InteractionHand hand = getUsedItemHand();
        if (getItemInHand(hand) == useItem) {
            // NeoForge's use-finish event is not posted, so the item's own result is what goes
            // into the hand.
            ItemStack result = useItem.finishUsingItem(level(), this);
            if (result != useItem) setItemInHand(hand, result);
        }
        stopUsingItem();
    }

    /** Applies the food's effects and uses one of the stack up. */
    public ItemStack eat(Level level, ItemStack stack, FoodProperties food) {
        // Every listed effect is applied; Minecraft rolls each food effect against its chance.
        for (MobEffectInstance effect : food.effects()) addEffect(new MobEffectInstance(effect));
        stack.consume(1, this);
        return stack;
    }

    // ---- body ----

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose);
    }

    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return getType().getDimensions();
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive();
    }

    protected void pushEntities() {
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }
}
