// Stand-in for the ragdoll mod's RagdollInteractEvent: a player right-clicked a part of a ragdoll body.
package dev.leo.sableplayerragdoll.api;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class RagdollInteractEvent extends Event implements ICancellableEvent {
    private final ServerPlayer player;
    private final UUID rootId;
    private final ServerLevel level;

    public RagdollInteractEvent(ServerPlayer player, UUID rootId, UUID partId, BlockPos pos, ServerLevel level) {
        this.player = player;
        this.rootId = rootId;
        this.level = level;
    }

    public ServerPlayer player() {
        return player;
    }

    public UUID rootId() {
        return rootId;
    }

    public ServerLevel level() {
        return level;
    }
}
