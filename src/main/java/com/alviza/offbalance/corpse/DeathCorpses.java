package com.alviza.offbalance.corpse;

import com.alviza.offbalance.OffBalanceConfig;
import com.alviza.offbalance.offline.RagdollLootMenu;
import com.alviza.offbalance.ragdoll.PlayerlessBodyCleanup;
import com.mojang.logging.LogUtils;

import dev.leo.sableplayerragdoll.api.PlayerlessDespawnRule;
import dev.leo.sableplayerragdoll.api.PlayerlessRagdollSession;
import dev.leo.sableplayerragdoll.api.RagdollAPI;
import dev.leo.sableplayerragdoll.api.RagdollEquipmentScope;
import dev.leo.sableplayerragdoll.api.RagdollEquipmentSnapshot;
import dev.leo.sableplayerragdoll.api.RagdollInteractEvent;
import dev.leo.sableplayerragdoll.block.RagdollPartBlock;
import dev.leo.sableplayerragdoll.physics.RagdollAssemblyHelper;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Turns a dead player into a persistent, lootable ragdoll corpse.
 *
 * <ul>
 *   <li>on death a playerless ragdoll is spawned (or the active ragdoll is detached) and
 *       dressed in the player's equipment;</li>
 *   <li>the player's drops are moved into a 54-slot container held by the corpse, and
 *       shift-interacting the corpse opens that container;</li>
 *   <li>hitting the corpse shoves it, and enough hits scatter its loot and remove it;</li>
 *   <li>a corpse is not kept for an empty death unless the server config asks for it.</li>
 * </ul>
 *
 * @see RagdollLootMenu
 */
public final class DeathCorpses {

    private DeathCorpses() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    // --- transient data (server-runtime only) -----------------------------------------

    /** owner → the corpse-session head root id, in the window between LivingDeathEvent and LivingDropsEvent. */
    private static final Map<UUID, UUID> PENDING_HEAD = new ConcurrentHashMap<>();
    /** owner → the equipment captured for the corpse between LivingDeathEvent and LivingDropsEvent. */
    private static final Map<UUID, RagdollEquipmentSnapshot> PENDING_EQUIP = new ConcurrentHashMap<>();

    /** The live death body's session, by root id; removed when the body is released. */
    private static final Map<UUID, PlayerlessRagdollSession> SESSIONS = new ConcurrentHashMap<>();

    /** Per-attacker swing cooldown: a held button does not retire a body in a tick. */
    private static final Map<UUID, Long> LAST_HIT_TICK = new ConcurrentHashMap<>();

    /** How often (server ticks) we re-sweep the pending bodies so a body in an unloaded chunk is retried. */
    private static final int RELEASE_RETRY_INTERVAL_TICKS = 20;

    /** Log a still-pending body every N retries so a leaky sweep is visible without spamming the log. */
    private static final int RELEASE_LOG_EVERY = 60;

    /** Minimum ticks between two counted hits from the same attacker. */
    private static final int HIT_COOLDOWN_TICKS = 4;
    private static final double PUSH_SPEED = 3.0;
    private static final double PUSH_UP_BIAS = 0.25;
    private static final double PUSH_SPIN = 2.5;

    // --- the death half ---------------------------------------------------------------

    /**
     * Runs at LOWEST, after other death handlers, while the player's equipment is still in place:
     * spawns the corpse body, dresses it, and remembers it for the drops event that follows.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(final LivingDeathEvent event) {
        if (!(event.getEntity() instanceof final ServerPlayer player) || player.level().isClientSide()) return;
        if (!OffBalanceConfig.SERVER.deathCorpseEnabled.get()) {
            return;
        }
        final ServerLevel level = player.serverLevel();

        UUID headId = null;
        try {
            // A player already ragdolled keeps that body as the corpse; otherwise a fresh one is spawned.
            final PlayerlessRagdollSession session;
            if (RagdollAPI.isRagdolled(player)) {
                // The never-despawn rule keeps the body until this class releases it.
                session = RagdollAPI.detachActive(player, PlayerlessDespawnRule.never());
            } else {
                session = RagdollAPI.spawnPlayerless(level, player.position(), player.getYRot(),
                        player.getGameProfile(), Vec3.ZERO, PlayerlessDespawnRule.never());
            }
            // PENDING_HEAD is never set on this path, so onDrops leaves the drops alone.
            if (session == null) {
                LOGGER.warn("[OffBalance] Could not spawn a death corpse for {}; dropping items normally.",
                        player.getGameProfile().getName());
                return;
            }

            headId = session.id();
            SESSIONS.put(headId, session);

            final RagdollEquipmentSnapshot snapshot = RagdollAPI.captureEquipment(player, RagdollEquipmentScope.ALL);
            RagdollAPI.applyEquipmentSnapshot(level, headId, snapshot);
            // The pending head is recorded last, so onDrops only builds a corpse when spawning and
            // dressing both succeeded; otherwise the drops stay in the list and spawn normally.
            PENDING_HEAD.put(player.getUUID(), headId);
            PENDING_EQUIP.put(player.getUUID(), snapshot);
        } catch (Exception e) {
            // Degrade to vanilla death: items drop on their own, no corpse persists, and a body
            // already spawned is removed again.
            LOGGER.error("[OffBalance] Failed to create a death corpse for {}",
                    player.getGameProfile().getName(), e);
            if (headId != null) {
                PENDING_HEAD.remove(player.getUUID());
                discardFreshBody(level, headId, player.position());
            }
        }
    }

    /**
     * Captures the optional-mod gear at HIGH priority on the drops event and applies it to the corpse,
     * merging it into the equipment recorded at death.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDropsHighCapture(final LivingDropsEvent event) {
        if (!(event.getEntity() instanceof final ServerPlayer player)) return;
        final UUID headId = PENDING_HEAD.get(player.getUUID());
        if (headId == null) return; // no corpse was created at death
        try {
            final RagdollEquipmentSnapshot optional = RagdollAPI.captureEquipment(player, RagdollEquipmentScope.OPTIONAL_MODS);
            // The optional-mod gear is merged into the snapshot taken at death rather than
            // replacing it.
            PENDING_EQUIP.merge(player.getUUID(), optional, RagdollEquipmentSnapshot::merge);
            RagdollAPI.applyEquipmentSnapshot(player.serverLevel(), headId, optional);
        } catch (Exception e) {
            LOGGER.debug("[OffBalance] Could not apply optional-mod corpse gear for {}: {}", player.getGameProfile().getName(), e.toString());
        }
    }

    /**
     * Moves the drops into the corpse's container: up to 54 stacks go into the corpse, the rest
     * stays in the drop list and spawns on the ground.
     *
     * <p>LOWEST, so the list read here is what would actually spawn after all other handlers.</p>
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrops(final LivingDropsEvent event) {
        if (!(event.getEntity() instanceof final ServerPlayer player)) return;
        // Both pending maps are cleared before any early return, so no stale head or equipment
        // carries over to this player's next death.
        final UUID headId = PENDING_HEAD.remove(player.getUUID());
        PENDING_EQUIP.remove(player.getUUID());
        if (headId == null) return; // config off, or the spawn failed

        final ServerLevel level = player.serverLevel();
        final MinecraftServer server = level.getServer();
        if (server == null) return;

        final SimpleContainer container = new SimpleContainer(DeathCorpseData.CONTAINER_SIZE);
        final Collection<ItemEntity> overflow = new ArrayList<>();
        int slot = 0;
        for (final ItemEntity drop : event.getDrops()) {
            final ItemStack stack = drop.getItem();
            if (stack.isEmpty()) continue;
            if (slot < DeathCorpseData.CONTAINER_SIZE) {
                // The container holds its own copy, so clearing the drop list does not affect what
                // the corpse keeps.
                container.setItem(slot++, stack.copy());
            } else {
                overflow.add(drop); // beyond 54 slots: it stays in the drop list
            }
        }

        final DeathCorpseData data = DeathCorpseData.get(server);
        // Nothing went in and empty corpses are off: remove the fresh body again.
        if (slot == 0 && !OffBalanceConfig.SERVER.deathCorpseSpawnEmpty.get() && !data.isProtected(player.getUUID())) {
            discardFreshBody(level, headId, player.position());
            return;
        }

        final DeathCorpseData.Entry entry = new DeathCorpseData.Entry();
        entry.headId = headId;
        // A separate list keeps the part ids stable for shoving and removal after the helper's
        // data changes.
        entry.partIds = new ArrayList<>(RagdollAssemblyHelper.linkedParts(headId));
        entry.dimension = level.dimension();
        entry.pos = player.position();
        entry.ownerName = player.getGameProfile().getName();
        entry.ownerId = player.getUUID();
        entry.createdTick = level.getGameTime();
        entry.container = container;
        data.put(entry);

        // The drop list is rebuilt only after the entry is stored, and it holds just the overflow:
        // stacks past slot 54 still spawn, and empty stacks are discarded.
        event.getDrops().clear();
        event.getDrops().addAll(overflow);

        LOGGER.debug("[OffBalance] Death corpse created for {} holding {} stack(s).", entry.ownerName, slot);
    }

    // --- the loot half ----------------------------------------------------------------

    /**
     * Shift-interacting a death corpse opens its loot container; other ragdolls are left to other handlers.
     */
    @SubscribeEvent
    public static void onRagdollInteract(final RagdollInteractEvent event) {
        if (!OffBalanceConfig.SERVER.deathCorpseEnabled.get()) return;

        final ServerPlayer player = event.player();
        final MinecraftServer server = player.getServer();
        if (server == null) return;

        final DeathCorpseData data = DeathCorpseData.get(server);
        final DeathCorpseData.Entry entry = data.getByHead(event.rootId());
        if (entry == null) return; // not a death corpse: leave it to other systems

        // A non-shift interaction with a corpse returns without cancelling, so other handlers
        // still see it.
        if (!player.isShiftKeyDown()) return;
        final Component title =
                Component.translatable("container.offbalance.death_corpse", entry.ownerName);
        player.openMenu(new SimpleMenuProvider(
                (id, playerInv, p) -> new RagdollLootMenu(id, playerInv, entry.container,
                        () -> data.getByHead(event.rootId()) == entry, true),
                title));

        // Cancelling happens only after the menu opens, so the interaction is not passed on as
        // well.
        event.setCanceled(true);
    }

    /**
     * Hitting a death corpse shoves it; unless the owner's corpse is protected, enough hits scatter
     * its loot and remove the body.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLeftClickBlock(final PlayerInteractEvent.LeftClickBlock event) {
        // Only the start of a swing counts; continued digging on the same block sends other
        // actions.
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) return;
        if (!OffBalanceConfig.SERVER.deathCorpseEnabled.get()) return;
        if (!(event.getLevel() instanceof final ServerLevel level)) return;
        if (!(event.getEntity() instanceof final ServerPlayer attacker)) return;
        // Checking the block first avoids the sub-level and data lookups for ordinary blocks.
        if (!(level.getBlockState(event.getPos()).getBlock() instanceof RagdollPartBlock)) return;

        final SubLevel sub = Sable.HELPER.getContaining(level, event.getPos());
        if (sub == null) return;
        final UUID rootId = RagdollAssemblyHelper.linkedRoot(sub.getUniqueId());
        if (rootId == null) return; // not part of a ragdoll
        final MinecraftServer server = level.getServer();
        if (server == null) return;
        final DeathCorpseData data = DeathCorpseData.get(server);
        final DeathCorpseData.Entry entry = data.getByHead(rootId);
        if (entry == null) return; // a ragdoll, but not a death corpse

        final long now = level.getGameTime();
        final Long last = LAST_HIT_TICK.get(attacker.getUUID());
        // A hit inside the cooldown is ignored entirely, including the shove; for example, hits at
        // ticks 100 and 103 count once and a hit at 104 counts again. Only counted hits refresh
        // the timestamp.
        if (last != null && now - last < HIT_COOLDOWN_TICKS) return;
        LAST_HIT_TICK.put(attacker.getUUID(), now);

        shove(level, entry, attacker);
        // A protected corpse can still be pushed around, but its hit count never grows, so hits
        // alone can never retire it.
        if (data.isProtected(entry.ownerId)) return;
        entry.hitCount++;
        // With the setting at 3, the third counted hit retires the corpse and scatters its loot.
        if (entry.hitCount >= OffBalanceConfig.SERVER.deathCorpseHitsToDestroy.get()) {
            retireCorpse(level, data, entry, true);
        }
    }

    /** Knock the body away from the attacker: horizontal push from the look direction plus an up-bias, and a spin. */
    private static void shove(final ServerLevel level, final DeathCorpseData.Entry entry, final ServerPlayer attacker) {
        // Horizontal away-from-attacker direction: the look vector flattened onto XZ.
        final Vec3 look = attacker.getViewVector(1.0F);
        Vector3d dir = new Vector3d(look.x, 0, look.z);
        // A squared length under 1e-6 means a horizontal length under 0.001, which is too small to
        // normalise reliably.
        if (dir.lengthSquared() < 1.0e-6) dir = new Vector3d(0, 0, 1); // looking straight down/up
        dir.normalize();

        // Looking along +X gives linear (3, 0.75, 0) and omega = up × dir = (0, 0, -2.5), so the
        // body tips over away from the attacker.
        final Vector3d linear = new Vector3d(dir).mul(PUSH_SPEED).add(0, PUSH_SPEED * PUSH_UP_BIAS, 0);
        // Spin about the axis perpendicular to the push in the horizontal plane.
        final Vector3d omega = new Vector3d(0, 1, 0).cross(dir, new Vector3d()).mul(PUSH_SPIN);
        // A non-finite velocity would corrupt the physics bodies, so the shove is skipped instead.
        if (!linear.isFinite() || !omega.isFinite()) return;

        final SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;

        // Every part gets the same velocity, so the body moves as one piece instead of being
        // pulled apart.
        for (final UUID partId : entry.partIds) {
            if (!(container.getSubLevel(partId) instanceof final ServerSubLevel part) || part.isRemoved()) {
                continue; // part missing or already removed
            }
            final RigidBodyHandle handle = RigidBodyHandle.of(part);
            if (handle != null && handle.isValid()) {
                handle.addLinearAndAngularVelocity(linear, omega);
            }
        }
    }

    /**
     * Optionally scatter the corpse's loot at its position, forget the corpse, and remove its body.
     */
    private static void retireCorpse(ServerLevel level, DeathCorpseData data, DeathCorpseData.Entry entry, boolean scatter) {
        if (scatter) {
            for (int slot = 0; slot < entry.container.getContainerSize(); slot++) {
                final ItemStack stack = entry.container.getItem(slot);
                if (stack.isEmpty()) continue;
                // The slot is emptied before the stack is spawned, so the same stack never sits in
                // both the container and the world.
                entry.container.setItem(slot, ItemStack.EMPTY);
                level.addFreshEntity(new ItemEntity(level, entry.pos.x, entry.pos.y + 0.25, entry.pos.z, stack));
            }
        }
        // The pending body is built from the entry before the entry is forgotten, since its ids
        // and position come from the entry.
        final DeathCorpseData.PendingBody body = DeathCorpseData.PendingBody.of(entry);
        data.remove(entry.headId);
        queueForRemoval(level, data, body);
    }

    // --- releasing a corpse by owner -------------------------------------------------

    /**
     * Admin escape hatch: end the owner's protection and remove their corpse, scattering its loot.
     *
     * @return whether there was a corpse for that owner
     */
    public static boolean releaseByOwner(final MinecraftServer server, final UUID ownerId) {
        final DeathCorpseData data = DeathCorpseData.get(server);
        data.unprotect(ownerId);
        final DeathCorpseData.Entry entry = data.getByOwner(ownerId);
        if (entry == null) return false;
        final ServerLevel level = server.getLevel(entry.dimension);
        if (level == null) {
            // When the dimension is missing, the record is dropped without scattering or queueing,
            // and its loot goes with it.
            data.remove(entry.headId);
            return true;
        }
        retireCorpse(level, data, entry, true);
        return true;
    }

    /** @return the owner's id if the root is a protected death corpse, otherwise {@code null} */
    public static UUID ownerOfProtectedCorpse(final MinecraftServer server, final UUID rootId) {
        final DeathCorpseData data = DeathCorpseData.get(server);
        final DeathCorpseData.Entry entry = data.getByHead(rootId);
        return entry != null && data.isProtected(entry.ownerId) ? entry.ownerId : null;
    }

    /** Remove a body that was spawned at death but ended up with no loot, or could not be dressed. */
    private static void discardFreshBody(final ServerLevel level, final UUID headId, final Vec3 pos) {
        final DeathCorpseData.PendingBody body = new DeathCorpseData.PendingBody();
        body.headId = headId;
        body.partIds = new ArrayList<>(RagdollAssemblyHelper.linkedParts(headId));
        body.dimension = level.dimension();
        body.pos = pos;
        queueForRemoval(level, DeathCorpseData.get(level.getServer()), body);
    }

    /** Release now, and queue the body for a later retry if it is not yet fully gone. */
    private static void queueForRemoval(final ServerLevel level, final DeathCorpseData data, final DeathCorpseData.PendingBody body) {
        if (releaseBody(level, body)) {
            LOGGER.debug("[OffBalance] Removed death corpse body {}.", body.headId);
            return;
        }
        data.addPending(body);
    }

    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        final MinecraftServer server = event.getServer();
        // Sweeps run once every 20 ticks, which is about once a second at the normal 20 ticks per
        // second.
        if (server.getTickCount() % RELEASE_RETRY_INTERVAL_TICKS != 0) return;

        final DeathCorpseData data = DeathCorpseData.get(server);

        // Unprotected corpses that have been looted empty are removed.
        for (final DeathCorpseData.Entry entry : data.corpses()) {
            if (data.isProtected(entry.ownerId) || !isEmpty(entry.container)) continue;
            final ServerLevel level = server.getLevel(entry.dimension);
            if (level == null) {
                data.remove(entry.headId);
                continue;
            }
            // No scatter here, because the container is already empty.
            retireCorpse(level, data, entry, false);
        }

        // Retry every body whose removal has not completed yet.
        for (final DeathCorpseData.PendingBody body : data.pendingBodies()) {
            final ServerLevel level = server.getLevel(body.dimension);
            if (level == null) {
                // The body's dimension no longer exists; forget the instruction rather than retry forever.
                LOGGER.warn("[OffBalance] Dimension {} holding leftover corpse body {} is gone; dropping it.",
                        body.dimension.location(), body.headId);
                data.removePending(body);
                continue;
            }

            // Load the chunks around the body a limited number of times so its parts come back.
            if (body.forceLoadsLeft > 0) {
                // The counter is decremented before loading, so a load that throws still uses up
                // one of the allowed tries.
                body.forceLoadsLeft--;
                forceLoadAround(level, body.pos);
            }

            body.attempts++;
            if (releaseBody(level, body)) {
                LOGGER.info("[OffBalance] Removed leftover death corpse body {} after {} attempt(s).",
                        body.headId, body.attempts);
                data.removePending(body);
                continue;
            }

            // At one attempt per sweep, this logs roughly every 1200 ticks, about once a minute at
            // normal speed.
            if (body.attempts % RELEASE_LOG_EVERY == 0) {
                LOGGER.info("[OffBalance] Still trying to remove death corpse body {} in {} (loaded={}, issued={}).",
                        body.headId, body.dimension.location(), PlayerlessBodyCleanup.present(level, body.headId, body.partIds), body.releaseAttempted);
            }
        }
    }

    /**
     * Load the 3x3 chunks around the body's position so its parts are reloaded.
     */
    private static void forceLoadAround(final ServerLevel level, final Vec3 pos) {
        // Block coordinates are floored to chunk coordinates; x = 37.2 gives chunk 2, so chunks 1
        // to 3 are loaded on that axis.
        final int centerX = SectionPos.blockToSectionCoord(pos.x);
        final int centerZ = SectionPos.blockToSectionCoord(pos.z);
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                try {
                    // This loads the chunk right away, so the body's parts can be found in this
                    // same sweep.
                    level.getChunk(centerX + x, centerZ + z);
                } catch (final Exception e) {
                    LOGGER.debug("[OffBalance] Could not load chunk {},{} for a corpse body: {}",
                            centerX + x, centerZ + z, e.toString());
                }
            }
        }
    }

    /**
     * Release the body through its live session if there is one, otherwise by expiring its stored parts.
     *
     * <p>Returns whether the body is now fully gone.</p>
     */
    private static boolean releaseBody(final ServerLevel level, final DeathCorpseData.PendingBody body) {
        // The session is taken out on first use, so one release call is made through it at most;
        // later retries go through the stored-parts path.
        final PlayerlessRagdollSession session = SESSIONS.remove(body.headId);
        if (session != null) {
            try {
                session.release();
                body.releaseAttempted = true;
                return level == null || !PlayerlessBodyCleanup.present(level, body.headId, body.partIds);
            } catch (final Exception e) {
                LOGGER.warn("[OffBalance] Error releasing death corpse body {}: {}", body.headId, e.toString());
            }
        }

        if (level == null) return false;
        try {
            if (!PlayerlessBodyCleanup.present(level, body.headId, body.partIds)) {
                // No parts present: done only if a removal was already issued.
                return body.releaseAttempted;
            }
            body.releaseAttempted = true;
            PlayerlessBodyCleanup.expireStored(level, body.headId, body.partIds);
            return !PlayerlessBodyCleanup.present(level, body.headId, body.partIds);
        } catch (final Throwable t) {
            LOGGER.warn("[OffBalance] Could not remove reloaded death corpse body {}: {}", body.headId, t.toString());
            // Any error counts as done, so the body leaves the pending list instead of being
            // retried every sweep.
            return true;
        }
    }

    private static boolean isEmpty(final SimpleContainer container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (!container.getItem(i).isEmpty()) return false;
        }
        return true;
    }

    @SubscribeEvent
    public static void onServerAboutToStart(final ServerAboutToStartEvent event) {
        // The static maps outlive a single server in the same process, so entries that refer to an
        // earlier world's sessions are cleared here.
        SESSIONS.clear();
        PENDING_HEAD.clear();
        PENDING_EQUIP.clear();
        LAST_HIT_TICK.clear();
    }
}
