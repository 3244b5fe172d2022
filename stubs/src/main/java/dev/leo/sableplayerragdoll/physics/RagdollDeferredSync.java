// Stand-in for the ragdoll mod's RagdollDeferredSync: parts queued for removal go on the next tick.
package dev.leo.sableplayerragdoll.physics;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class RagdollDeferredSync {
    private static final List<Queued> QUEUE = new CopyOnWriteArrayList<>();

    private RagdollDeferredSync() {
    }

    private record Queued(UUID partId, ServerLevel level, int tick) {
    }

    public static void queueRemoval(UUID partId, ServerLevel level) {
        QUEUE.add(new Queued(partId, level, level.getServer().getTickCount()));
    }

    /** Removes the parts queued before this tick of the server. */
    static void removeQueued(MinecraftServer server) {
        for (Queued queued : QUEUE) {
            if (queued.level().getServer() == server && queued.tick() < server.getTickCount()) {
                QUEUE.remove(queued);
                RagdollAssemblyHelper.removePart(queued.level(), queued.partId());
            }
        }
    }
}
