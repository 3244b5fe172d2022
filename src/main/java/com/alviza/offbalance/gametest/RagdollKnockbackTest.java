package com.alviza.offbalance.gametest;

import com.alviza.offbalance.OffBalanceConfig;
import com.alviza.offbalance.ragdoll.RagdollBody;
import com.alviza.offbalance.ragdoll.RagdollBrain;
import com.alviza.offbalance.ragdoll.RagdollKnockback;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.leo.sableplayerragdoll.api.RagdollAPI;
import dev.leo.sableplayerragdoll.api.RagdollLaunchOptions;
import dev.leo.sableplayerragdoll.api.RagdollLimbOptions;
import dev.leo.sableplayerragdoll.api.RagdollPoseSnapshot;
import dev.leo.sableplayerragdoll.physics.RagdollSessionManager;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.charset.StandardCharsets;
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

import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Drives the knockback on a settled ragdoll and checks the body is genuinely
 * shoved along the blow, and stays bounded doing it.
 */
@GameTestHolder("offbalance")
@PrefixGameTestTemplate(false)
public class RagdollKnockbackTest {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Fail if the ragdoll has not appeared within this many ticks.
     */
    private static final int WARMUP_FAIL_TICKS = 60;
    /**
     * Let the body settle under its own weight first; a freshly-launched player
     * is still folding up, and a shove into that motion proves nothing about the
     * ragdoll accepting the blow.
     */
    private static final int SETTLE_TICKS = 45;

    /** The hit must move the body at least this much along the blow, or it was absorbed. */
    private static final double MIN_SHOVE = 0.8;
    /** Past this the shove has blown the ragdoll apart rather than nudged it. */
    private static final double MAX_SHOVE = 12.0;
    /** And the individual parts must stay merely fast, not exploded. */
    private static final double MAX_PART_SPEED = 20.0;
    /**
     * Cap on any part's spin after the shove.
     */
    private static final double MAX_PART_SPIN = 9.0;

    /**
     * The timeout covers up to 60 warm-up ticks plus 45 settle ticks.
     */
    @GameTest(template = "empty", timeoutTicks = 400, batch = "knockback")
    public void hitShovesRagdollInHitDirection(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        OffBalanceConfig.Server cfg = OffBalanceConfig.SERVER;
        // Keep the body down; recovery is not under test here.
        cfg.recoveryGateEnabled.set(false);
        cfg.autoStandUpEnabled.set(false);
        cfg.balanceEnabled.set(true);
        cfg.knockbackEnabled.set(true);
        // A full-strength shove, independent of the damage dealt.
        cfg.knockbackStrength.set(1.0);
        cfg.knockbackScaleWithDamage.set(false);
        cfg.debugLogging.set(false);

        // Its own pad at the origin, apart from the hurt-proxy tests at x 24 and 48.
        BlockPos base = new BlockPos(0, -58, 0);
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                level.setBlockAndUpdate(base.offset(x, 0, z), Blocks.STONE.defaultBlockState());
            }
        }
        double floorTop = base.getY() + 1.0;

        String name = "ob_knock";
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(
                UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        player.setPos(base.getX() + 0.5, floorTop + 1.2, base.getZ() + 0.5);
        // Keeps the player from being added to the level twice if it is already there.
        if (level.getEntity(player.getUUID()) == null) {
            level.addNewPlayer(player);
        }

        if (RagdollAPI.launch(player, Vec3.ZERO,
                RagdollLaunchOptions.defaults(), new RagdollPoseSnapshot(RagdollLimbOptions.defaults(), 0f)) == null) {
            helper.fail(name + ": ragdoll launch returned no session");
            return;
        }

        Watch w = new Watch();
        helper.onEachTick(() -> {
            if (w.done) return;
            w.elapsed++;

            ServerSubLevel torso = RagdollSessionManager.activeRagdollForPlayer(level, player.getUUID());
            if (torso == null || torso.isRemoved()) {
                if (w.active == 0) {
                    if (w.elapsed > WARMUP_FAIL_TICKS) helper.fail(name + ": ragdoll never became active");
                } else {
                    helper.fail(name + ": ragdoll despawned before the hit (active tick " + w.active + ")");
                }
                return;
            }

            RagdollBrain.tick(player);
            w.active++;
            if (w.active < SETTLE_TICKS) return;

            RagdollBody before = RagdollBody.capture(player);
            if (before == null) return;
            w.done = true;

            // Aim runs -X -> +X, so the "from" point sits to the -X side.
            var com = before.com();
            // Three blocks behind the mass centre at the same height, so the blow runs purely
            // along +X.
            Vec3 from = new Vec3(com.x - 3.0, com.y, com.z);
            Vec3 dir = new Vec3(1, 0, 0);

            // The baseline velocity is taken before the shove.
            var v0 = new Vector3d(before.comVelocity());
            RagdollKnockback.shove(player, from, dir, 6.0f);

            // Captured in the same tick as the shove, so dv is the velocity the shove applied,
            // with no physics step in between.
            RagdollBody after = RagdollBody.capture(player);
            if (after == null) {
                helper.fail(name + ": ragdoll body vanished during the hit");
                return;
            }
            // JOML sub() changes its receiver, so after's velocity is copied first. Example:
            // v0=(0.1,0,0) and after=(1.5,0,0.2) give dv=(1.4,0,0.2).
            var dv = new Vector3d(after.comVelocity()).sub(v0);
            double maxSpeed = after.maxPartSpeed();
            double maxSpin = after.maxPartSpin();

            LOGGER.info("[offbalance-test] {}: shove dv=({},{},{}) |dv|={} maxSpeed={} maxSpin={}",
                    name, fmt(dv.x), fmt(dv.y), fmt(dv.z), fmt(dv.length()), fmt(maxSpeed), fmt(maxSpin));

            // Pushed along the blow: the along-axis (X) velocity grows.
            if (dv.x < MIN_SHOVE) {
                helper.fail(name + ": the hit barely moved the body along the blow (dvX=" + fmt(dv.x) + ")");
                return;
            }
            // And not sideways: the Z change stays below the X change.
            if (Math.abs(dv.z) > dv.x) {
                helper.fail(name + ": the shove was not aligned with the blow (dvX=" + fmt(dv.x) + ", dvZ=" + fmt(dv.z) + ")");
                return;
            }
            // …and not so hard it detonated the ragdoll.
            if (dv.length() > MAX_SHOVE || maxSpeed > MAX_PART_SPEED || maxSpin > MAX_PART_SPIN) {
                helper.fail(name + ": the shove exploded the ragdoll (|dv|=" + fmt(dv.length())
                        + ", maxSpeed=" + fmt(maxSpeed) + ", maxSpin=" + fmt(maxSpin) + ")");
                return;
            }
            LOGGER.info("[offbalance-test] {}: PASS — hit shoved the body along the blow and stayed bounded", name);
            helper.succeed();
        });
    }

    private static String fmt(double v) {
        return String.format("%.2f", v);
    }

    private static final class Watch {
        int elapsed;
        int active;
        boolean done;
    }
}
