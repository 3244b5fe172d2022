/*
 * Persists offline-player ragdolls as saved data in the overworld's data storage, so the server
 * keeps a single store. Active entries are keyed by player id, and a reverse map from head entity
 * id to player id is kept in step with them by put, remove and load. Pending bodies are held in a
 * separate list and searched by owner. Each active entry's container gets a listener that marks
 * the data dirty. load and save read and write a "Ragdolls" list and a "Pending" list, and a saved
 * entry with a positive ReleaseUntil is loaded as a pending body instead of an active entry.
 */
package com.alviza.offbalance.offline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * Server-level store for offline ragdolls: one entry per offline player holding
 * the stored items ({@link SimpleContainer}) plus the ids of the ragdoll
 * entities standing in the world, and a list of pending bodies whose removal is
 * still outstanding.
 */
public final class OfflineRagdollData extends SavedData {
    private static final String ID = "offbalance_offline_ragdolls";

    /**
     * Pairs the constructor, used when no saved data exists, with load, used when it does.
     */
    private static final Factory<OfflineRagdollData> FACTORY = new Factory<>(
            OfflineRagdollData::new,
            OfflineRagdollData::load
    );

    /**
     * For a loaded entry, targets has the same length as the container, and a slot with no known
     * origin holds RestoreSlot.NONE, never null.
     */
    public static final class Entry {
        public UUID headId;
        public List<UUID> partIds = new ArrayList<>();
        public ResourceKey<Level> dimension = Level.OVERWORLD;
        public Vec3 pos = Vec3.ZERO;
        public float yaw;
        public String ownerName = "";
        public long createdTick;
        /** Stored items of the offline player. */
        public SimpleContainer container;
        /** Target slot per container slot, parallel to {@link #container}. */
        public RestoreSlot[] targets;
    }

    /** A ragdoll body whose removal is still outstanding. */
    public static final class PendingBody {
        public UUID headId;
        public List<UUID> partIds = new ArrayList<>();
        public ResourceKey<Level> dimension = Level.OVERWORLD;
        public Vec3 pos = Vec3.ZERO;
        public UUID ownerId;
        public String ownerName = "";
        /**
         * These fields are not written by save, so after every load they start again at false, 60
         * and 0.
         */
        public transient boolean releaseAttempted;
        public transient int forceLoadsLeft = 60;
        public transient int attempts;

        /** Copies an {@link Entry}'s body identity. */
        public static PendingBody of(Entry entry, UUID ownerId) {
            PendingBody body = new PendingBody();
            body.headId = entry.headId;
            body.partIds = new ArrayList<>(entry.partIds);
            body.dimension = entry.dimension;
            body.pos = entry.pos;
            body.ownerId = ownerId;
            body.ownerName = entry.ownerName;
            return body;
        }
    }

    /**
     * Keyed by player id.
     */
    private final Map<UUID, Entry> entries = new HashMap<>();
    private final List<PendingBody> pending = new ArrayList<>();
    /**
     * Maps each active entry's headId back to its player, so getByHead needs no scan; it must be
     * updated whenever entries changes.
     */
    private final Map<UUID, UUID> headToPlayer = new HashMap<>();

    public static OfflineRagdollData get(MinecraftServer server) {
        // computeIfAbsent returns the store already held under ID, or builds one through FACTORY,
        // loading it from disk when a save exists.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, ID);
    }

    /**
     * Returns null when the player has no active entry.
     */
    public Entry get(UUID playerId) {
        return entries.get(playerId);
    }

    public Entry getByHead(UUID headId) {
        UUID playerId = headToPlayer.get(headId);
        return playerId == null ? null : entries.get(playerId);
    }

    public boolean contains(UUID playerId) {
        return entries.containsKey(playerId);
    }

    /**
     * Whether a player still has any outstanding offline body, either an
     * active entry or a pending body.
     */
    public boolean hasOutstandingBody(UUID playerId) {
        // An active entry is checked first, then the pending list is scanned linearly; a pending
        // body with a null ownerId never matches, because equals on a non-null UUID returns false
        // for null.
        if (entries.containsKey(playerId)) {
            return true;
        }
        for (PendingBody p : pending) {
            if (playerId.equals(p.ownerId)) {
                return true;
            }
        }
        return false;
    }

    /** Snapshot of the pending bodies. */
    public List<PendingBody> pendingBodies() {
        // Returns a copy, so callers can call removePending while they iterate over the result.
        return pending.isEmpty() ? List.of() : new ArrayList<>(pending);
    }

    public void addPending(PendingBody body) {
        pending.add(body);
        setDirty();
    }

    public void removePending(PendingBody body) {
        // PendingBody has no equals override, so only that same instance is removed, and the data
        // is marked dirty only when something was actually removed.
        if (pending.remove(body)) {
            setDirty();
        }
    }

    /**
     * The listener is attached before the entry is stored, so any later change to its container
     * marks the data for saving.
     */
    public void put(UUID playerId, Entry entry) {
        attachDirtyListener(entry.container);
        entries.put(playerId, entry);
        headToPlayer.put(entry.headId, playerId);
        setDirty();
    }

    public void remove(UUID playerId) {
        Entry removed = entries.remove(playerId);
        if (removed != null) {
            // The head mapping is dropped together with the entry, so getByHead stops finding the
            // removed entry.
            headToPlayer.remove(removed.headId);
            setDirty();
        }
    }

    /**
     * Marks the data dirty on every container change, so edits made through
     * open menus are saved too.
     */
    private void attachDirtyListener(SimpleContainer container) {
        container.addListener(c -> setDirty());
    }

    public static OfflineRagdollData load(CompoundTag tag, HolderLookup.Provider registries) {
        OfflineRagdollData data = new OfflineRagdollData();
        ListTag list = tag.getList("Ragdolls", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            // The player id is the map key, so a second saved entry with the same Player replaces
            // the first.
            UUID playerId = e.getUUID("Player");

            Entry entry = new Entry();
            entry.headId = e.getUUID("HeadId");
            entry.ownerName = e.getString("OwnerName");
            entry.createdTick = e.getLong("CreatedTick");
            entry.yaw = e.getFloat("Yaw");
            entry.dimension = ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.parse(e.getString("Dimension")));
            entry.pos = new Vec3(e.getDouble("X"), e.getDouble("Y"), e.getDouble("Z"));

            ListTag parts = e.getList("PartIds", Tag.TAG_COMPOUND);
            for (int p = 0; p < parts.size(); p++) {
                entry.partIds.add(parts.getCompound(p).getUUID("Id"));
            }

            // The container never has fewer than 54 slots: a saved Size of 27, or a missing Size
            // read as 0, gives 54, while 60 stays 60.
            int size = Math.max(54, e.getInt("Size"));
            entry.container = new SimpleContainer(size);
            entry.targets = new RestoreSlot[size];
            // Filling with NONE first means that slots with no saved Target still hold a value
            // that save can write.
            Arrays.fill(entry.targets, RestoreSlot.NONE);
            ListTag items = e.getList("Items", Tag.TAG_COMPOUND);
            for (int s = 0; s < items.size(); s++) {
                CompoundTag it = items.getCompound(s);
                int slot = it.getInt("Slot");
                // Saved items whose slot lies outside the container are skipped rather than
                // failing the load.
                if (slot < 0 || slot >= size) {
                    continue;
                }
                // If the item tag does not parse, the slot stays empty, but a saved Target is
                // still restored for it.
                ItemStack.parse(registries, it.getCompound("Item"))
                        .ifPresent(stack -> entry.container.setItem(slot, stack));
                if (it.contains("Target", Tag.TAG_COMPOUND)) {
                    entry.targets[slot] = RestoreSlot.load(it.getCompound("Target"));
                }
            }

            // Only the body identity passes into the pending body, so the container items and
            // targets of such an entry are not kept.
            if (e.getLong("ReleaseUntil") > 0L) {
                // Entries saved with a release deadline become pending bodies,
                // not active entries.
                data.pending.add(PendingBody.of(entry, playerId));
            } else {
                // Mirrors put, including the dirty listener, but without setDirty, because freshly
                // loaded data matches what is on disk.
                data.attachDirtyListener(entry.container);
                data.entries.put(playerId, entry);
                data.headToPlayer.put(entry.headId, playerId);
            }
        }

        ListTag pendingList = tag.getList("Pending", Tag.TAG_COMPOUND);
        for (int i = 0; i < pendingList.size(); i++) {
            CompoundTag p = pendingList.getCompound(i);
            PendingBody body = new PendingBody();
            body.headId = p.getUUID("HeadId");
            // OwnerId is optional and stays null when absent, which matches save omitting it for a
            // null owner.
            if (p.hasUUID("OwnerId")) {
                body.ownerId = p.getUUID("OwnerId");
            }
            body.ownerName = p.getString("OwnerName");
            body.dimension = ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.parse(p.getString("Dimension")));
            body.pos = new Vec3(p.getDouble("X"), p.getDouble("Y"), p.getDouble("Z"));
            ListTag partIds = p.getList("PartIds", Tag.TAG_COMPOUND);
            for (int q = 0; q < partIds.size(); q++) {
                body.partIds.add(partIds.getCompound(q).getUUID("Id"));
            }
            data.pending.add(body);
        }
        return data;
    }

    /**
     * Writes active entries under "Ragdolls" and pending bodies under "Pending", in the layout
     * that load reads back.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Entry> me : entries.entrySet()) {
            Entry entry = me.getValue();
            CompoundTag e = new CompoundTag();
            e.putUUID("Player", me.getKey());
            e.putUUID("HeadId", entry.headId);
            e.putString("OwnerName", entry.ownerName);
            e.putLong("CreatedTick", entry.createdTick);
            e.putFloat("Yaw", entry.yaw);
            e.putString("Dimension", entry.dimension.location().toString());
            e.putDouble("X", entry.pos.x);
            e.putDouble("Y", entry.pos.y);
            e.putDouble("Z", entry.pos.z);
            ListTag parts = new ListTag();
            for (UUID part : entry.partIds) {
                CompoundTag pt = new CompoundTag();
                pt.putUUID("Id", part);
                parts.add(pt);
            }
            e.put("PartIds", parts);

            int size = entry.container.getContainerSize();
            // The real container size is written, so a container larger than 54 keeps all its
            // slots after reloading.
            e.putInt("Size", size);
            ListTag items = new ListTag();
            for (int slot = 0; slot < size; slot++) {
                ItemStack stack = entry.container.getItem(slot);
                // Empty slots are not written, and on load they come back as empty slots with a
                // NONE target.
                if (stack.isEmpty()) {
                    continue;
                }
                CompoundTag it = new CompoundTag();
                it.putInt("Slot", slot);
                it.put("Item", stack.save(registries));
                // A Target is always written, falling back to NONE when targets is null or shorter
                // than the container; for example, slot 10 with a 5-element targets array saves
                // NONE.
                RestoreSlot target = entry.targets != null && slot < entry.targets.length
                        ? entry.targets[slot] : RestoreSlot.NONE;
                it.put("Target", target.save());
                items.add(it);
            }
            e.put("Items", items);
            list.add(e);
        }
        tag.put("Ragdolls", list);

        ListTag pendingList = new ListTag();
        for (PendingBody body : pending) {
            CompoundTag p = new CompoundTag();
            p.putUUID("HeadId", body.headId);
            // A null owner is left out instead of written, and load then uses hasUUID to leave
            // ownerId null.
            if (body.ownerId != null) {
                p.putUUID("OwnerId", body.ownerId);
            }
            p.putString("OwnerName", body.ownerName);
            p.putString("Dimension", body.dimension.location().toString());
            p.putDouble("X", body.pos.x);
            p.putDouble("Y", body.pos.y);
            p.putDouble("Z", body.pos.z);
            ListTag parts = new ListTag();
            for (UUID part : body.partIds) {
                CompoundTag pt = new CompoundTag();
                pt.putUUID("Id", part);
                parts.add(pt);
            }
            p.put("PartIds", parts);
            pendingList.add(p);
        }
        tag.put("Pending", pendingList);
        return tag;
    }
}
