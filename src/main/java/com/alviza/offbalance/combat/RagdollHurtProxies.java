package com.alviza.offbalance.combat;

import com.alviza.offbalance.OffBalance;
import com.alviza.offbalance.OffBalanceConfig;
import com.alviza.offbalance.ragdoll.RagdollBody;

import dev.leo.sableplayerragdoll.api.RagdollInteractEvent;
import dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity;
import dev.leo.sableplayerragdoll.physics.RagdollSessionManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/**
 * Server half of the hurt proxy: entity type + registry, the per-player proxy sync, mob target
 * redirection, and the interaction relay. The renderer lives in RagdollHurtProxyClient.
 */
public final class RagdollHurtProxies {
    private RagdollHurtProxies() {
    }

    /** Clamp for the proxy box's width and height. */
    private static final double MIN_SIZE = 0.5;
    /**
     * Width and height are each clamped to [0.5, 3.0] independently.
     */
    private static final double MAX_SIZE = 3.0;

    /** Reach used to pick the body part nearest the actor's aim. */
    private static final double INTERACT_REACH = 6.0;

    /** Radius around a retiring proxy in which mobs targeting it are handed back to the owner. */
    private static final double AGGRO_HANDBACK_RANGE = 32.0;

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, OffBalance.MODID);

    /**
     * The default size 0.6 x 1.8 matches the synced defaults in RagdollHurtProxy. noSave keeps
     * proxies out of world saves, and updateInterval 1 sends position updates every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RagdollHurtProxy>>
            HURT_PROXY = ENTITIES.register("ragdoll_hurt_proxy", () -> EntityType.Builder
                    .of(RagdollHurtProxy::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f)
                    .noSummon()
                    .noSave()
                    .fireImmune()
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .build("ragdoll_hurt_proxy"));

    /**
     * Holds one proxy per owner UUID. Entries are dropped by remove(), by forget() from the
     * proxy's own removal, and by a server restart.
     */
    private static final Map<UUID, RagdollHurtProxy> PROXIES = new ConcurrentHashMap<>();

    public static void init(IEventBus modEventBus) {
        ENTITIES.register(modEventBus);
        modEventBus.addListener(RagdollHurtProxies::onAttributeCreation);
        NeoForge.EVENT_BUS.addListener(RagdollHurtProxies::onServerAboutToStart);
        NeoForge.EVENT_BUS.addListener(RagdollHurtProxies::onChangeTarget);
    }

    private static void onAttributeCreation(EntityAttributeCreationEvent event) {
        // A LivingEntity subclass needs registered attributes before it can be created.
        event.put(HURT_PROXY.get(), LivingEntity.createLivingAttributes().build());
    }

    /** Instance refs die with the world; stale map entries would outlive them otherwise. */
    private static void onServerAboutToStart(ServerAboutToStartEvent event) {
        PROXIES.clear();
    }

    /** A mob about to target a ragdolled player targets her proxy instead, and
     * {@link RagdollHurtProxy#remove} hands it back. Only active when the proxy and mob targeting
     * are both enabled in the server config. */
    private static void onChangeTarget(LivingChangeTargetEvent event) {
        if (!OffBalanceConfig.SERVER.hurtProxyEnabled.get()
                || !OffBalanceConfig.SERVER.hurtProxyMobsTarget.get()) return;
        // A proxy that is itself the one changing target is left alone, and only player targets
        // are redirected.
        if (!(event.getNewAboutToBeSetTarget() instanceof ServerPlayer target)
                || event.getEntity() instanceof RagdollHurtProxy) return;
        var proxy = of(target);
        // of() yields null unless a live proxy exists in the player's current level, in which case
        // the mob keeps the player as its target.
        if (proxy != null) event.setNewAboutToBeSetTarget(proxy);
    }

    // ---- lifecycle ----

    /** Creates or repositions the player's proxy to contain her body; removes it when the feature
     * is off. Safe to call every tick: it spawns on first sync and moves thereafter. */
    public static void sync(ServerPlayer player, RagdollBody body) {
        if (!OffBalanceConfig.SERVER.hurtProxyEnabled.get()) {
            // Turning the feature off at runtime removes proxies on the next sync.
            remove(player.getUUID());
            return;
        }
        var box = bodyBox(body);
        // With no body parts present, an existing proxy is kept at its last size and position.
        if (box == null) return;

        var proxy = PROXIES.get(player.getUUID());
        // A proxy from another level (for example after a dimension change) is replaced, not
        // moved. The old one is left to discard itself in its own tick.
        if (proxy == null || proxy.isRemoved() || proxy.level() != player.level()) {
            proxy = new RagdollHurtProxy(HURT_PROXY.get(), player.level());
            proxy.setOwnerId(player.getUUID());
            // The proxy is sized and placed before it is added, so it spawns with the right
            // hitbox.
            proxy.fitTo(box);
            // On failure nothing is stored, and the next sync tries again.
            if (!player.level().addFreshEntity(proxy)) return;
            PROXIES.put(player.getUUID(), proxy);
        }
        // For a fresh proxy this second fit changes nothing, because the size difference is
        // already within SIZE_EPSILON.
        proxy.fitTo(box);
    }

    public static void remove(UUID playerId) {
        var proxy = PROXIES.remove(playerId);
        // The entry is taken out first, so the forget() triggered by discard() finds nothing left
        // to remove.
        if (proxy != null && !proxy.isRemoved()) proxy.discard();
    }

    /** The player's live proxy in her current level, if any. */
    @Nullable
    public static RagdollHurtProxy of(ServerPlayer player) {
        var proxy = PROXIES.get(player.getUUID());
        return proxy != null && !proxy.isRemoved() && proxy.level() == player.level() ? proxy : null;
    }

    /** Called by the proxy's own remove() so the registry can't hold dead instances. */
    static void forget(RagdollHurtProxy proxy, UUID ownerId) {
        // The two-argument remove only drops the entry if it still maps to this proxy, so a
        // replacement proxy for the same owner survives.
        PROXIES.remove(ownerId, proxy);
    }

    /** Retargets mobs near a retiring proxy that were targeting it: back to the owner if she is
     * alive, otherwise to nothing. */
    static void handBackAggro(RagdollHurtProxy proxy, ServerPlayer owner) {
        if (!(proxy.level() instanceof ServerLevel level)) return;
        // Only mobs currently targeting this proxy, within 32 blocks of its box, are retargeted.
        for (var mob : level.getEntitiesOfClass(Mob.class,
                proxy.getBoundingBox().inflate(AGGRO_HANDBACK_RANGE),
                m -> m.getTarget() == proxy)) {
            mob.setTarget(owner.isAlive() ? owner : null);
        }
    }

    // ---- sizing ----

    /** Box around the centres of the body's present parts, padded and clamped in size;
     * {@code null} when no part is present. */
    @Nullable
    private static AABB bodyBox(RagdollBody body) {
        AABB box = null;
        for (var part : RagdollPartBlockEntity.BodyPart.values()) {
            // Parts that are absent are skipped, so a partial body still gets a box.
            if (body.part(part) == null) continue;
            Vec3 center = body.partCenter(part);
            // Each centre starts as a zero-size box; minmax grows the running box to cover it.
            var point = new AABB(center, center);
            box = box == null ? point : box.minmax(point);
        }
        if (box == null) return null;
        box = box.inflate(OffBalanceConfig.SERVER.hurtProxyPadding.get());

        // Square footprint from the wider horizontal side, centred on the padded box.
        Vec3 c = box.getCenter();
        // Example: a padded box of 0.4 x 4.0 x 2.2 (x, y, z) gives size 2.2 and h 3.0, both
        // centred on the padded box's centre.
        double size = Mth.clamp(Math.max(box.getXsize(), box.getZsize()), MIN_SIZE, MAX_SIZE);
        double h = Mth.clamp(box.getYsize(), MIN_SIZE, MAX_SIZE);
        return new AABB(c.x - size * 0.5, c.y - h * 0.5, c.z - size * 0.5,
                c.x + size * 0.5, c.y + h * 0.5, c.z + size * 0.5);
    }

    /**
     * Relays an interaction with the proxy to the ragdoll body: posts a {@link RagdollInteractEvent}
     * for the part nearest the actor's aim (falling back to the torso), and unless it is cancelled,
     * runs the owner's own interaction with the ragdoll pipe flag set.
     */
    static InteractionResult relayInteract(ServerPlayer actor, ServerPlayer owner, InteractionHand hand) {
        var body = RagdollBody.capture(owner);
        if (body == null) return InteractionResult.PASS;

        var part = body.partNearestAim(actor.getEyePosition(), actor.getViewVector(1.0f), INTERACT_REACH);
        var torso = body.torso();
        // Falls back to the torso when no part is within reach of the aim, or the chosen part is
        // missing.
        var target = part != null ? body.part(part) : torso;
        if (target == null) target = torso;
        var plot = target.getPlot();
        // A part with no plot is reported at the actor's block position.
        BlockPos pos = plot != null ? plot.getCenterBlock() : actor.blockPosition();

        var event = new RagdollInteractEvent(actor, torso.getUniqueId(), target.getUniqueId(), pos, owner.serverLevel());
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            // A cancelled event counts as handled, so the owner's own interaction does not run.
            return InteractionResult.SUCCESS;
        }

        // The previous flag value is saved and restored rather than reset to false, so a nested
        // relay leaves an outer one intact.
        boolean previous = RagdollSessionManager.RAGDOLL_PIPE_ACTIVE.get();
        RagdollSessionManager.RAGDOLL_PIPE_ACTIVE.set(true);
        try {
            InteractionResult result = owner.interact(actor, hand);
            // A null result from interact is reported as FAIL.
            return result != null ? result : InteractionResult.FAIL;
        } finally {
            RagdollSessionManager.RAGDOLL_PIPE_ACTIVE.set(previous);
        }
    }
}
