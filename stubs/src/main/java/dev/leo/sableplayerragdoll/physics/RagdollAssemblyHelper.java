// Stand-in for the ragdoll mod's RagdollAssemblyHelper: builds six-part bodies and keeps which parts and joints
// belong to which root (the torso). The links outlive a server restart, as the part blocks' saved data would.
package dev.leo.sableplayerragdoll.physics;

import dev.leo.sableplayerragdoll.api.RagdollEquipmentSnapshot;
import dev.leo.sableplayerragdoll.block.RagdollPartBlock;
import dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity.BodyPart;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class RagdollAssemblyHelper {
    public static final RagdollPartBlock PART_BLOCK = new RagdollPartBlock();
    private static final double BASE_STIFFNESS = 2.0;
    private static final double BASE_DAMPING = 0.5;

    /** A standing body: each part's centre relative to the feet (local +X is the body's left), and its mass. */
    private static final Map<BodyPart, double[]> LAYOUT = Map.of(
            BodyPart.HEAD, new double[]{0, 1.6, 0, 4},
            BodyPart.TORSO, new double[]{0, 1.0, 0, 20},
            BodyPart.LEFT_ARM, new double[]{0.375, 1.05, 0, 4},
            BodyPart.RIGHT_ARM, new double[]{-0.375, 1.05, 0, 4},
            BodyPart.LEFT_LEG, new double[]{0.12, 0.3125, 0, 8},
            BodyPart.RIGHT_LEG, new double[]{-0.12, 0.3125, 0, 8});

    private static final Map<UUID, Body> BODIES = new ConcurrentHashMap<>();
    private static final Map<UUID, UUID> ROOT_OF_PART = new ConcurrentHashMap<>();

    private RagdollAssemblyHelper() {
    }

    public record RagdollJoint(PhysicsConstraintHandle handle, Vector3dc baseTarget, double baseStiffness, double baseDamping) {
    }

    /** A body's parts and joints, and the gear it was dressed in. */
    private record Body(Map<BodyPart, UUID> parts, Map<BodyPart, RagdollJoint> joints, Map<String, ItemStack> equipment) {
    }

    /**
     * Builds a standing body at the feet position facing the yaw (the head also takes the pitch): one
     * one-block sub-level per part holding a RagdollPartBlock, each moving at the velocity. Returns the root (torso) id.
     */
    public static UUID assemble(ServerLevel level, Vec3 feet, float yaw, float pitch, Vec3 velocity) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        Quaterniond facing = new Quaterniond().rotationY(Math.toRadians(-yaw));
        Map<BodyPart, UUID> parts = new EnumMap<>(BodyPart.class);
        for (BodyPart part : BodyPart.values()) {
            double[] layout = LAYOUT.get(part);
            ServerSubLevel sub = (ServerSubLevel) container.create(level, Map.of(new BlockPos(0, 0, 0), PART_BLOCK.defaultBlockState()), layout[3]);
            Quaterniond orientation = new Quaterniond(facing);
            if (part == BodyPart.HEAD) orientation.rotateX(Math.toRadians(pitch));
            Vector3d center = facing.transform(new Vector3d(layout[0], layout[1], layout[2])).add(feet.x, feet.y, feet.z);
            sub.logicalPose().position().set(center);
            sub.logicalPose().orientation().set(orientation);
            sub.updateLastPose();
            sub.linearVelocity.set(velocity.x, velocity.y, velocity.z);
            parts.put(part, sub.getUniqueId());
        }
        UUID root = parts.get(BodyPart.TORSO);
        Map<BodyPart, RagdollJoint> joints = new EnumMap<>(BodyPart.class);
        for (BodyPart part : BodyPart.values()) {
            if (part == BodyPart.TORSO) continue;
            PhysicsConstraintHandle handle = new PhysicsConstraintHandle(() -> BODIES.containsKey(root));
            for (ConstraintJointAxis axis : List.of(ConstraintJointAxis.ANGULAR_X, ConstraintJointAxis.ANGULAR_Y, ConstraintJointAxis.ANGULAR_Z)) {
                handle.setMotor(axis, 0.0, BASE_STIFFNESS, BASE_DAMPING, false, 0.0);
            }
            joints.put(part, new RagdollJoint(handle, new Vector3d(), BASE_STIFFNESS, BASE_DAMPING));
        }
        BODIES.put(root, new Body(parts, joints, new ConcurrentHashMap<>()));
        parts.values().forEach(id -> ROOT_OF_PART.put(id, root));
        return root;
    }

    public static UUID linkedRoot(UUID partId) {
        return ROOT_OF_PART.get(partId);
    }

    public static List<UUID> linkedParts(UUID rootId) {
        Body body = BODIES.get(rootId);
        return body == null ? List.of() : List.copyOf(body.parts().values());
    }

    public static Map<BodyPart, UUID> linkedPartsAsMap(UUID rootId) {
        Body body = BODIES.get(rootId);
        return body == null ? Map.of() : Map.copyOf(body.parts());
    }

    public static Map<BodyPart, RagdollJoint> joints(UUID rootId) {
        Body body = BODIES.get(rootId);
        return body == null ? Map.of() : Map.copyOf(body.joints());
    }

    /** The gear a body was dressed in. */
    public static RagdollEquipmentSnapshot equipment(UUID rootId) {
        Body body = BODIES.get(rootId);
        return new RagdollEquipmentSnapshot(body == null ? Map.of() : Map.copyOf(body.equipment()));
    }

    public static void dress(UUID rootId, RagdollEquipmentSnapshot snapshot) {
        Body body = BODIES.get(rootId);
        if (body != null) body.equipment().putAll(snapshot.items());
    }

    /** Removes one part's sub-level; the body is forgotten once no part is left. */
    static void removePart(ServerLevel level, UUID partId) {
        UUID root = ROOT_OF_PART.remove(partId);
        SubLevel sub = SubLevelContainer.getContainer(level).getSubLevel(partId);
        if (sub != null) SubLevelContainer.getContainer(level).removeSubLevel(level, sub);
        Body body = root == null ? null : BODIES.get(root);
        if (body != null && body.parts().values().stream().noneMatch(ROOT_OF_PART::containsKey)) BODIES.remove(root);
    }

    /** Removes every part of the body. */
    static void disassemble(ServerLevel level, UUID rootId) {
        linkedParts(rootId).forEach(part -> removePart(level, part));
    }
}
