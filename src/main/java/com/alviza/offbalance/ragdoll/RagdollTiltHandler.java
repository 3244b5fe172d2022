/*
 * On every server player tick, this either drives an active ragdoll or decides whether a standing
 * player should be ragdolled because the surface under them is tilted. The tilt is the angle
 * between the surface normal and world up. It is compared against a threshold that changes with
 * sprinting, with horizontal movement relative to the sub-level, and with sneaking. Before
 * launching, it records the tilting sub-level with RagdollBrain. When a ragdoll ends or the player
 * logs out, it clears per-player state in RagdollBrain, Unconsciousness and the hurt proxies.
 */
package com.alviza.offbalance.ragdoll;

import com.alviza.offbalance.OffBalanceConfig;
import com.alviza.offbalance.SubLevelSurface;
import com.alviza.offbalance.combat.RagdollHurtProxies;
import com.alviza.offbalance.offline.OfflineRagdolls;

import dev.leo.sableplayerragdoll.api.RagdollAPI;
import dev.leo.sableplayerragdoll.api.RagdollEndEvent;
import dev.leo.sableplayerragdoll.api.RagdollLaunchOptions;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3d;

public final class RagdollTiltHandler {
    /** Horizontal speed relative to the sub-level above which the player counts as moving. */
    private static final double MOVING_SPEED_THRESHOLD = 0.05;

    private RagdollTiltHandler() {
    }

    /** Ticks the ragdoll brain while ragdolled; otherwise ragdolls the player when the surface under them is tilted past the threshold. */
    @SubscribeEvent
    public static void onPlayerPostTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A ragdolled player gets a brain tick and skips the tilt check, so they are never
        // launched a second time while already down.
        if (RagdollAPI.isRagdolled(player)) {
            RagdollBrain.tick(player);
            return;
        }
        // This check comes after the ragdoll branch, so turning ragdolls off in the config still
        // lets existing ragdolls keep ticking.
        if (!OffBalanceConfig.SERVER.ragdollEnabled.get()) return;

        SubLevel subLevel = Sable.HELPER.getTrackingSubLevel(player);
        if (subLevel == null) return;
        Vector3d up = SubLevelSurface.standingNormal(player.serverLevel(), player.position(), RagdollAPI::isRagdollSubLevel);
        // A null normal means no standing surface was found, and then nothing happens.
        if (up == null) return;

        // For a unit normal, up.y is the cosine of the tilt. The clamp keeps acos from returning
        // NaN when rounding pushes the value slightly past ±1. For example, up.y = 0.5 gives 60°.
        double tiltDegrees = Math.toDegrees(Math.acos(Mth.clamp(up.y, -1.0, 1.0)));
        // The player also must not be inside the release grace of an earlier ragdoll, and must
        // have no outstanding offline body.
        if (tiltDegrees >= effectiveThreshold(player, subLevel)
                && !RagdollBrain.inReleaseGrace(player.getUUID(), player.serverLevel().getGameTime())
                && !OfflineRagdolls.hasOutstandingBody(player)) {
            RagdollBrain.notePendingTiltSource(player.getUUID(), subLevel.getUniqueId());
            // The launch uses zero velocity, so the body just topples from where the player
            // stands.
            RagdollAPI.launch(player, Vec3.ZERO, launchOptions(player));
        }
    }

    /** Launch options for a tilt ragdoll, configured by OffBalance config. */
    public static RagdollLaunchOptions launchOptions(ServerPlayer player) {
        // With the recovery gate off, the library defaults apply, with no stability despawn
        // condition and no dismount lock.
        if (!OffBalanceConfig.SERVER.recoveryGateEnabled.get()) return RagdollLaunchOptions.defaults();
        return RagdollLaunchOptions.builder()
                .despawnConditions(List.of(RagdollBrain.stabilityGateCondition(player.getUUID())))
                .lockDismount(true)
                .build();
    }

    /** Restores the view and brain state when a ragdoll ends. */
    @SubscribeEvent
    public static void onRagdollEnd(RagdollEndEvent event) {
        ServerPlayer player = event.player();
        RagdollBrain.applyExitView(player);
        RagdollBrain.onRagdollEnd(player.getUUID(), player.serverLevel().getGameTime());
        // Hurt proxies are per-ragdoll.
        RagdollHurtProxies.remove(player.getUUID());
    }

    /** Stop tracking on logout. */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Unconsciousness.clear(player.getUUID());
        RagdollBrain.clear(player.getUUID());
        RagdollHurtProxies.remove(player.getUUID());
    }

    /**
     * Sprinting is checked first, so it wins even while sneaking. With base 30 and a reduction of
     * 10, a sprinting player tips at 20. A moving, non-sneaking player tips at 30. A still or
     * sneaking player tips at 30 plus the bonus.
     */
    private static double effectiveThreshold(ServerPlayer player, SubLevel subLevel) {
        double base = OffBalanceConfig.SERVER.ragdollAngle.get();
        if (player.isSprinting()) return base - OffBalanceConfig.SERVER.sprintingAngleReduction.get();
        if (relativeSpeed(player, subLevel) > MOVING_SPEED_THRESHOLD && !player.isShiftKeyDown()) return base;
        return base + OffBalanceConfig.SERVER.standingStillAngleBonus.get();
    }

    /**
     * Both positions are mapped into the sub-level's local frame, the current one through the
     * current pose and the previous one through the last pose. A player riding a moving sub-level
     * without walking therefore reads about zero. Only local x and z count, in blocks per tick.
     */
    private static double relativeSpeed(ServerPlayer player, SubLevel subLevel) {
        Vec3 now = subLevel.logicalPose().transformPositionInverse(player.position());
        Vec3 prev = subLevel.lastPose().transformPositionInverse(new Vec3(player.xo, player.yo, player.zo));
        double dx = now.x - prev.x;
        double dz = now.z - prev.z;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
