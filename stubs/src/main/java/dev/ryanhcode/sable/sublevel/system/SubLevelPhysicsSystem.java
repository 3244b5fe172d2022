// Stand-in for Sable's SubLevelPhysicsSystem: there is no simulation; the pipeline only places bodies.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerLevel;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/**
 * A no-op teleport still goes through the handle rather than being skipped.
 */
public final class SubLevelPhysicsSystem {
    private SubLevelPhysicsSystem() {
    }

    public static SubLevelPhysicsSystem get(ServerLevel level) {
        return new SubLevelPhysicsSystem();
    }

    public Pipeline getPipeline() {
        return new Pipeline();
    }

    public static final class Pipeline {
        public void teleport(ServerSubLevel subLevel, Vector3dc position, Quaterniondc orientation) {
            RigidBodyHandle.of(subLevel).teleport(position, orientation);
        }
    }
}
