package com.alviza.offbalance.combat;

import dev.leo.sableplayerragdoll.api.RagdollAPI;
import dev.leo.sableplayerragdoll.physics.RagdollSessionManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The ragdolled player's hurt proxy: an invisible, silent, gravity-free living entity sized to her
 * ragdoll body. Hits on it are forwarded to the owning player, interactions are relayed to the
 * ragdoll, and it discards itself once the owner is no longer ragdolled in the same level.
 */
public final class RagdollHurtProxy extends LivingEntity {

    /** Synced box size, so clients build the same hitbox as the server. */
    private static final EntityDataAccessor<Float> DATA_WIDTH = SynchedEntityData.defineId(RagdollHurtProxy.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_HEIGHT = SynchedEntityData.defineId(RagdollHurtProxy.class,
            EntityDataSerializers.FLOAT);
    /**
     * Resizes only when width or height moves by more than 0.01, so small jitter does not resend
     * synced data and rebuild the box every tick.
     */
    private static final float SIZE_EPSILON = 0.01f;

    @Nullable
    private UUID ownerId;
    private boolean relaying;

    public RagdollHurtProxy(EntityType<? extends RagdollHurtProxy> type, Level level) {
        super(type, level);
        // The proxy has no collision, gravity, visibility or sound; fitTo alone decides its
        // position.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setInvisible(true);
        this.setSilent(true);
    }

    void setOwnerId(UUID ownerId) {
        this.ownerId = ownerId;
    }

    @Nullable
    public ServerPlayer owner() {
        if (ownerId == null || !(level() instanceof ServerLevel serverLevel)) return null;
        // The owner is looked up only in the proxy's own server level, so an owner in another
        // level resolves to null.
        return serverLevel.getEntity(ownerId) instanceof ServerPlayer player ? player : null;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // These defaults match the entity type's 0.6 x 1.8 size, so a fresh proxy's hitbox agrees
        // with its registration.
        builder.define(DATA_WIDTH, 0.6f);
        builder.define(DATA_HEIGHT, 1.8f);
    }

    /**
     * Resizes the hitbox to the given box when the size changed noticeably, and stands the proxy at
     * the box's horizontal centre on its bottom face.
     */
    void fitTo(AABB box) {
        // The hitbox footprint is square, so the wider horizontal side sets the width.
        float width = (float) Math.max(box.getXsize(), box.getZsize());
        float height = (float) box.getYsize();

        if (Math.abs(width - this.getBbWidth()) > SIZE_EPSILON
                || Math.abs(height - this.getBbHeight()) > SIZE_EPSILON) {
            this.entityData.set(DATA_WIDTH, width);
            this.entityData.set(DATA_HEIGHT, height);
            // The server rebuilds here; clients rebuild in onSyncedDataUpdated when the new values
            // arrive.
            this.refreshDimensions();
        }
        Vec3 center = box.getCenter();
        // Entity position is bottom-centre, so the proxy stands on the box's floor.
        this.setPos(center.x, box.minY, center.z);
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return EntityDimensions.fixed(this.entityData.get(DATA_WIDTH), this.entityData.get(DATA_HEIGHT));
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        if (DATA_WIDTH.equals(key) || DATA_HEIGHT.equals(key)) this.refreshDimensions();
        super.onSyncedDataUpdated(key);
    }

    @Override
    public void tick() {
        // Skips the regular living-entity tick; the server only checks that the owner is still
        // alive, in this level and ragdolled.
        this.tickCount++;
        // The client only counts ticks; ownership checks and discarding run on the server alone.
        this.firstTick = false;
        if (level().isClientSide()) return;

        var owner = owner();
        // The proxy discards itself as soon as its owner is gone, dead, in another level or no
        // longer ragdolled.
        if (owner == null || !owner.isAlive() || owner.level() != level() || !RagdollAPI.isRagdolled(owner)) {
            this.discard();
        }
    }

    /** Forwards damage with a direct source entity, except explosions, to the owner. Damage from the
     * owner herself is ignored, and the proxy itself never takes damage. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // While relaying, the owner's own hurt handling could strike the proxy again; the flag
        // turns that second hit into a no-op.
        if (level().isClientSide() || relaying) return false; // relay guard against re-entry
        ServerPlayer owner = owner();
        // Damage caused by the owner, directly or through a projectile, is dropped so she cannot
        // hurt herself through her proxy.
        if (owner == null || source.getEntity() == owner || source.getDirectEntity() == owner) return false;
        // Only damage with a direct source entity is forwarded, and never explosions. Everything
        // else is simply dropped.
        if (source.getDirectEntity() != null && !source.is(DamageTypeTags.IS_EXPLOSION)) {
            relaying = true;
            boolean wasActive = RagdollSessionManager.RAGDOLL_PIPE_ACTIVE.get();
            RagdollSessionManager.RAGDOLL_PIPE_ACTIVE.set(true);
            try {
                // The owner's hurt result is returned, so the attacker sees the hit land only if
                // the owner actually took it.
                return owner.hurt(source, amount);
            } finally {
                RagdollSessionManager.RAGDOLL_PIPE_ACTIVE.set(wasActive);
                relaying = false;
            }
        }
        // Non-forwarded damage returns false and the proxy's own health never changes.
        return false;
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // The owner is resolved before removal; on the client no aggro handback happens at all.
        ServerPlayer owner = level().isClientSide() ? null : owner();
        // ownerId is null only for a proxy never given an owner, which has no registry entry.
        if (ownerId != null) RagdollHurtProxies.forget(this, ownerId);
        super.remove(reason);
        // Mobs are handed back after the proxy is removed, so none can re-target it.
        if (owner != null) RagdollHurtProxies.handBackAggro(this, owner);
    }

    /** Fire set on the proxy is passed on to the owner. */
    @Override
    public void igniteForTicks(int ticks) {
        var owner = owner();
        // The proxy itself never catches fire; with no resolvable owner the fire is dropped.
        if (owner != null) owner.igniteForTicks(ticks);
    }

    // ---- interaction relay ---------------------------------------------------------------

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (level().isClientSide()) return InteractionResult.PASS;
        if (!(player instanceof ServerPlayer actor)) return InteractionResult.PASS;
        ServerPlayer owner = owner();
        // A player interacting with her own proxy gets PASS, not a relay.
        if (owner == null || owner == actor) return InteractionResult.PASS;
        return RagdollHurtProxies.relayInteract(actor, owner, hand);
    }

    // Nothing pushes the proxy around.
    @Override
    public boolean isPushable() {
        return false;
    }

    /** The proxy does not push other entities either. */
    @Override
    protected void pushEntities() {
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Not invulnerable so hits reach hurt(), which forwards them to the owner.
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean shouldShowName() {
        return false;
    }

    @Override
    public boolean isAffectedByPotions() {
        return false;
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return List.of();
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
    }

    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }
}
