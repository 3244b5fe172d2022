package com.alviza.offbalance.offline;

import com.alviza.offbalance.OffBalanceConfig;
import com.alviza.offbalance.ragdoll.PlayerlessBodyCleanup;
import com.mojang.logging.LogUtils;

import dev.leo.sableplayerragdoll.api.PlayerlessDespawnRule;
import dev.leo.sableplayerragdoll.api.PlayerlessRagdollSession;
import dev.leo.sableplayerragdoll.api.RagdollAPI;
import dev.leo.sableplayerragdoll.api.RagdollEquipmentScope;
import dev.leo.sableplayerragdoll.api.RagdollEquipmentSnapshot;
import dev.leo.sableplayerragdoll.api.RagdollInteractEvent;
import dev.leo.sableplayerragdoll.physics.RagdollAssemblyHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Leaves a ragdoll body in the world while a player is offline, holding a copy of their
 * loadout (inventory plus Curios) in a container.
 *
 * <p><b>On logout</b> ({@link PlayerEvent.PlayerLoggedOutEvent}): the player's existing
 * ragdoll is detached, or a fresh one is spawned, and their loadout is copied into the
 * record's container.
 *
 * <p><b>On login</b> ({@link PlayerEvent.PlayerLoggedInEvent}): the items in the container
 * are returned to the player — inventory slots back to their original positions when free,
 * Curios back where they came from, anything else like a pickup — the player is teleported
 * to where they logged out, and the body is removed (or queued for removal).
 *
 * <p>The body is spawned with {@link PlayerlessDespawnRule#never()}, so only this class
 * ends it.
 */
public final class OfflineRagdolls {
    private OfflineRagdolls() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Sessions for bodies created since server start, keyed by head id. */
    private static final Map<UUID, PlayerlessRagdollSession> SESSIONS = new ConcurrentHashMap<>();

    /** Retry cadence for bodies that could not be removed yet. */
    private static final int RELEASE_RETRY_INTERVAL_TICKS = 20;
    /** How often (in attempts) a still-stuck body's situation is logged at info. */
    private static final int RELEASE_LOG_EVERY = 60;

    // ===== Spawning at logout =====

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!OffBalanceConfig.SERVER.offlineRagdollEnabled.get()) {
            return;
        }

        ServerLevel level = player.serverLevel();
        MinecraftServer server = level.getServer();
        if (server == null) {
            return;
        }
        OfflineRagdollData data = OfflineRagdollData.get(server);

        // Leftover record from an earlier logout: give its items back to the player now.
        OfflineRagdollData.Entry stale = data.get(player.getUUID());
        if (stale != null) {
            LOGGER.warn("[OffBalance] {} still had an offline ragdoll record on logout; reclaiming it.",
                    player.getGameProfile().getName());
            for (int i = 0; i < stale.container.getContainerSize(); i++) {
                ItemStack stack = stale.container.getItem(i);
                if (!stack.isEmpty()) {
                    // Each slot is emptied before its stack is handed out, so these items exist in
                    // only one place.
                    stale.container.setItem(i, ItemStack.EMPTY);
                    giveOrDrop(player, stack);
                }
            }
            data.remove(player.getUUID());
            // The old body is queued under its own record data, separate from the body created
            // below.
            queueForRemoval(level, data, OfflineRagdollData.PendingBody.of(stale, player.getUUID()));
        }

        // A failure is logged and the logout goes on without an offline body.
        try {
            createOfflineRagdoll(player, level, data);
        } catch (Exception e) {
            LOGGER.error("[OffBalance] Failed to create offline ragdoll for {}", player.getGameProfile().getName(), e);
        }
    }

    /**
     * Builds the body for the logging-out player:
     *   - ragdolled player: take over the existing ragdoll via {@code detachActive}
     *   - otherwise: spawn a fresh ragdoll at the player's position
     * Then the player's equipment is applied to the body and their loadout copied into the record.
     */
    private static void createOfflineRagdoll(ServerPlayer player, ServerLevel level, OfflineRagdollData data) {
        PlayerlessRagdollSession session;
        if (RagdollAPI.isRagdolled(player)) {
            // This takes over the ragdoll already in the world instead of spawning a second body.
            session = RagdollAPI.detachActive(player, PlayerlessDespawnRule.never());
        } else {
            session = RagdollAPI.spawnPlayerless(level, player.position(), player.getYRot(),
                    player.getGameProfile(), Vec3.ZERO, PlayerlessDespawnRule.never());
        }
        if (session == null) {
            LOGGER.warn("[OffBalance] Could not spawn an offline ragdoll body for {}; logging out normally.",
                    player.getGameProfile().getName());
            return;
        }

        UUID headId = session.id();
        // Sessions live only in memory. After a restart the persisted record has only ids, and
        // removal falls back to PlayerlessBodyCleanup.
        SESSIONS.put(headId, session);

        RagdollEquipmentSnapshot snapshot = RagdollAPI.captureEquipment(player, RagdollEquipmentScope.ALL);
        RagdollAPI.applyEquipmentSnapshot(level, headId, snapshot);
        // Loot holds copies. The player's own inventory is left untouched here; it is wiped and
        // refilled from the container at login.
        Loot loot = buildLoot(player);

        OfflineRagdollData.Entry entry = new OfflineRagdollData.Entry();
        entry.headId = headId;
        // Snapshot the body's linked parts now so they can be found again at removal time.
        entry.partIds = new ArrayList<>(RagdollAssemblyHelper.linkedParts(headId));
        entry.dimension = level.dimension();
        entry.pos = player.position();
        entry.yaw = player.getYRot();
        entry.ownerName = player.getGameProfile().getName();
        entry.createdTick = level.getGameTime();
        entry.container = loot.container();
        entry.targets = loot.targets();
        data.put(player.getUUID(), entry);

        LOGGER.debug("[OffBalance] Offline ragdoll created for {}.", entry.ownerName);
    }

    /** True when the player already has an outstanding offline-ragdoll body awaiting release. */
    public static boolean hasOutstandingBody(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        return server != null && OfflineRagdollData.get(server).hasOutstandingBody(player.getUUID());
    }

    // ===== Loot gathering =====

    /** The captured loadout plus the origin slot of each container entry (parallel arrays). */
    public record Loot(SimpleContainer container, RestoreSlot[] targets) {}

    public static Loot buildLoot(ServerPlayer player) {
        List<ItemStack> stacks = new ArrayList<>();
        List<RestoreSlot> targets = new ArrayList<>();

        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (!stack.isEmpty()) {
                stacks.add(stack.copy());
                targets.add(RestoreSlot.vanilla(i));
            }
        }

        if (ModList.get().isLoaded("curios")) {
            CuriosCompat.capture(player, (s, target) -> {
                stacks.add(s);
                targets.add(target);
            });
        }

        // The container holds at least 54 slots and is rounded up to a multiple of 9. For example,
        // 10 stacks give 54 and 61 stacks give 63.
        int size = Math.max(54, roundUpToMultiple(stacks.size(), 9));
        SimpleContainer container = new SimpleContainer(size);
        RestoreSlot[] targetArray = new RestoreSlot[size];
        // Slots past the captured stacks get NONE. Items put there through the menu come back as
        // plain pickups.
        Arrays.fill(targetArray, RestoreSlot.NONE);
        for (int i = 0; i < stacks.size(); i++) {
            container.setItem(i, stacks.get(i));
            targetArray[i] = targets.get(i);
        }
        return new Loot(container, targetArray);
    }

    private static int roundUpToMultiple(int value, int multiple) {
        // A zero or negative value gives 0. Otherwise, for example, 61 rounded to a multiple of 9
        // is (69 / 9) * 9 = 63.
        if (value <= 0) {
            return 0;
        }
        return ((value + multiple - 1) / multiple) * multiple;
    }

    // ===== Restoring at login =====

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        OfflineRagdollData data = OfflineRagdollData.get(server);
        OfflineRagdollData.Entry entry = data.get(player.getUUID());
        if (entry == null) {
            return;
        }

        try {
            restoreFromOfflineRagdoll(player, server, data, entry);
        } catch (Exception e) {
            // Don't let a failed restore break the login; the record is kept.
            LOGGER.error("[OffBalance] Failed to restore {} from their offline ragdoll; leaving the record intact.",
                    player.getGameProfile().getName(), e);
        }
    }

    /**
     * Puts everything back: items to their original slots (then to the inventory like a
     * pickup, then the ground), the player to their logout position, and the body out of
     * the world.
     */
    private static void restoreFromOfflineRagdoll(ServerPlayer player, MinecraftServer server, OfflineRagdollData data, OfflineRagdollData.Entry entry) {
        // Loot is applied before the teleport, so any overflow drops where the player logged in,
        // not at the body.
        applyLoot(player, entry.container, entry.targets);
        LOGGER.debug("[OffBalance] Restored {} from their offline ragdoll.", entry.ownerName);

        ServerLevel level = server.getLevel(entry.dimension);
        if (level == null) {
            LOGGER.warn("[OffBalance] Offline ragdoll dimension {} for {} is unavailable; skipping teleport.",
                    entry.dimension.location(), entry.ownerName);
        } else {
            player.teleportTo(level, entry.pos.x, entry.pos.y, entry.pos.z, entry.yaw, player.getXRot());
        }

        // The record is removed only after applyLoot returns. An exception leaves it in place for
        // the next login.
        data.remove(player.getUUID());
        // If the recorded dimension is missing, the player's current level is used for the first
        // attempt. The pending body keeps its own dimension, so the tick retry drops it.
        queueForRemoval(level != null ? level : player.serverLevel(), data, OfflineRagdollData.PendingBody.of(entry, player.getUUID()));
    }

    // ===== Removing the body =====

    /**
     * Removes the body now if possible, otherwise parks it for
     * {@link #onServerTick} to retry.
     */
    private static void queueForRemoval(ServerLevel level, OfflineRagdollData data, OfflineRagdollData.PendingBody body) {
        // The area is loaded first so the body can be found and removed right away.
        forceLoadAround(level, body.pos);
        if (releaseBody(level, body)) {
            LOGGER.debug("[OffBalance] Removed {}'s offline ragdoll body {}.", body.ownerName, body.headId);
            return;
        }
        data.addPending(body);
    }

    /**
     * Retries pending body removals every {@link #RELEASE_RETRY_INTERVAL_TICKS} ticks,
     * loading the chunks around each body while it still has force-loads left.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // This retries once every 20 ticks, about once a second at the normal tick rate.
        if (server.getTickCount() % RELEASE_RETRY_INTERVAL_TICKS != 0) {
            return;
        }
        OfflineRagdollData data = OfflineRagdollData.get(server);
        for (OfflineRagdollData.PendingBody body : data.pendingBodies()) {
            ServerLevel level = server.getLevel(body.dimension);
            if (level == null) {
                LOGGER.warn("[OffBalance] Dimension {} holding {}'s leftover ragdoll body is gone; dropping it.",
                        body.dimension.location(), body.ownerName);
                data.removePending(body);
                continue;
            }
            // forceLoadsLeft limits how often chunks are loaded for a body. Once it reaches zero,
            // retries only check chunks that are already loaded.
            if (body.forceLoadsLeft > 0) {
                body.forceLoadsLeft--;
                forceLoadAround(level, body.pos);
            }
            body.attempts++;
            if (releaseBody(level, body)) {
                LOGGER.info("[OffBalance] Removed {}'s leftover offline ragdoll body {} after {} attempt(s).",
                        body.ownerName, body.headId, body.attempts);
                data.removePending(body);
                continue;
            }
            // With RELEASE_LOG_EVERY at 60 and a retry every 20 ticks, a stuck body is logged
            // about every 1200 ticks.
            if (body.attempts % RELEASE_LOG_EVERY == 0) {
                LOGGER.info("[OffBalance] Still trying to remove {}'s offline ragdoll body {} in {} (loaded={}, removal issued={}); its items were already returned.",
                        body.ownerName, body.headId, body.dimension.location(),
                        PlayerlessBodyCleanup.present(level, body.headId, body.partIds), body.releaseAttempted);
            }
        }
    }

    /** Loads the 3x3 chunk area around {@code pos}. */
    private static void forceLoadAround(ServerLevel level, Vec3 pos) {
        // This converts block coordinates to chunk coordinates. For example, x = -1.5 falls in
        // chunk -1.
        int ox = SectionPos.blockToSectionCoord(pos.x);
        int oz = SectionPos.blockToSectionCoord(pos.z);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                try {
                    level.getChunk(ox + dx, oz + dz);
                } catch (Exception e) {
                    // Best-effort only.
                    LOGGER.debug("[OffBalance] Could not load chunk {},{} for an offline ragdoll body: {}",
                            ox + dx, oz + dz, e.toString());
                }
            }
        }
    }

    // ===== Loot restoration =====

    /**
     * Puts {@code container} back: the inventory and the recorded curios slots are cleared
     * first, then every stack returns to its recorded slot or enters the inventory like a pickup.
     */
    public static void applyLoot(ServerPlayer player, SimpleContainer container, RestoreSlot[] targets) {
        Inventory inv = player.getInventory();
        boolean curios = ModList.get().isLoaded("curios");

        // The whole inventory is wiped, so the container is the only source. Items others took
        // from the body are not returned.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            inv.setItem(i, ItemStack.EMPTY);
        }
        if (curios && targets != null) {
            for (RestoreSlot t : targets) {
                if (t != null && t.kind() == RestoreSlot.Kind.CURIOS) {
                    CuriosCompat.clearSlot(player, t.slotId(), t.index(), t.cosmetic());
                }
            }
        }

        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            // Copy before clearing the container slot.
            stack = stack.copy();
            container.setItem(i, ItemStack.EMPTY);

            // A missing targets array or a short one makes the stack a plain pickup.
            RestoreSlot target = (targets != null && i < targets.length) ? targets[i] : RestoreSlot.NONE;
            switch (target.kind()) {
                // Vanilla entries come before curios entries in the container. Their slots are
                // therefore still free unless a stack recorded for the same index was placed
                // first.
                case VANILLA -> placeVanilla(player, inv, stack, target.index());
                case CURIOS -> {
                    if (curios) {
                        CuriosCompat.restore(player, stack, target.slotId(), target.index(), target.cosmetic());
                    }
                    // Whatever did not fit the curios slot enters the inventory like a pickup.
                    giveOrDrop(player, stack);
                }
                // No origin: an ordinary pickup.
                default -> giveOrDrop(player, stack);
            }
        }

        inv.setChanged();
        // This sends the rebuilt slots to the client.
        player.inventoryMenu.broadcastChanges();
    }

    /** Returns the stack to its recorded slot when it is free, then hands the remainder to {@link #giveOrDrop}. */
    private static void placeVanilla(ServerPlayer player, Inventory inv, ItemStack stack, int index) {
        // A slot out of range or already occupied falls through to giveOrDrop.
        if (index >= 0 && index < inv.getContainerSize() && inv.getItem(index).isEmpty()) {
            inv.setItem(index, stack.copy());
            // Setting the count to 0 empties the stack, so the giveOrDrop below does nothing.
            stack.setCount(0);
        }
        giveOrDrop(player, stack);
    }

    /** Inventory pickup first; anything left over drops at the feet. */
    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        // add shrinks the stack by what fits, and only the remainder is dropped.
        if (!player.getInventory().add(stack) && !stack.isEmpty()) {
            player.drop(stack, false);
        }
    }

    // ===== Interaction with the body =====

    /**
     * Shift-interacting with an offline body opens its loot container, when unconscious
     * inventory access is enabled.
     */
    @SubscribeEvent
    public static void onRagdollInteract(RagdollInteractEvent event) {
        ServerPlayer player = event.player();
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        OfflineRagdollData data = OfflineRagdollData.get(server);
        // Only bodies that still have a record respond. Once the owner has logged in and the
        // record is removed, nothing opens.
        OfflineRagdollData.Entry entry = data.getByHead(event.rootId());
        if (entry == null) {
            return;
        }
        if (!OffBalanceConfig.SERVER.unconsciousInventoryAccess.get()) {
            return;
        }
        if (!player.isShiftKeyDown()) {
            return;
        }
        Component title = Component.translatable("container.offbalance.offline_ragdoll", entry.ownerName);
        // The menu works on the record's live container. Items taken here are missing from what
        // the owner gets back.
        player.openMenu(new SimpleMenuProvider(
                (id, playerInv, p) -> new RagdollLootMenu(id, playerInv, entry.container,
                        // The menu stays valid only while this record is still the body's record.
                        () -> data.getByHead(event.rootId()) == entry),
                title));
        // Cancelling stops the default ragdoll interaction once the container opens.
        event.setCanceled(true);
    }

    // ===== Releasing the body =====

    /**
     * Removes a body from the world. A body with a session from this server run is
     * released through it; otherwise a still-present body is expired through
     * {@link PlayerlessBodyCleanup}. Returns true once the body is considered gone.
     */
    private static boolean releaseBody(ServerLevel level, OfflineRagdollData.PendingBody body) {
        // The session is removed on the first try. Later retries for the same body use the cleanup
        // path.
        PlayerlessRagdollSession session = SESSIONS.remove(body.headId);
        if (session != null) {
            try {
                session.release();
                body.releaseAttempted = true;
                return level == null || !PlayerlessBodyCleanup.present(level, body.headId, body.partIds);
            } catch (Exception e) {
                LOGGER.warn("[OffBalance] Error releasing offline ragdoll body {}: {}", body.headId, e.toString());
            }
        }
        if (level == null) {
            return false;
        }
        try {
            if (!PlayerlessBodyCleanup.present(level, body.headId, body.partIds)) {
                // A body that is absent but never had a removal issued is not treated as gone, so
                // it stays pending until it is found.
                return body.releaseAttempted;
            }
            body.releaseAttempted = true;
            PlayerlessBodyCleanup.expireStored(level, body.headId, body.partIds);
            return !PlayerlessBodyCleanup.present(level, body.headId, body.partIds);
        } catch (Throwable t) {
            LOGGER.warn("[OffBalance] Could not remove reloaded offline ragdoll body {}: {}", body.headId, t.toString());
            // An error counts as removed, so one failing body is not retried forever.
            return true;
        }
    }

    // ===== Server lifecycle =====

    /** Sessions from a previous server run are no longer valid. */
    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        SESSIONS.clear();
    }

}
