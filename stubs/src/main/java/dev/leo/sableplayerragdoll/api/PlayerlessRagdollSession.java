// Stand-in for the ragdoll mod's PlayerlessRagdollSession: a body with nobody in it, kept until released.
package dev.leo.sableplayerragdoll.api;

import dev.leo.sableplayerragdoll.physics.RagdollSessionManager;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public class PlayerlessRagdollSession {
    private final ServerLevel level;
    private final UUID rootId;
    private final UUID ownerId;

    public PlayerlessRagdollSession(ServerLevel level, UUID rootId, UUID ownerId, PlayerlessDespawnRule rule) {
        this.level = level;
        this.rootId = rootId;
        this.ownerId = ownerId;
    }

    /** The body's root (torso) id. */
    public UUID id() {
        return rootId;
    }

    public UUID ownerId() {
        return ownerId;
    }

    /** Ends the session and removes the body. */
    public void release() {
        RagdollSessionManager.forget(this);
        RagdollSessionManager.removeBody(level, rootId);
    }
}
