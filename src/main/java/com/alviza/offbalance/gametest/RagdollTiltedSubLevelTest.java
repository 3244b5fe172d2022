package com.alviza.offbalance.gametest;

import com.alviza.offbalance.OffBalanceConfig;
import com.alviza.offbalance.ragdoll.RagdollBody;
import com.alviza.offbalance.ragdoll.RagdollBrain;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.leo.sableplayerragdoll.api.RagdollAPI;
import dev.leo.sableplayerragdoll.api.RagdollLaunchOptions;
import dev.leo.sableplayerragdoll.api.RagdollLimbOptions;
import dev.leo.sableplayerragdoll.api.RagdollPoseSnapshot;
import dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity;
import dev.leo.sableplayerragdoll.physics.RagdollSessionManager;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * does a doll stand on a TILTED sub-level (a deck at an angle)?
 *
 * <p>here we build a platform, pin it at a fixed angle (velocity zeroed + re-posed each tick), drop a doll onto
 * the tilted surface, and watch how it behaves. two scenarios:
 * <ul>
 *   <li>{@link #holdsGroundOnModerateTilt} — a 52° deck. the doll should stay upright with its feet on the
 *       surface, without sliding down.
 *   <li>{@link #tumblesOnSteepTilt} — an 80° deck. the doll should slide/tumble down rather than stick to it.
 * </ul>
 */
@GameTestHolder("offbalance")
@PrefixGameTestTemplate(false)
public class RagdollTiltedSubLevelTest {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * counts only ticks where the ragdoll is active and its body can be captured, not raw test
     * ticks, so the watch window starts at active tick 31 and ends at 150. that leaves room inside
     * the 500-tick timeout for the up-to-45 ticks allowed before activation.
     */
    private static final int SETTLE_TICKS = 30;   // let the doll drop onto the slope before watching
    private static final int WATCH_TICKS = 120;   // how long to track

    @GameTest(template = "empty", timeoutTicks = 500, batch = "tiltsublevel")
    public void holdsGroundOnModerateTilt(GameTestHelper helper) {
        // 52° deck — the doll must hold the deck, not slide down or collapse.
        runTiltTest(helper, 52.0, true);
    }

    @GameTest(template = "empty", timeoutTicks = 500, batch = "tiltsublevel")
    public void tumblesOnSteepTilt(GameTestHelper helper) {
        // 80° deck — the doll should slide/tumble down, NOT stick on the surface.
        runTiltTest(helper, 80.0, false);
    }

    /**
     * a SPINNING deck that is NOT tilted in the world: it spins about Y but lies flat. asserts that the ground
     * velocity the doll reads comes back SMALL — a sane deck-relative speed, not the figure you get from omega
     * crossed with a world-space lever.
     *
     * <p>the test also fails loudly if the deck never actually spun, so it can't pass trivially.
     */
    @GameTest(template = "empty", timeoutTicks = 500, batch = "tiltsublevel")
    public void sanesGroundVelocityOnSpinningFlatSubLevel(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // as the other tests: measure pure ground sensing, no latch / self-righting fighting the hold
        OffBalanceConfig.Server cfg = OffBalanceConfig.SERVER;
        // these writes go to the shared static server config and are never restored, so they carry
        // over to every later test in the same run.
        cfg.recoveryGateEnabled.set(false);
        cfg.autoStandUpEnabled.set(false);
        cfg.debugLogging.set(true);
        // deck-relative balance reads the ground velocity asserted here — force it on regardless of config defaults
        cfg.deckRelativeBalance.set(true);

        SubLevelPhysicsSystem physics = SubLevelPhysicsSystem.get(level);
        if (physics == null) { helper.fail("no physics system"); return; }

        // a single layer from -STEP to +STEP on each axis gives a 13x13 slab of 169 stone blocks.
        final int STEP = 6, Y = -50;
        // absolute world coordinates, not relative to the test structure. the 13x13 deck spans x
        // 34..46.
        BlockPos base = new BlockPos(40, Y, 0);         // far from the other tests so they don't contend
        List<BlockPos> blocks = new ArrayList<>();
        for (int x = -STEP; x <= STEP; x++)
            for (int z = -STEP; z <= STEP; z++) {
                BlockPos bp = base.offset(x, 0, z);
                level.setBlockAndUpdate(bp, Blocks.STONE.defaultBlockState());
                blocks.add(bp);
            }

        ServerSubLevel sub = SubLevelAssemblyHelper.assembleBlocks(level, base, blocks, BoundingBox3i.from(blocks));
        if (sub == null || sub.isRemoved()) { helper.fail("assembleBlocks returned no sub-level"); return; }
        // flag 3 updates neighbours and notifies clients, so no world blocks remain at the source
        // positions under the assembled deck.
        for (BlockPos bp : blocks) level.setBlock(bp, Blocks.AIR.defaultBlockState(), 3);

        // pin it LEVEL and keep it spinning: the deck turns but never tilts. the spin is re-applied each tick.
        final Quaterniond flat = new Quaterniond();
        // captured once, so each tick's re-pose undoes any drift back to this exact point.
        final Vector3d holdPos = new Vector3d(sub.logicalPose().position());
        physics.getPipeline().teleport(sub, holdPos, flat);
        sub.updateLastPose();
        // 0.35 rad/s (~20 deg/s) about the vertical axis
        final Vector3d targetSpin = new Vector3d(0, 0.35, 0);

        BlockPos plotCenter = sub.getPlot().getCenterBlock();
        // plotCenter +0.5 on x and z is the column centre, and +1.0 on y is its top face, mapped
        // into world space through the deck's current pose.
        Vec3 surfaceTop = sub.logicalPose().transformPosition(
                new Vec3(plotCenter.getX() + 0.5, plotCenter.getY() + 1.0, plotCenter.getZ() + 0.5));

        final String name = "ob_spinflat";
        // the UUID is derived from the name bytes, so the same test name always gets the same fake
        // player identity.
        FakePlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        player.setPos(surfaceTop.x, surfaceTop.y + 1.2, surfaceTop.z);
        // guards against adding the same fake player to the level a second time.
        if (level.getEntity(player.getUUID()) == null) level.addNewPlayer(player);
        // declare this doll's platform to the brain as its tilt source
        RagdollBrain.notePendingTiltSource(player.getUUID(), sub.getUniqueId());
        // zero launch velocity, so the doll simply drops the last 1.2 blocks onto the deck.
        if (RagdollAPI.launch(player, Vec3.ZERO, RagdollLaunchOptions.defaults(),
                new RagdollPoseSnapshot(RagdollLimbOptions.defaults(), 0)) == null) {
            helper.fail(name + ": ragdoll launch returned no session");
            return;
        }

        final SpinWatch w = new SpinWatch();
        helper.onEachTick(() -> {
            RigidBodyHandle h = RigidBodyHandle.of(sub);
            if (h != null && h.isValid()) {
                // adds only the difference to the target, so angular velocity lands on exactly
                // 0.35. e.g. reading (0,0.30,0) adds (0,0.05,0). linear velocity is negated
                // outright, so the deck never drifts.
                Vector3d dOmega = new Vector3d(targetSpin).sub(h.getAngularVelocity(new Vector3d()));
                h.addLinearAndAngularVelocity(h.getLinearVelocity(new Vector3d()).negate(), dOmega);
                // orientation goes back to identity every tick, so the deck carries a real 0.35
                // rad/s spin while its pose stays level.
                h.teleport(holdPos, flat);   // re-pose level: no tilt, spin only
            }

            ServerSubLevel ragdoll = RagdollSessionManager.activeRagdollForPlayer(level, player.getUUID());
            if (ragdoll == null || ragdoll.isRemoved()) {
                // only this branch counts elapsed, and the post-increment fails on the 47th tick
                // without a ragdoll. once it has been active, any later absence fails at once.
                if (w.active == 0) { if (w.elapsed++ > 45) helper.fail(name + ": ragdoll never became active"); }
                else helper.fail(name + ": ragdoll despawned at tick " + w.active);
                return;
            }

            RagdollBrain.tick(player);
            RagdollBody body = RagdollBody.capture(player);
            // a tick with no capturable body advances neither the settle nor the watch count.
            if (body == null) return;
            w.active++;
            if (w.active <= SETTLE_TICKS) return;
            w.watched++;

            if (body.groundedFootCount() >= 1) {
                w.groundedTicks++;
                // h is the handle read at the top of this tick. if it is null, the recorded spin
                // is 0, which feeds the never-spun check below.
                w.maxDeckSpin = Math.max(w.maxDeckSpin, h != null ? h.getAngularVelocity(new Vector3d()).length() : 0.0);
                w.maxGroundVel = Math.max(w.maxGroundVel, body.groundVelocity().length());
                w.maxRelComVel = Math.max(w.maxRelComVel, body.relativeComVelocity().length());
            }

            // logs at watched ticks 20, 40 … 120. deckSpin shows the running maximum, not this
            // tick's value.
            if (w.watched % 20 == 0)
                LOGGER.info("[offbalance-test] {}: t={} grounded={} deckSpin={} groundVel={} relComVel={}",
                        name, w.watched, body.groundedFootCount(), fmt(w.maxDeckSpin),
                        fmt(body.groundVelocity().length()), fmt(body.relativeComVelocity().length()));

            if (w.watched >= WATCH_TICKS) {
                // over 120 watched ticks, at least 60 grounded ticks are needed to clear the 0.5
                // bar.
                double frac = (double) w.groundedTicks / w.watched;
                LOGGER.info("[offbalance-test] {}: groundedFrac={} maxDeckSpin={} maxGroundVel={} maxRelComVel={}",
                        name, fmt(frac), fmt(w.maxDeckSpin), fmt(w.maxGroundVel), fmt(w.maxRelComVel));
                // checks run in this order so the failure names the first unmet condition:
                // grounding, then a real spin, then the speed bar.
                if (frac < 0.5) {
                    helper.fail(name + ": feet rarely detected on the flat sub-level (groundedFrac=" + fmt(frac) + ")");
                } else if (w.maxDeckSpin < 0.10) {
                    // a deck that never spun would hide the bug from this very test
                    helper.fail(name + ": TEST SETUP — deck never actually spun (maxDeckSpin=" + fmt(w.maxDeckSpin)
                            + "), so the frame bug wasn't exercised");
                } else if (w.maxGroundVel > 20.0) {
                    // reading omega x world-space position instead of the deck-local lever lands far past this bar
                    helper.fail(name + ": groundVelocity read " + fmt(w.maxGroundVel) + " m/s on a deck spinning at "
                            + fmt(w.maxDeckSpin) + " rad/s — omega x world-space lever (deck-velocity frame bug)");
                } else {
                    LOGGER.info("[offbalance-test] {}: PASS — sane ground velocity ({} m/s) despite the deck spinning at {} rad/s at world coords far from origin",
                            name, fmt(w.maxGroundVel), fmt(w.maxDeckSpin));
                    helper.succeed();
                }
            }
        });
    }

    /**
     * build a floor, pin it at {@code tiltDegrees}, drop a doll onto the centre of the surface, then watch whether
     * it stands or tumbles.
     */
    private static void runTiltTest(GameTestHelper helper, double tiltDegrees, boolean expectHold) {
        ServerLevel level = helper.getLevel();

        // gate off the recovery latch AND self-righting so the measurement reflects pure ground sensing
        OffBalanceConfig.Server cfg = OffBalanceConfig.SERVER;
        cfg.recoveryGateEnabled.set(false);
        cfg.autoStandUpEnabled.set(false);
        cfg.debugLogging.set(true);
        // force deck-relative balance on, independent of whatever the installed config defaults to
        cfg.deckRelativeBalance.set(true);
        // widen the deck hold band so it covers the 52° case, releasing below the 80° case
        cfg.deckHoldTiltDegrees.set(58.0);
        cfg.deckReleaseTiltDegrees.set(72.0);

        SubLevelPhysicsSystem physics = SubLevelPhysicsSystem.get(level);
        if (physics == null) { helper.fail("no physics system"); return; }

        final int STEP = 6, Y = -50;
        // 52° puts the deck at x=-40 (spanning -46..-34), and 80° puts it at x=-12 (spanning
        // -18..-6).
        BlockPos base = new BlockPos(-40 + (int) (tiltDegrees - 52.0), Y, 0);  // offset per-tilt so two tests don't share space
        List<BlockPos> blocks = new ArrayList<>();
        for (int x = -STEP; x <= STEP; x++)
            for (int z = -STEP; z <= STEP; z++) {
                BlockPos bp = base.offset(x, 0, z);
                level.setBlockAndUpdate(bp, Blocks.STONE.defaultBlockState());
                blocks.add(bp);
            }

        ServerSubLevel sub = SubLevelAssemblyHelper.assembleBlocks(level, base, blocks, BoundingBox3i.from(blocks));
        if (sub == null || sub.isRemoved()) { helper.fail("assembleBlocks returned no sub-level"); return; }
        for (BlockPos bp : blocks) level.setBlock(bp, Blocks.AIR.defaultBlockState(), 3);

        // pin the tilt by rotating about Z: set it on the logical pose, then teleport; re-asserted every tick
        // with zeroed velocities so it stays at the tilt
        final Quaterniond tilt = new Quaterniond().rotationZ(Math.toRadians(tiltDegrees));
        final Vector3d holdPos = new Vector3d(sub.logicalPose().position());
        // set on the logical pose before teleporting so the transformPosition below already sees
        // the tilted orientation in this same tick.
        sub.logicalPose().orientation().set(tilt);
        physics.getPipeline().teleport(sub, holdPos, tilt);
        sub.updateLastPose();

        // centre of the TILTED surface in world coords — transformPosition puts the plot-centre column's top on the
        // plane the doll will stand on
        BlockPos plotCenter = sub.getPlot().getCenterBlock();
        Vec3 surfaceTop = sub.logicalPose().transformPosition(
                new Vec3(plotCenter.getX() + 0.5, plotCenter.getY() + 1.0, plotCenter.getZ() + 0.5));

        final String name = "ob_tilt" + (int) tiltDegrees;
        FakePlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        // just above the surface; it falls the last bit and settles
        player.setPos(surfaceTop.x, surfaceTop.y + 1.2, surfaceTop.z);
        if (level.getEntity(player.getUUID()) == null) level.addNewPlayer(player);
        // declare the doll's platform so the brain knows which deck it landed on
        RagdollBrain.notePendingTiltSource(player.getUUID(), sub.getUniqueId());
        if (RagdollAPI.launch(player, Vec3.ZERO, RagdollLaunchOptions.defaults(),
                new RagdollPoseSnapshot(RagdollLimbOptions.defaults(), 0)) == null) {
            helper.fail(name + ": ragdoll launch returned no session");
            return;
        }
        LOGGER.info("[offbalance-test] {}: platform assembled, tilt={}deg, surfaceTop=({},{},{})",
                name, tiltDegrees, fmt(surfaceTop.x), fmt(surfaceTop.y), fmt(surfaceTop.z));

        final TiltWatch w = new TiltWatch();
        helper.onEachTick(() -> {
            RigidBodyHandle h = RigidBodyHandle.of(sub);
            if (h != null && h.isValid()) {
                // both velocities are cancelled every tick, so gravity and the doll's impacts
                // never move or turn the deck between re-poses.
                h.addLinearAndAngularVelocity(h.getLinearVelocity(new Vector3d()).negate(),
                        h.getAngularVelocity(new Vector3d()).negate());
                h.teleport(holdPos, tilt);
            }
            // counts every tick, so the 45-tick activation limit fails on the 46th tick without a
            // ragdoll.
            w.elapsed++;

            ServerSubLevel ragdoll = RagdollSessionManager.activeRagdollForPlayer(level, player.getUUID());
            if (ragdoll == null || ragdoll.isRemoved()) {
                if (w.active == 0) { if (w.elapsed > 45) helper.fail(name + ": ragdoll never became active"); }
                else helper.fail(name + ": ragdoll despawned at tick " + w.active);
                return;
            }

            RagdollBrain.tick(player);
            RagdollBody body = RagdollBody.capture(player);
            if (body == null) return;
            w.active++;
            // active is incremented first, so the first watched tick is active tick 31.
            if (w.active <= SETTLE_TICKS) return;
            w.watched++;

            int grounded = body.groundedFootCount();
            if (grounded >= 1) w.groundedTicks++;
            // cosine between the torso's long axis and the body's up reference
            double uprightCos = body.torsoUpAxis().dot(body.up());
            w.sumUpright += uprightCos;
            Vec3 torsoCenter = body.partCenter(RagdollPartBlockEntity.BodyPart.TORSO);
            // starts at Double.MAX_VALUE, so the first watched tick always sets it.
            w.minTorsoY = Math.min(w.minTorsoY, torsoCenter.y);

            if (w.watched % 20 == 0)
                LOGGER.info("[offbalance-test] {}: t={} grounded={} upright={} torsoY={} deckTilt={} (surfaceTop={})",
                        name, w.watched, grounded, fmt(uprightCos), fmt(torsoCenter.y),
                        fmt(body.deckTiltDegrees()), fmt(surfaceTop.y));

            if (w.watched >= WATCH_TICKS) {
                double groundedFrac = (double) w.groundedTicks / w.watched;
                double avgUpright = w.sumUpright / w.watched;
                LOGGER.info("[offbalance-test] {}: groundedFrac={} avgUpright={} minTorsoY={} surfaceTop={}",
                        name, fmt(groundedFrac), fmt(avgUpright), fmt(w.minTorsoY), fmt(surfaceTop.y));
                // how far the torso's lowest point fell below the surface centre. a doll resting on the slope
                // stays near it; one carried down the slope drops far below it.
                double droppedBy = surfaceTop.y - w.minTorsoY;

                if (expectHold) {
                    if (groundedFrac < 0.5) {
                        helper.fail(name + ": feet rarely detected on the tilted sub-level (groundedFrac=" + fmt(groundedFrac)
                                + ") — the sub-level floor is not being sensed");
                    } else if (droppedBy > 2.5) {
                        helper.fail(name + ": slid " + fmt(droppedBy) + " down the tilt — not holding its ground");
                    } else if (avgUpright < 0.35) {
                        // ~45° off would still read ~0.7; a doll knocked onto a side reads ~0.
                        helper.fail(name + ": collapsed on the tilt (avgUpright=" + fmt(avgUpright) + ")");
                    } else {
                        LOGGER.info("[offbalance-test] {}: PASS — held its ground (groundedFrac={}, avgUpright={} ~ deck-perpendicular, slid only {})",
                                name, fmt(groundedFrac), fmt(avgUpright), fmt(droppedBy));
                        helper.succeed();
                    }
                } else {
                    // steep deck: it should NOT stay and stand. demand it came off the surface (fell well past the
                    // landing point) rather than sticking to it.
                    if (droppedBy < 3.0) {
                        helper.fail(name + ": expected a tumble on a steep (" + fmt(tiltDegrees)
                                + "deg) deck but it held (only slid " + fmt(droppedBy) + ")");
                    } else {
                        LOGGER.info("[offbalance-test] {}: PASS — released and tumbled down the steep deck (slid {})", name, fmt(droppedBy));
                        helper.succeed();
                    }
                }
            }
        });
    }

    /**
     * two decimals, e.g. 0.349 -> "0.35".
     */
    private static String fmt(double v) { return String.format("%.2f", v); }

    /**
     * mutable holder because the tick lambda cannot reassign locals. elapsed counts every tick,
     * active counts captured ticks, and watched counts ticks after settling.
     */
    private static final class TiltWatch {
        int elapsed, active, watched, groundedTicks;
        double sumUpright;
        double minTorsoY = Double.MAX_VALUE;
    }

    /**
     * the maxima start at 0 and are only raised on grounded watched ticks.
     */
    private static final class SpinWatch {
        int elapsed, active, watched, groundedTicks;
        double maxDeckSpin, maxGroundVel, maxRelComVel;
    }
}
