/*
 * Looks up a stored ragdoll body in the level's sub-level container, first by its head id and then
 * by each listed part id. present reports whether any of them is still a live server sub-level.
 * expireStored passes the head to the registry's restore-on-load, then expires it, and queues
 * every other live part for deferred removal.
 */
package com.alviza.offbalance.ragdoll;

import dev.leo.sableplayerragdoll.physics.RagdollDeferredSync;
import dev.leo.sableplayerragdoll.physics.RagdollExpireHelper;
import dev.leo.sableplayerragdoll.physics.RagdollRegistry;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/** Checks for and discards stored playerless bodies, by their head and by their parts. */
public final class PlayerlessBodyCleanup {
    private PlayerlessBodyCleanup() {}

    /**
     * Returns false when the level has no container; partIds may be null.
     */
    public static boolean present(ServerLevel level, UUID headId, List<UUID> partIds) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return false;
        if (container.getSubLevel(headId) instanceof ServerSubLevel head && !head.isRemoved()) return true;
        if (partIds != null) {
            for (UUID partId : partIds) {
                if (container.getSubLevel(partId) instanceof ServerSubLevel part && !part.isRemoved()) return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when the level has no physics system.
     */
    public static void expireStored(ServerLevel level, UUID headId, List<UUID> partIds) {
        SubLevelPhysicsSystem physics = SubLevelPhysicsSystem.get(level);
        if (physics == null) return;

        SubLevelContainer container = SubLevelContainer.getContainer(level);
        SubLevel head = container.getSubLevel(headId);
        if (head instanceof ServerSubLevel serverHead && !serverHead.isRemoved()) {
            RagdollRegistry.tryRestoreOnLoad(level, serverHead);
            RagdollExpireHelper.expire(physics, level, serverHead, "offbalance playerless body reclaimed after reload");
        }
        if (partIds != null) {
            for (UUID partId : partIds) {
                // The head is skipped here because it is handled above; removed or non-server
                // parts are skipped too, and the remaining parts are only queued rather than
                // removed immediately.
                if (partId.equals(headId)) continue;
                if (!(container.getSubLevel(partId) instanceof ServerSubLevel part) || part.isRemoved()) continue;
                RagdollDeferredSync.queueRemoval(partId, level);
            }
        }
    }
}
