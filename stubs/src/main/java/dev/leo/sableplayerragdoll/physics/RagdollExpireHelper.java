// Stand-in for the ragdoll mod's RagdollExpireHelper: expiring a body known to the registry removes its root.
package dev.leo.sableplayerragdoll.physics;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.server.level.ServerLevel;

public final class RagdollExpireHelper {
    private RagdollExpireHelper() {
    }

    public static void expire(SubLevelPhysicsSystem physics, ServerLevel level, ServerSubLevel root, String reason) {
        if (RagdollRegistry.tryRestoreOnLoad(level, root)) RagdollAssemblyHelper.removePart(level, root.getUniqueId());
    }
}
