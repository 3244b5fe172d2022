// Stand-in for the ragdoll mod's RagdollSession: a player's ragdoll, from launch until it ends.
package dev.leo.sableplayerragdoll.api;

import dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity.BodyPart;
import dev.leo.sableplayerragdoll.entity.RagdollSeatEntity;
import dev.leo.sableplayerragdoll.physics.RagdollAssemblyHelper;
import dev.leo.sableplayerragdoll.physics.RagdollSessionManager;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

public class RagdollSession {
    private final ServerPlayer player;
    private final ServerLevel level;
    private final UUID rootId;
    private final RagdollSeatEntity seat;
    private List<DespawnCondition> despawnConditions;
    private boolean dismountLocked;
    private ArmInput armInput;
    private boolean ended;

    public RagdollSession(ServerPlayer player, ServerLevel level, UUID rootId, RagdollSeatEntity seat, RagdollLaunchOptions options) {
        this.player = player;
        this.level = level;
        this.rootId = rootId;
        this.seat = seat;
        this.despawnConditions = options.despawnConditions();
        this.dismountLocked = options.lockDismount();
    }

    public ServerPlayer player() {
        return player;
    }

    public ServerLevel level() {
        return level;
    }

    public UUID rootId() {
        return rootId;
    }

    public List<DespawnCondition> despawnConditions() {
        return despawnConditions;
    }

    public void setDespawnConditions(List<DespawnCondition> despawnConditions) {
        this.despawnConditions = List.copyOf(despawnConditions);
    }

    public boolean isDismountLocked() {
        return dismountLocked;
    }

    public void setDismountLocked(boolean dismountLocked) {
        this.dismountLocked = dismountLocked;
    }

    /** The arm input last given to this ragdoll. */
    public ArmInput armInput() {
        return armInput;
    }

    public void setArmInput(ArmInput armInput) {
        this.armInput = armInput;
    }

    public void release() {
        end(true);
    }

    /**
     * Ends the session: the body's parts go (unless it was handed on), the player gets off the seat and
     * back on their feet where the body's feet were, and RagdollEndEvent is posted.
     */
    public void end(boolean removeBody) {
        if (ended) return;
        ended = true;
        RagdollSessionManager.forget(this);
        Vec3 feet = feet();
        if (removeBody) RagdollSessionManager.removeBody(level, rootId);
        seat.discard();
        player.stopRiding();
        if (feet != null) player.setPos(feet.x, feet.y, feet.z);
        NeoForge.EVENT_BUS.post(new RagdollEndEvent(player));
    }

    /** The middle of the two soles, which sit 3/16 above each leg block's bottom. */
    private Vec3 feet() {
        Vec3 sum = Vec3.ZERO;
        int count = 0;
        Map<BodyPart, UUID> parts = RagdollAssemblyHelper.linkedPartsAsMap(rootId);
        for (BodyPart leg : List.of(BodyPart.LEFT_LEG, BodyPart.RIGHT_LEG)) {
            UUID id = parts.get(leg);
            SubLevel sub = id == null ? null : SubLevelContainer.getContainer(level).getSubLevel(id);
            if (sub == null) continue;
            BlockPos c = sub.getPlot().getCenterBlock();
            sum = sum.add(sub.logicalPose().transformPosition(new Vec3(c.getX() + 0.5, c.getY() + 0.1875, c.getZ() + 0.5)));
            count++;
        }
        return count == 0 ? null : sum.scale(1.0 / count);
    }

    public record ArmInput(boolean leftReach, boolean rightReach, boolean leftGrab, boolean rightGrab,
                           float lookX, float lookY, float lookZ) {
    }
}
