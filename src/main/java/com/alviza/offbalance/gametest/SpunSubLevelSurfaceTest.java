package com.alviza.offbalance.gametest;

import com.alviza.offbalance.SubLevelSurface;
import com.mojang.logging.LogUtils;

import dev.leo.sableplayerragdoll.api.RagdollAPI;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * does {@link SubLevelSurface}'s standing normal report the real tilt of a sub-level that has been rotated about
 * world Z?
 *
 * <p>a slab is assembled, pinned at a rotation about Z (velocities zeroed and re-posed every tick), and the
 * standing normal is probed down the world-vertical column through the deck's centre. three cases:
 * <ul>
 *   <li>30° rotation — should read a 30° tilt.
 *   <li>52° rotation — should read a 52° tilt.
 *   <li>90° rotation — the slab's faces are level again, so it should read ~0° tilt.
 * </ul>
 */
@GameTestHolder("offbalance")
@PrefixGameTestTemplate(false)
public class SpunSubLevelSurfaceTest {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** give the physics pipeline a few ticks to apply the pose before reading. */
    private static final int PIN_TICKS = 6;

    @GameTest(template = "empty", timeoutTicks = 200, batch = "spunsurface")
    public void gentleDeckReadsItsTilt(GameTestHelper helper) {
        probeAtTilt(helper, 30.0, 30.0);
    }

    @GameTest(template = "empty", timeoutTicks = 200, batch = "spunsurface")
    public void steepDeckReadsItsTilt(GameTestHelper helper) {
        probeAtTilt(helper, 52.0, 52.0);
    }

    @GameTest(template = "empty", timeoutTicks = 200, batch = "spunsurface")
    public void quarterTurnedDeckReadsLevel(GameTestHelper helper) {
        probeAtTilt(helper, 90.0, 0.0); // a quarter turn leaves the slab's faces level again
    }

    private static void probeAtTilt(GameTestHelper helper, double spinDegrees, double expectTiltDegrees) {
        ServerLevel level = helper.getLevel();
        SubLevelPhysicsSystem physics = SubLevelPhysicsSystem.get(level);
        if (physics == null) { helper.fail("no physics system"); return; }

        final int STEP = 6, Y = -50;
        // 30° gives x=-50, 52° gives x=-28, and 90° gives x=10. each slab spans ±6 around that
        // point in absolute world coordinates.
        BlockPos base = new BlockPos(-80 + (int) spinDegrees, Y, 0);   // kept clear of the other tests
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

        // rotate the deck about world Z by spinDegrees and pin it there
        final Quaterniond spin = new Quaterniond().rotationZ(Math.toRadians(spinDegrees));
        final Vector3d holdPos = new Vector3d(sub.logicalPose().position());
        sub.logicalPose().orientation().set(spin);
        physics.getPipeline().teleport(sub, holdPos, spin);
        sub.updateLastPose();

        // a one-element array so the tick lambda can advance the counter.
        int[] tick = {0};
        helper.onEachTick(() -> {
            RigidBodyHandle h = RigidBodyHandle.of(sub);
            if (h != null && h.isValid()) {
                h.addLinearAndAngularVelocity(h.getLinearVelocity(new Vector3d()).negate(),
                        h.getAngularVelocity(new Vector3d()).negate());
                h.teleport(holdPos, spin);
            }
            if (++tick[0] < PIN_TICKS) return;

            // probe straight down the world-vertical column through the deck's centre and read what the surface
            // system reports
            BlockPos plotCentre = sub.getPlot().getCenterBlock();
            // atCenterOf adds 0.5 on every axis, so this is the centre block's middle mapped
            // through the pinned pose.
            Vec3 worldCentre = sub.logicalPose().transformPosition(Vec3.atCenterOf(plotCentre));
            Vector3d up = null;
            // 81 probes from 10 above to 10 below in 0.25 steps. it stops at the first hit, which
            // is the highest surface in the column. ragdoll sub-levels are excluded by the
            // predicate.
            for (double dy = 10; dy >= -10 && up == null; dy -= 0.25)
                up = SubLevelSurface.standingNormal(level, worldCentre.add(0, dy, 0), RagdollAPI::isRagdollSubLevel);
            if (up == null) { helper.fail("spin=" + spinDegrees + ": no surface found down the deck centre column at " + worldCentre); return; }

            // clamping keeps acos out of NaN when rounding pushes y just past ±1. the tilt is the
            // angle from world up, e.g. y=0.866 gives 30°.
            double tilt = Math.toDegrees(Math.acos(Mth.clamp(up.y, -1.0, 1.0)));
            LOGGER.info("[offbalance-test] spun surface: spin={}deg -> standingNormal tilt={}deg (expect {}deg)",
                    spinDegrees, String.format("%.2f", tilt), expectTiltDegrees);
            // a ±5° tolerance. the test ends on this first probe either way, so only one reading
            // is ever judged.
            if (Math.abs(tilt - expectTiltDegrees) > 5.0)
                helper.fail("spin=" + spinDegrees + "deg: surface read " + String.format("%.1f", tilt)
                        + "deg tilt, expected ~" + expectTiltDegrees + "deg");
            else helper.succeed();
        });
    }
}
