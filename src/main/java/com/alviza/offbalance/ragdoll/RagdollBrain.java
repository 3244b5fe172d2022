package com.alviza.offbalance.ragdoll;

import com.alviza.offbalance.OffBalanceConfig;
import com.alviza.offbalance.combat.RagdollHurtProxies;
import com.mojang.logging.LogUtils;

import dev.leo.sableplayerragdoll.api.DespawnCondition;
import dev.leo.sableplayerragdoll.api.RagdollAPI;
import dev.leo.sableplayerragdoll.api.RagdollSession;
import dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity.BodyPart;
import dev.leo.sableplayerragdoll.physics.RagdollSessionManager;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Per-player downed brain — the layer that drives the ragdolled body. Each
 * server tick it samples the body ({@link RagdollBody}) and picks a behavior
 * state:
 *
 * <ul>
 *   <li>{@link State#AIRBORNE} — no foot on a surface for a few ticks:
 *       {@link RagdollFlail} (limbs whipping around in freefall).</li>
 *   <li>{@link State#STRUGGLING} — recoverable tilt and speed: an
 *       {@link ActiveBalance} attempt to restore an upright pose.</li>
 *   <li>{@link State#DOWNED} — unconscious or past recovery:
 *       {@link ActiveBalance#downedTone} muscle tone while conscious.</li>
 * </ul>
 *
 * <p>The brain also gates recovery: with the recovery gate enabled it installs a
 * custom despawn condition and the dismount lock on the torso, releases the lock
 * once the body lies still (or is in water, or the fail-safe elapsed), and
 * releases the session itself once the body has stood upright long enough;
 * see {@link #manageGate}.</p>
 *
 * <p>One brain per player in {@link #BRAINS}; ended ragdolls discard their brain
 * and start a short {@link OffBalanceConfig.Server#releaseGraceTicks release
 * grace}.</p>
 */
public final class RagdollBrain {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Consecutive ungrounded ticks before the brain switches to the AIRBORNE state.
     */
    private static final int AIRBORNE_DEBOUNCE_TICKS = 4;

    /**
     * cos(angle): no recovery attempt past 72° of tilt.
     */
    private static final double COS_GIVE_UP = Math.cos(Math.toRadians(72.0));
    /**
     * cos(angle): tilt limit for leaving DOWNED — stricter than the give-up cut so
     * the state doesn't flicker between downed and struggling.
     */
    private static final double COS_RECOVER = Math.cos(Math.toRadians(60.0));
    /**
     * Consecutive recoverable ticks to leave {@link State#DOWNED}.
     */
    private static final int RECOVER_HOLD_TICKS = 4;

    /**
     * Beyond this relative center-of-mass speed a recovery attempt is pointless.
     */
    private static final double HOPELESS_SPEED = 7.0;

    /**
     * Relative hip height (along body-up) at or below which the grounded legs count
     * as collapsed.
     */
    private static final double COLLAPSED_HIP_HEIGHT = 0.045;

    /**
     * Minimum relative hip height of a grounded leg for the body to count as standing.
     */
    private static final double STANDING_HIP_HEIGHT = 0.48;

    /**
     * One brain per player, created lazily by tick() and removed by onRagdollEnd() or clear(). It
     * is concurrent because the despawn condition from stabilityGateCondition() looks brains up
     * here by player id.
     */
    private static final Map<UUID, RagdollBrain> BRAINS = new ConcurrentHashMap<>();

    /**
     * Source sub-level that just capsized a player, consumed when the brain is
     * created for the new ragdoll.
     */
    private static final Map<UUID, UUID> PENDING_TILT_SOURCE = new ConcurrentHashMap<>();

    /**
     * Ragdoll end timestamp per player (server gameTime), read by {@link #inReleaseGrace}
     * and dropped by {@link #clear}.
     */
    private static final Map<UUID, Long> LAST_RAGDOLL_END = new ConcurrentHashMap<>();
    /**
     * View direction taken from the head bone on every brain update, restored on exit
     * by {@link #applyExitView}. { yaw, pitch }.
     */
    private static final Map<UUID, float[]> EXIT_AIM = new ConcurrentHashMap<>();

    /**
     * Per-player tick entry point. No-op while the player has no live ragdoll torso;
     * otherwise creates (once per ragdoll) the player's {@link RagdollBrain}, keeps its
     * recovery gate in sync with the config, syncs the combat hurt proxies to the current
     * parts, captures this tick's {@link RagdollBody} and drives one brain update.
     */
    public static void tick(ServerPlayer player) {
        ServerSubLevel torso = RagdollSessionManager.activeRagdollForPlayer(player.serverLevel(), player.getUUID());
        if (torso == null || torso.isRemoved()) return;

        // The brain is created on the first tick a live torso is seen. Its constructor consumes
        // the pending capsize source, so notePendingTiltSource() must run before this tick. The
        // creation time also anchors the fail-safe clock.
        RagdollBrain brain = BRAINS.computeIfAbsent(
                player.getUUID(), id -> new RagdollBrain(id, player.serverLevel().getGameTime()));
        // The gate is synced before the body capture, so a config change takes effect even on
        // ticks where capture yields null.
        brain.manageGate(torso, OffBalanceConfig.SERVER.recoveryGateEnabled.get());

        RagdollBody body = RagdollBody.capture(player);
        // Without a captured body the update is skipped, and allowExpiry keeps its value from the
        // last full update.
        if (body == null) return;

        // Keep the combat hurt proxies locked to the current parts.
        RagdollHurtProxies.sync(player, body);

        brain.update(player, body);
    }

    /**
     * Installed as a {@link DespawnCondition} by a brain that manages its ragdoll's recovery.
     * It holds only while the brain exists and allows expiry (the fail-safe has elapsed).
     */
    public static DespawnCondition stabilityGateCondition(UUID playerId) {
        // The brain is looked up on every call instead of being captured. Once the brain is
        // removed at ragdoll end, the condition returns false.
        return session -> {
            RagdollBrain brain = BRAINS.get(playerId);
            return brain != null && brain.allowExpiry;
        };
    }

    /**
     * Stashes the sub-level that just capsized this player. Overwrites: the most
     * recent cause wins.
     */
    public static void notePendingTiltSource(UUID playerId, UUID subLevelId) {
        PENDING_TILT_SOURCE.put(playerId, subLevelId);
    }

    /**
     * Gives the stored view direction back when the session ends, if
     * {@link OffBalanceConfig.Server#restoreViewOnExit} is on.
     */
    public static void applyExitView(ServerPlayer player) {
        // The entry is removed before the config check, so a stored aim is consumed even when
        // restoring is off.
        float[] aim = EXIT_AIM.remove(player.getUUID());
        if (aim == null || !OffBalanceConfig.SERVER.restoreViewOnExit.get()) return;
        player.setYRot(aim[0]);
        player.setYHeadRot(aim[0]);
        player.setXRot(aim[1]);
        // Teleporting in place sends the restored yaw and pitch to the client together with the
        // unchanged position.
        player.connection.teleport(player.getX(), player.getY(), player.getZ(), aim[0], aim[1]);
    }

    /**
     * Ragdoll end: drop the brain, clear the pending capsize source and stored aim, start the release grace.
     */
    public static void onRagdollEnd(UUID playerId, long gameTime) {
        BRAINS.remove(playerId);
        PENDING_TILT_SOURCE.remove(playerId);
        EXIT_AIM.remove(playerId);
        // The end time is kept after the brain is gone; only clear() removes it. Otherwise
        // inReleaseGrace() would have nothing to compare against.
        LAST_RAGDOLL_END.put(playerId, gameTime);
    }

    /**
     * Whether this player left a ragdoll less than
     * {@link OffBalanceConfig.Server#releaseGraceTicks} ticks ago.
     */
    public static boolean inReleaseGrace(UUID playerId, long gameTime) {
        Long end = LAST_RAGDOLL_END.get(playerId);
        // Example: an end at tick 1000 with releaseGraceTicks 10 gives grace for ticks 1000
        // through 1009 and none from 1010. A value of 0 never grants grace.
        return end != null && gameTime - end < OffBalanceConfig.SERVER.releaseGraceTicks.get();
    }

    /**
     * Full cleanup including the grace entry.
     */
    public static void clear(UUID playerId) {
        BRAINS.remove(playerId);
        PENDING_TILT_SOURCE.remove(playerId);
        EXIT_AIM.remove(playerId);
        LAST_RAGDOLL_END.remove(playerId);
    }

    // ---------------------------------------------------------------- instance

    private final UUID playerId;
    private final long startGameTime;
    /**
     * Sable sub-level whose floor the player just capsized on; {@code null} when
     * there is none.
     */
    private final UUID sourceSubLevelId;
    /**
     * Controller scratch ({@link ActiveBalance}).
     */
    private final ActiveBalance.StepState stepState = new ActiveBalance.StepState();

    /**
     * This is only a starting value. The first update runs decideState() and may switch away at
     * once.
     */
    private State state = State.STRUGGLING;
    /**
     * Consciousness on the previous tick, used to relax the motors on the tick consciousness is lost.
     */
    private boolean wasConscious = true;
    /**
     * Consecutive ungrounded ticks feeding the AIRBORNE state ({@link #AIRBORNE_DEBOUNCE_TICKS}).
     */
    private int ungroundedTicks;
    /**
     * Consecutive recoverable ticks while in DOWNED, feeding the recovery debounce.
     */
    private int recoverTicks;
    /**
     * Consecutive stand-up-eligible ticks ({@link OffBalanceConfig.Server#standUpHoldTicks}).
     * Resets the instant any eligibility condition breaks.
     */
    private int standTicks;
    /**
     * Consecutive still-lying ticks for the manual dismount
     * ({@link OffBalanceConfig.Server#dismountHoldTicks}); resets the instant calm breaks.
     */
    private int restTicks;

    /**
     * Whether this brain currently holds a recovery gate on the torso: the custom despawn
     * condition plus the dismount lock. Gated on {@link OffBalanceConfig.Server#recoveryGateEnabled}.
     */
    private boolean gateInstalled;
    /**
     * Last dismount-lock value written to the torso; spares redundant writes.
     */
    private boolean dismountLockApplied;
    /**
     * Set once the first operational log line has been emitted ({@link #debugLog}).
     */
    private boolean introLogged;
    /**
     * Written at the end of every brain update, read by {@link #stabilityGateCondition}.
     */
    private volatile boolean allowExpiry;

    private RagdollBrain(UUID playerId, long startGameTime) {
        this.playerId = playerId;
        this.startGameTime = startGameTime;
        // The pending source is removed, not read, so a later ragdoll of the same player cannot
        // inherit a stale capsize source.
        this.sourceSubLevelId = PENDING_TILT_SOURCE.remove(playerId);
    }

    /**
     * One brain tick. Re-selects the behavior state, applies the matching
     * drive (flail while airborne, active balance while struggling, tone while
     * downed), tracks the stand-up and dismount conditions and releases the
     * session once the body has stood long enough on a standable floor.
     */
    private void update(ServerPlayer player, RagdollBody body) {
        OffBalanceConfig.Server cfg = OffBalanceConfig.SERVER;
        long now = body.level().getGameTime();

        final boolean conscious = !Unconsciousness.isUnconscious(player);
        // Remember the head bone's direction as the view to restore on exit.
        Quaterniondc headRot = body.headOrientation();
        // The aim is refreshed on every update, unconscious or not, so the exit view is the last
        // head pose seen.
        EXIT_AIM.put(playerId, new float[]{RagdollView.yaw(headRot), RagdollView.pitch(headRot)});

        Vector3d up = body.up();
        // The dot of two unit axes can drift just past ±1 through rounding, so it is clamped. 1
        // means upright, 0 means lying sideways.
        double uprightCos = Mth.clamp(body.torsoUpAxis().dot(up), -1.0, 1.0);
        int grounded = body.groundedFootCount();
        double comSpeed = body.relativeComVelocity().length();
        double hipHeight = tallestGroundedLeg(body, up);

        // Any grounded foot resets the count, so only consecutive ungrounded ticks reach the
        // airborne debounce.
        ungroundedTicks = (grounded == 0) ? ungroundedTicks + 1 : 0;
        State next = decideState(cfg, conscious, uprightCos, comSpeed, hipHeight);
        if (next != state) {
            // Leaving STRUGGLING, or switching between AIRBORNE and DOWNED, relaxes the motors and
            // clears the step scratch, so the next balance attempt starts fresh. Entering
            // STRUGGLING keeps them.
            if (next != State.STRUGGLING) {
                ActiveBalance.relaxMotors(body);
                stepState.reset();
            }
            // Any state change restarts the stand-up hold, since standing also requires the
            // STRUGGLING state.
            standTicks = 0;
            state = next;
        }
        // Going limp: relax the motors on the tick consciousness is lost.
        if (wasConscious && !conscious) ActiveBalance.relaxMotors(body);
        wasConscious = conscious;

        switch (state) {
            case AIRBORNE -> {
                if (conscious) RagdollFlail.apply(player, body);
            }
            case STRUGGLING -> ActiveBalance.apply(body, stepState, now, playerId.hashCode());
            case DOWNED -> {
                if (conscious && cfg.balanceEnabled.get()) ActiveBalance.downedTone(body);
            }
        }

        // Stand-up read side: how long the body has been upright, grounded and calm.
        double standCosLimit = Math.cos(Math.toRadians(cfg.standUpMaxTiltDegrees.get()));
        // Stand-up requires STRUGGLING, and every limit is strict except the grounded foot count.
        boolean standing = state == State.STRUGGLING
                && uprightCos > standCosLimit
                && grounded >= 1
                && comSpeed < cfg.standUpMaxComSpeed.get()
                && body.torsoHandle().getAngularVelocity(new Vector3d()).length() < cfg.standUpMaxSpin.get()
                && hipHeight > STANDING_HIP_HEIGHT;
        standTicks = standing ? standTicks + 1 : 0;

        // Manual-dismount read side: how long the body has been lying still.
        double dismountCosLimit = Math.cos(Math.toRadians(cfg.dismountMaxTiltDegrees.get()));
        // Unlike the stand-up check, the tilt limit here is inclusive, and the grounded
        // requirement can be switched off.
        boolean dismountReady = uprightCos >= dismountCosLimit
                && (!cfg.dismountRequireGrounded.get() || grounded >= 1)
                && body.relativeMaxPartSpeed() < cfg.dismountMaxSpeed.get()
                && body.maxPartSpin() < cfg.dismountMaxSpin.get();
        restTicks = dismountReady ? restTicks + 1 : 0;

        // Seconds are converted at 20 ticks per second in long arithmetic. Example: 30 s means the
        // fail-safe holds from 600 ticks after the brain started.
        boolean failsafe = cfg.failsafeEnabled.get()
                && (!cfg.failsafeRequireConscious.get() || conscious)
                && now - startGameTime >= cfg.failsafeSeconds.get() * 20L;
        // allowExpiry is written before the possible early return below, so the despawn condition
        // always sees this tick's fail-safe result.
        allowExpiry = failsafe;

        if (cfg.autoStandUpEnabled.get() && conscious
                && standTicks >= cfg.standUpHoldTicks.get() && floorStandable(body, cfg)) {
            RagdollSession session = RagdollAPI.activeSession(player);
            if (session != null) {
                session.release();
                // After a release the dismount lock and debug logging are skipped for this tick.
                return; // session released
            }
        }

        // Dismount lock: held unless the conscious body lies still, is in water, or the fail-safe elapsed.
        if (cfg.recoveryGateEnabled.get()) {
            // Instant dismount in water for a conscious player.
            boolean inWaterInstant = cfg.manualDismountEnabled.get()
                    && cfg.dismountInstantInWater.get() && conscious && body.isInWater();
            boolean stableLying = cfg.manualDismountEnabled.get() && conscious
                    && restTicks >= cfg.dismountHoldTicks.get();
            // The lock is released as soon as any one release reason holds. setDismountLock()
            // writes only on change.
            setDismountLock(body, !stableLying && !inWaterInstant && !failsafe);
        }

        if (cfg.debugLogging.get()) {
            debugLog(body, now, grounded, uprightCos, comSpeed, hipHeight);
        }
    }

    /** Operational debug log (gate {@link OffBalanceConfig.Server#debugLogging}): once on the first logged update,
     *  then once a second. Pure observation, no writes. */
    private void debugLog(RagdollBody body, long now, int grounded, double uprightCos,
            double comSpeed, double hipHeight) {
        if (!introLogged) {
            introLogged = true;
            LOGGER.info("[offbalance] brain up for {}: totalMass={} gravity={} parts={} source={}",
                    playerId,
                    String.format("%.1f", body.totalMass()),
                    String.format("%.2f", body.gravityStrength()),
                    livePartCount(body),
                    sourceSubLevelId != null);
        }
        // At 20 ticks per second this logs once every 20 game ticks, whatever tick the brain
        // started on.
        if (now % 20 == 0) {
            LOGGER.info("[offbalance] {} state={} grounded={} comSpeed={} groundSpeed={} "
                            + "upright={} hip={} stand={} rest={}",
                    playerId, state, grounded,
                    String.format("%.2f", comSpeed),
                    String.format("%.2f", body.groundVelocity().length()),
                    String.format("%.2f", uprightCos),
                    String.format("%.2f", hipHeight),
                    standTicks, restTicks);
        }
    }

    private static int livePartCount(RagdollBody body) {
        int count = 0;
        for (BodyPart part : BodyPart.values()) {
            if (body.part(part) != null) count++;
        }
        return count;
    }

    /**
     * The state machine.
     *
     * <ul>
     *   <li>unconscious → DOWNED.</li>
     *   <li>airborne past the debounce → AIRBORNE (flail).</li>
     *   <li>hopeless (too fast, too tilted, collapsed legs or balance disabled) → DOWNED.
     *       While already downed the threshold uses hysteresis
     *       ({@link #COS_RECOVER} vs {@link #COS_GIVE_UP}) AND consecutive
     *       recover ticks ({@link #RECOVER_HOLD_TICKS}) before an attempt begins.</li>
     *   <li>everything else → STRUGGLING.</li>
     * </ul>
     */
    private State decideState(OffBalanceConfig.Server cfg, boolean conscious, double uprightCos,
            double comSpeed, double hipHeight) {
        if (!conscious) {
            recoverTicks = 0;
            return State.DOWNED;
        }
        // Airborne is checked before the hopeless test, so a conscious falling body flails however
        // tilted or fast it is.
        if (ungroundedTicks >= AIRBORNE_DEBOUNCE_TICKS) {
            recoverTicks = 0;
            return State.AIRBORNE;
        }
        // Hysteresis: from DOWNED the tilt must be under 60° (cos ≈ 0.50), otherwise under 72°
        // (cos ≈ 0.31). A body between the two stays in its current state.
        boolean recoverable = cfg.balanceEnabled.get()
                && comSpeed < HOPELESS_SPEED
                && uprightCos > (state == State.DOWNED ? COS_RECOVER : COS_GIVE_UP)
                // No grounded leg (negative) or legs not collapsed.
                && (hipHeight < 0 || hipHeight > COLLAPSED_HIP_HEIGHT);
        if (!recoverable) {
            recoverTicks = 0;
            return State.DOWNED;
        }
        // The counter advances only while DOWNED. Counts 1 to 3 stay DOWNED, and the 4th
        // consecutive recoverable tick returns STRUGGLING. Every path into DOWNED resets it to 0.
        if (state == State.DOWNED) {
            recoverTicks++;
            if (recoverTicks < RECOVER_HOLD_TICKS) return State.DOWNED;
        }
        return State.STRUGGLING;
    }

    /**
     * Relative hip height (along body-up) of the tallest grounded leg, {@code -1}
     * when no leg is grounded.
     */
    private static double tallestGroundedLeg(RagdollBody body, Vector3d up) {
        // -1 means no leg qualified. Legs whose foot position is unknown are skipped.
        double best = -1.0;
        for (BodyPart leg : new BodyPart[]{BodyPart.LEFT_LEG, BodyPart.RIGHT_LEG}) {
            if (!body.isFootGrounded(leg)) continue;
            Vec3 hip = body.hipWorld(leg);
            Vec3 foot = body.footWorld(leg);
            if (foot == null) continue;
            // The hip-minus-foot offset is projected onto body-up, so a planted leg under a tilted
            // body measures shorter.
            best = Math.max(best, new Vector3d(hip.x - foot.x, hip.y - foot.y, hip.z - foot.z).dot(up));
        }
        return best;
    }

    /**
     * With {@link OffBalanceConfig.Server#standUpRequireFloorStandable} on, standing up is only allowed
     * while the source sub-level's floor is tilted less than the ragdoll angle minus the relaunch margin.
     * Without a source (or with a removed one) standing is unrestricted.
     */
    private boolean floorStandable(RagdollBody body, OffBalanceConfig.Server cfg) {
        if (!cfg.standUpRequireFloorStandable.get() || sourceSubLevelId == null) return true;
        if (!(SubLevelContainer.getContainer(body.level()).getSubLevel(sourceSubLevelId) instanceof ServerSubLevel source)
                || source.isRemoved()) return true;
        // The world up axis is rotated by the sub-level orientation, and the acos of its y
        // component is the floor tilt. Example: y = 0.94 gives about 20°. With ragdollAngle 35 and
        // a margin of 10 the limit is 25°, so the floor counts as standable.
        Vector3d floorUp = source.logicalPose().orientation().transform(new Vector3d(0.0, 1.0, 0.0));
        double tiltDegrees = Math.toDegrees(Math.acos(Mth.clamp(floorUp.y, -1.0, 1.0)));
        return tiltDegrees <= cfg.ragdollAngle.get() - cfg.standUpRelaunchMarginDegrees.get();
    }

    /**
     * (Re)installs or removes the recovery gate on the torso when
     * {@link OffBalanceConfig.Server#recoveryGateEnabled} changes mid-ragdoll. Acts only on transitions.
     */
    private void manageGate(ServerSubLevel torso, boolean gateWanted) {
        // The gate acts only on changes of the wanted value. dismountLockApplied is updated
        // alongside, so setDismountLock() stays in step with what the torso holds.
        if (gateWanted && !gateInstalled) {
            RagdollSessionManager.setCustomDespawnConditions(torso, List.of(stabilityGateCondition(playerId)));
            RagdollSessionManager.setDismountLocked(torso, true);
            gateInstalled = true;
            dismountLockApplied = true;
        } else if (!gateWanted && gateInstalled) {
            RagdollSessionManager.setCustomDespawnConditions(torso, List.of());
            RagdollSessionManager.setDismountLocked(torso, false);
            dismountLockApplied = false;
            gateInstalled = false;
        }
    }

    /** Dismount-lock write, skipped when unchanged. */
    private void setDismountLock(RagdollBody body, boolean locked) {
        // The cached value mirrors the last write, including writes from manageGate().
        if (dismountLockApplied == locked) return;
        RagdollSessionManager.setDismountLocked(body.torso(), locked);
        dismountLockApplied = locked;
    }

    /** Behavior state of the brain. */
    public enum State { AIRBORNE, STRUGGLING, DOWNED }
}
