// Stand-in for the ragdoll mod's RagdollAPI: launching players into ragdolls, playerless bodies, and dressing bodies.
package dev.leo.sableplayerragdoll.api;

import com.mojang.authlib.GameProfile;

import dev.leo.sableplayerragdoll.entity.RagdollSeatEntity;
import dev.leo.sableplayerragdoll.physics.RagdollAssemblyHelper;
import dev.leo.sableplayerragdoll.physics.RagdollSessionManager;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import top.theillusivec4.curios.api.CuriosCapability;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class RagdollAPI {
    private RagdollAPI() {
    }

    public static boolean isRagdolled(ServerPlayer player) {
        return activeSession(player) != null;
    }

    public static RagdollSession activeSession(ServerPlayer player) {
        return RagdollSessionManager.sessionOf(player);
    }

    public static boolean isRagdollSubLevel(SubLevel subLevel) {
        return RagdollAssemblyHelper.linkedRoot(subLevel.getUniqueId()) != null;
    }

    public static RagdollSession launch(ServerPlayer player, Vec3 velocity) {
        return launch(player, velocity, RagdollLaunchOptions.defaults());
    }

    public static RagdollSession launch(ServerPlayer player, Vec3 velocity, RagdollLaunchOptions options) {
        return launch(player, velocity, options, new RagdollPoseSnapshot(RagdollLimbOptions.defaults(), 0f));
    }

    /** Builds a standing body where the player stands and seats the player; null if already ragdolled or not alive. */
    public static RagdollSession launch(ServerPlayer player, Vec3 velocity, RagdollLaunchOptions options, RagdollPoseSnapshot pose) {
        if (isRagdolled(player) || !player.isAlive()) return null;
        ServerLevel level = player.serverLevel();
        UUID root = RagdollAssemblyHelper.assemble(level, player.position(), player.getYRot(), player.getXRot(), velocity);
        RagdollSeatEntity seat = new RagdollSeatEntity(RagdollSeatEntity.TYPE, level);
        seat.setPos(player.getX(), player.getY(), player.getZ());
        level.addFreshEntity(seat);
        player.startRiding(seat);
        RagdollSession session = new RagdollSession(player, level, root, seat, options);
        RagdollSessionManager.start(session);
        return session;
    }

    /** Hands the player's body on to a playerless session; the player's own ragdoll ends, the body stays. */
    public static PlayerlessRagdollSession detachActive(ServerPlayer player, PlayerlessDespawnRule rule) {
        RagdollSession session = activeSession(player);
        if (session == null) return null;
        PlayerlessRagdollSession playerless = new PlayerlessRagdollSession(session.level(), session.rootId(), player.getUUID(), rule);
        RagdollSessionManager.start(playerless);
        session.end(false);
        return playerless;
    }

    public static PlayerlessRagdollSession spawnPlayerless(ServerLevel level, Vec3 pos, float yaw, GameProfile profile,
                                                           Vec3 velocity, PlayerlessDespawnRule rule) {
        UUID root = RagdollAssemblyHelper.assemble(level, pos, yaw, 0f, velocity);
        PlayerlessRagdollSession session = new PlayerlessRagdollSession(level, root, profile.getId(), rule);
        RagdollSessionManager.start(session);
        return session;
    }

    /** Copies of the worn gear: armour and hands (ALL), and Curios slots (ALL and OPTIONAL_MODS). */
    public static RagdollEquipmentSnapshot captureEquipment(ServerPlayer player, RagdollEquipmentScope scope) {
        Map<String, ItemStack> items = new LinkedHashMap<>();
        if (scope == RagdollEquipmentScope.ALL) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = player.getItemBySlot(slot);
                if (!stack.isEmpty()) items.put(slot.name().toLowerCase(), stack.copy());
            }
        }
        ICuriosItemHandler curios = ModList.get().isLoaded("curios") ? player.getCapability(CuriosCapability.INVENTORY) : null;
        if (curios != null) {
            curios.getCurios().forEach((type, handler) -> {
                copy(items, "curios:" + type + "/", handler.getStacks());
                copy(items, "curios:" + type + "/cosmetic/", handler.getCosmeticStacks());
            });
        }
        return new RagdollEquipmentSnapshot(items);
    }

    private static void copy(Map<String, ItemStack> items, String prefix, IDynamicStackHandler stacks) {
        for (int i = 0; i < stacks.getSlots(); i++) {
            if (!stacks.getStackInSlot(i).isEmpty()) items.put(prefix + i, stacks.getStackInSlot(i).copy());
        }
    }

    public static void applyEquipmentSnapshot(ServerLevel level, UUID rootId, RagdollEquipmentSnapshot snapshot) {
        RagdollAssemblyHelper.dress(rootId, snapshot);
    }
}
