/*
 * Keeps one server-wide record of death corpses, the bodies waiting to be released and the owners
 * whose corpses are protected, and writes them to NBT. Corpse entries are keyed by head UUID. Each
 * entry's item container gets a listener, so item edits mark the data dirty like the explicit
 * mutators do. load and save use the same tag layout, and transient fields are left out of it. As
 * a result, pending-body counters go back to their defaults after a restart.
 */
package com.alviza.offbalance.corpse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * Persists death corpses: each corpse's head and body-part UUIDs, location,
 * owner and item container, plus bodies pending release and protected owners.
 */
public final class DeathCorpseData extends SavedData {
    private static final String ID = "offbalance_death_corpses";
    /**
     * The storage calls load when a saved file exists and the no-arg constructor otherwise.
     */
    private static final Factory<DeathCorpseData> FACTORY = new Factory<>(DeathCorpseData::new,
            DeathCorpseData::load);

    /** Slot count of each corpse's item container. */
    public static final int CONTAINER_SIZE = 54;

    /**
     * One corpse. headId is its key in entries, and container must be set before put or save,
     * since both use it without a null check.
     */
    public static final class Entry {
        public UUID headId;
        public List<UUID> partIds = new ArrayList<>();
        public ResourceKey<Level> dimension = Level.OVERWORLD;
        public Vec3 pos = Vec3.ZERO;
        public String ownerName = "";
        /**
         * May be null. It is saved only when present, and isProtected handles null, but getByOwner
         * needs a non-null argument.
         */
        public UUID ownerId;
        public long createdTick;
        public SimpleContainer container;
        /** Hits taken on the body; not saved. */
        public transient int hitCount;
    }

    /** A body waiting to be released; saved across restarts. */
    public static final class PendingBody {
        public UUID headId;
        public List<UUID> partIds = new ArrayList<>();
        public ResourceKey<Level> dimension = Level.OVERWORLD;
        public Vec3 pos = Vec3.ZERO;
        public String ownerName = "";
        /** Set once the release has been attempted; not saved. */
        public transient boolean releaseAttempted;

        /**
         * Not saved, so every PendingBody, including each one rebuilt by load, starts at 60.
         */
        public transient int forceLoadsLeft = 60;

        public transient int attempts;

        /**
         * Copies the part list so later edits to the entry's list don't reach the body. The other
         * copied fields are immutable values, and ownerId, createdTick and the container are not
         * carried over.
         */
        public static PendingBody of(Entry entry) {
            PendingBody body = new PendingBody();
            body.headId = entry.headId;
            body.partIds = new ArrayList<>(entry.partIds);
            body.dimension = entry.dimension;
            body.pos = entry.pos;
            body.ownerName = entry.ownerName;
            return body;
        }
    }

    private final Map<UUID, Entry> entries = new HashMap<>();
    /**
     * A list, so the same body can be queued twice. PendingBody does not override equals, so
     * removePending matches by identity.
     */
    private final List<PendingBody> pending = new ArrayList<>();
    /** Owners whose corpses are currently protected. */
    private final Set<UUID> protectedOwners = new HashSet<>();

    /** Stored in the overworld's data storage so every dimension shares one instance. */
    public static DeathCorpseData get(MinecraftServer server) {
        // computeIfAbsent caches the instance, so repeated calls return the same object until the
        // server stops.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, ID);
    }

    public Entry getByHead(UUID headId) {
        return entries.get(headId);
    }

    /**
     * A linear scan over all entries. If several corpses share an owner, the one returned depends
     * on HashMap order. It returns null when none match.
     */
    public Entry getByOwner(UUID ownerId) {
        for (Entry entry : entries.values()) {
            if (ownerId.equals(entry.ownerId)) {
                return entry;
            }
        }
        return null;
    }

    public void protect(UUID ownerId) {
        // Set.add reports whether anything changed, so only a real change marks the data dirty,
        // and unprotect does the same with remove.
        if (protectedOwners.add(ownerId)) {
            setDirty();
        }
    }

    public void unprotect(UUID ownerId) {
        if (protectedOwners.remove(ownerId)) {
            setDirty();
        }
    }

    public boolean isProtected(UUID ownerId) {
        return ownerId != null && protectedOwners.contains(ownerId);
    }

    /**
     * Returns a snapshot, so callers may call remove while looping over it. The empty case returns
     * an immutable List.of(), which callers must not add to.
     */
    public List<Entry> corpses() {
        return entries.isEmpty() ? List.of() : new ArrayList<>(entries.values());
    }

    public void put(Entry entry) {
        attachDirtyListener(entry.container);
        // An entry with the same headId replaces the earlier one.
        entries.put(entry.headId, entry);
        setDirty();
    }

    public void remove(UUID headId) {
        if (entries.remove(headId) != null) {
            setDirty();
        }
    }

    public List<PendingBody> pendingBodies() {
        return pending.isEmpty() ? List.of() : new ArrayList<>(pending);
    }

    public void addPending(PendingBody body) {
        pending.add(body);
        setDirty();
    }

    public void removePending(PendingBody body) {
        if (pending.remove(body)) {
            setDirty();
        }
    }

    private void attachDirtyListener(SimpleContainer container) {
        // Any slot change in the container marks this data dirty, so corpse inventory edits are
        // saved without callers calling setDirty.
        container.addListener(c -> setDirty());
    }

    public static DeathCorpseData load(CompoundTag tag, HolderLookup.Provider registries) {
        DeathCorpseData data = new DeathCorpseData();
        ListTag list = tag.getList("Corpses", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            Entry entry = new Entry();
            entry.headId = e.getUUID("HeadId");
            entry.ownerName = e.getString("OwnerName");
            if (e.hasUUID("OwnerId")) {
                entry.ownerId = e.getUUID("OwnerId");
            }
            entry.createdTick = e.getLong("CreatedTick");
            entry.dimension = ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.parse(e.getString("Dimension")));
            entry.pos = new Vec3(e.getDouble("X"), e.getDouble("Y"), e.getDouble("Z"));
            // Each part UUID is wrapped in a compound under "Id", matching save.
            ListTag parts = e.getList("PartIds", Tag.TAG_COMPOUND);
            for (int p = 0; p < parts.size(); p++) {
                entry.partIds.add(parts.getCompound(p).getUUID("Id"));
            }
            entry.container = new SimpleContainer(CONTAINER_SIZE);
            ListTag items = e.getList("Items", Tag.TAG_COMPOUND);
            for (int s = 0; s < items.size(); s++) {
                CompoundTag it = items.getCompound(s);
                int slot = it.getInt("Slot");
                // Out-of-range slots are dropped, and ItemStack.parse returns empty for stacks it
                // can't read, which ifPresent skips.
                if (slot >= 0 && slot < CONTAINER_SIZE) {
                    ItemStack.parse(registries, it.getCompound("Item"))
                            .ifPresent(stack -> entry.container.setItem(slot, stack));
                }
            }
            // Attached after the items are filled, so loading itself does not mark the data dirty.
            data.attachDirtyListener(entry.container);
            data.entries.put(entry.headId, entry);
        }

        // Transient fields keep their defaults: releaseAttempted false, forceLoadsLeft 60 and
        // attempts 0.
        ListTag pendingList = tag.getList("Pending", Tag.TAG_COMPOUND);
        for (int i = 0; i < pendingList.size(); i++) {
            CompoundTag p = pendingList.getCompound(i);
            PendingBody body = new PendingBody();
            body.headId = p.getUUID("HeadId");
            body.ownerName = p.getString("OwnerName");
            body.dimension = ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.parse(p.getString("Dimension")));
            body.pos = new Vec3(p.getDouble("X"), p.getDouble("Y"), p.getDouble("Z"));
            ListTag parts = p.getList("PartIds", Tag.TAG_COMPOUND);
            for (int q = 0; q < parts.size(); q++) {
                body.partIds.add(parts.getCompound(q).getUUID("Id"));
            }
            data.pending.add(body);
        }

        ListTag protectedList = tag.getList("ProtectedOwners", Tag.TAG_COMPOUND);
        for (int i = 0; i < protectedList.size(); i++) {
            data.protectedOwners.add(protectedList.getCompound(i).getUUID("Id"));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Entry entry : entries.values()) {
            CompoundTag e = new CompoundTag();
            e.putUUID("HeadId", entry.headId);
            e.putString("OwnerName", entry.ownerName);
            if (entry.ownerId != null) {
                e.putUUID("OwnerId", entry.ownerId);
            }
            e.putLong("CreatedTick", entry.createdTick);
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
            ListTag items = new ListTag();
            // Only non-empty slots are written, each with its index. For example, a corpse holding
            // items only in slots 5 and 40 saves two elements, and load leaves every other slot
            // empty.
            for (int slot = 0; slot < entry.container.getContainerSize(); slot++) {
                ItemStack stack = entry.container.getItem(slot);
                if (!stack.isEmpty()) {
                    CompoundTag it = new CompoundTag();
                    it.putInt("Slot", slot);
                    it.put("Item", stack.save(registries));
                    items.add(it);
                }
            }
            e.put("Items", items);
            list.add(e);
        }
        tag.put("Corpses", list);

        ListTag pendingList = new ListTag();
        for (PendingBody body : pending) {
            CompoundTag p = new CompoundTag();
            p.putUUID("HeadId", body.headId);
            p.putString("OwnerName", body.ownerName);
            // The dimension is stored as its ResourceLocation string, such as
            // "minecraft:overworld", which load parses back into a key.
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

        ListTag protectedList = new ListTag();
        for (UUID owner : protectedOwners) {
            CompoundTag p = new CompoundTag();
            p.putUUID("Id", owner);
            protectedList.add(p);
        }
        tag.put("ProtectedOwners", protectedList);
        return tag;
    }
}
