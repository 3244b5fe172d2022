// Stand-in for the ragdoll mod's RagdollRegistry: a loaded body is taken back when its parts are still linked.
package dev.leo.sableplayerragdoll.physics;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerLevel;

public final class RagdollRegistry {
    private RagdollRegistry() {
    }

    public static boolean tryRestoreOnLoad(ServerLevel level, ServerSubLevel root) {
        return !root.isRemoved() && RagdollAssemblyHelper.linkedRoot(root.getUniqueId()) != null;
    }
}
