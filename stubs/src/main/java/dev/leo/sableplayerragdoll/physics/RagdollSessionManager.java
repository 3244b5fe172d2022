// Stand-in for the ragdoll mod's RagdollSessionManager: the live sessions (server memory only) and their per-tick
// rules: a session ends once released, when its player sneaks while the dismount is unlocked, or once one of its
// custom despawn conditions holds (also when its player has left or died).
package dev.leo.sableplayerragdoll.physics;

import dev.leo.sableplayerragdoll.api.DespawnCondition;
import dev.leo.sableplayerragdoll.api.PlayerlessRagdollSession;
import dev.leo.sableplayerragdoll.api.RagdollSession;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class RagdollSessionManager {
    /** Set while an interaction or hit is piped through to a ragdolled player. */
    public static final ThreadLocal<Boolean> RAGDOLL_PIPE_ACTIVE = ThreadLocal.withInitial(() -> false);

    private static final Map<UUID, RagdollSession> BY_PLAYER = new ConcurrentHashMap<>();
    private static final Map<UUID, PlayerlessRagdollSession> PLAYERLESS = new ConcurrentHashMap<>();

    private RagdollSessionManager() {
    }

    public static void start(RagdollSession session) {
        BY_PLAYER.put(session.player().getUUID(), session);
    }

    public static void start(PlayerlessRagdollSession session) {
        PLAYERLESS.put(session.id(), session);
    }

    public static void forget(RagdollSession session) {
        BY_PLAYER.remove(session.player().getUUID(), session);
    }

    public static void forget(PlayerlessRagdollSession session) {
        PLAYERLESS.remove(session.id(), session);
    }

    public static void removeBody(ServerLevel level, UUID rootId) {
        RagdollAssemblyHelper.disassemble(level, rootId);
    }

    public static RagdollSession sessionOf(ServerPlayer player) {
        RagdollSession session = BY_PLAYER.get(player.getUUID());
        return session != null && session.player() == player ? session : null;
    }

    /** The torso of the player's live ragdoll in that level. */
    public static ServerSubLevel activeRagdollForPlayer(ServerLevel level, UUID playerId) {
        RagdollSession session = BY_PLAYER.get(playerId);
        if (session == null || session.level() != level) return null;
        return SubLevelContainer.getContainer(level).getSubLevel(session.rootId()) instanceof ServerSubLevel torso ? torso : null;
    }

    private static RagdollSession sessionOfTorso(ServerSubLevel torso) {
        return BY_PLAYER.values().stream().filter(s -> s.rootId().equals(torso.getUniqueId())).findFirst().orElse(null);
    }

    public static void setCustomDespawnConditions(ServerSubLevel torso, List<DespawnCondition> conditions) {
        RagdollSession session = sessionOfTorso(torso);
        if (session != null) session.setDespawnConditions(conditions);
    }

    public static void setDismountLocked(ServerSubLevel torso, boolean locked) {
        RagdollSession session = sessionOfTorso(torso);
        if (session != null) session.setDismountLocked(locked);
    }

    /** The player whose body this root is: the live session's player, or a playerless body's former owner. */
    public static UUID getPlayerId(ServerSubLevel body) {
        RagdollSession session = sessionOfTorso(body);
        if (session != null) return session.player().getUUID();
        PlayerlessRagdollSession playerless = PLAYERLESS.get(body.getUniqueId());
        return playerless != null ? playerless.ownerId() : null;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        for (RagdollSession session : List.copyOf(BY_PLAYER.values())) {
            if (session.level().getServer() != event.getServer()) continue;
            ServerPlayer player = session.player();
            if (player.isRemoved() || !player.isAlive()
                    || player.isShiftKeyDown() && !session.isDismountLocked()
                    || session.despawnConditions().stream().anyMatch(c -> c.shouldDespawn(session))) {
                session.end(true);
            }
        }
        RagdollDeferredSync.removeQueued(event.getServer());
    }

    /** Sessions live only in a server's memory. */
    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        BY_PLAYER.clear();
        PLAYERLESS.clear();
    }
}
