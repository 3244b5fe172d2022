/*
 * Checks that a ragdolled player's melee hit is dropped, then repeats the same swing with attacks
 * allowed to show the swing really connects. The test switches off the recovery, auto stand-up,
 * hurt proxy, knockback and debug config options, builds a stone floor, and launches a ragdoll for
 * a hurtable fake player holding a diamond sword. It places a frozen zombie next to the player. A
 * per-tick callback waits for the ragdoll torso to appear and settle, driving RagdollBrain by
 * hand, and then checks RagdollAttacks.suppressed. It attacks once with attackWhileRagdolled off
 * and once with it on, comparing the zombie's health each time. The Watch object carries the tick
 * state between callbacks and makes the check run only once.
 */
package com.alviza.offbalance.gametest;

import com.alviza.offbalance.OffBalanceConfig;
import com.alviza.offbalance.combat.RagdollAttacks;
import com.alviza.offbalance.mixin.ServerPlayerSpawnGraceAccessor;
import com.alviza.offbalance.ragdoll.RagdollBody;
import com.alviza.offbalance.ragdoll.RagdollBrain;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/**
 * A ragdolled player's hit must NOT land.
 *
 * A ragdolled fake player holding a sword swings at a zombie, and the zombie must keep all of
 * its health. Then the SAME swing with {@code attackWhileRagdolled} on dents the zombie, so a
 * pass above can't be explained by the bot simply failing to swing at all.
 */
@GameTestHolder("offbalance")
@PrefixGameTestTemplate(false)
public class RagdollAttackBlockTest {

    /**
     * Logs the zombie's health before and after each swing, so a failure shows the actual numbers.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Counted in total ticks: if no torso has appeared after 60 ticks, the test fails.
     */
    private static final int WARMUP_FAIL_TICKS = 60;
    /**
     * Counted only over ticks with a live torso, which gives the ragdoll time to settle before the
     * swing.
     */
    private static final int SETTLE_TICKS = 40;

    /** Fake player that can be hurt: no spawn grace and never invulnerable. */
    private static final class HurtableFakePlayer extends FakePlayer {
        /**
         * The mixin accessor sets the spawn invulnerability timer to zero, so the player can be
         * hurt from its first tick.
         */
        private HurtableFakePlayer(final ServerLevel level, final GameProfile profile) {
            super(level, profile);
            ((ServerPlayerSpawnGraceAccessor) (Object) this).offbalance$setSpawnInvulnerableTime(0);
        }

        /**
         * Returns false for every damage source.
         */
        @Override
        public boolean isInvulnerableTo(final DamageSource source) {
            return false;
        }
    }

    /**
     * Mutable state for the tick lambda, which cannot reassign captured local variables. elapsed
     * counts every tick, active counts ticks with a live torso, and done stops all later ticks
     * once the check has run.
     */
    private static final class Watch {
        int elapsed;
        int active;
        boolean done;
    }

    private static String fmt(final double value) {
        return String.format("%.2f", value);
    }

    @GameTest(template = "empty", timeoutTicks = 400, batch = "attackblock")
    public void ragdolledPlayerCannotLandAHit(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final OffBalanceConfig.Server cfg = OffBalanceConfig.SERVER;
        // These options are changed on the shared server config, so this test's settings stay in
        // place for tests that run after it.
        cfg.recoveryGateEnabled.set(false);
        cfg.autoStandUpEnabled.set(false);
        cfg.hurtProxyEnabled.set(false);
        cfg.knockbackEnabled.set(false);
        cfg.attackWhileRagdolled.set(false);
        cfg.debugLogging.set(false);

        // A 7x7 stone platform centred on base gives the ragdoll and the zombie a floor; floorTop
        // is the top face of that layer.
        final BlockPos base = new BlockPos(72, -58, 0);
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                level.setBlockAndUpdate(base.offset(x, 0, z), Blocks.STONE.defaultBlockState());
            }
        }
        final double floorTop = base.getY() + 1.0;

        final String name = "ob_swing";
        final HurtableFakePlayer attacker = new HurtableFakePlayer(level,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        // Starts the player 1.2 blocks above the floor, over the platform's centre block.
        attacker.setPos(base.getX() + 0.5, floorTop + 1.2, base.getZ() + 0.5);
        attacker.setHealth(attacker.getMaxHealth());
        attacker.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
        if (level.getEntity(attacker.getUUID()) == null) {
            level.addNewPlayer(attacker);
        }

        // Launches the ragdoll with zero velocity and default options; a null session means there
        // is nothing to test, so the test fails at once.
        if (RagdollAPI.launch(attacker, Vec3.ZERO, RagdollLaunchOptions.defaults(),
                new RagdollPoseSnapshot(RagdollLimbOptions.defaults(), 0.0f)) == null) {
            helper.fail(name + ": ragdoll launch returned no session");
            return;
        }

        final Zombie victim = EntityType.ZOMBIE.create(level);
        if (victim == null) {
            helper.fail(name + ": could not create the target zombie");
            return;
        }
        // Places the zombie one block along +x from the attacker, at floor level. With no AI and
        // persistence set, it stays in place and is not despawned during the test.
        victim.moveTo(base.getX() + 1.5, floorTop, base.getZ() + 0.5, 270.0f, 0.0f);
        victim.setNoAi(true);
        victim.setPersistenceRequired();
        level.addFreshEntity(victim);

        final Watch watch = new Watch();
        helper.onEachTick(() -> {
            if (watch.done) return;
            watch.elapsed++;
            final ServerSubLevel torso = RagdollSessionManager.activeRagdollForPlayer(level, attacker.getUUID());
            // Before the torso has ever been seen, a missing torso only means the ragdoll is still
            // warming up. After it has been active, a missing torso means it despawned.
            if (torso == null || torso.isRemoved()) {
                if (watch.active == 0) {
                    if (watch.elapsed > WARMUP_FAIL_TICKS) {
                        helper.fail(name + ": ragdoll never became active");
                    }
                    return;
                }
                helper.fail(name + ": ragdoll despawned before the swing");
                return;
            }
            // The brain is ticked by hand once per active tick. If the torso first appears on
            // elapsed tick 5, active reaches 40 on tick 44.
            RagdollBrain.tick(attacker);
            watch.active++;

            if (watch.active < SETTLE_TICKS) return;
            // If the body snapshot is not ready yet, the test keeps waiting; the 400-tick timeout
            // limits how long.
            if (RagdollBody.capture(attacker) == null) return;

            // Set before the assertions, so a failure below cannot cause a second attempt on a
            // later tick.
            watch.done = true;
            if (!RagdollAttacks.suppressed(attacker)) {
                helper.fail(name + ": attacks are not suppressed for a ragdolled player");
                return;
            }

            // Blocked: the swing must leave the zombie untouched.
            final float blockedFrom = victim.getHealth();
            // Clears the zombie's hurt cooldown, so a hit that was not suppressed would not be
            // absorbed by it.
            victim.invulnerableTime = 0;
            attacker.attack(victim);
            final float blockedTo = victim.getHealth();
            LOGGER.info("[offbalance-test] {}: swing while ragdolled \u2014 health {} -> {}", name, fmt(blockedFrom), fmt(blockedTo));
            // Only a drop in health counts as a landed hit; equal health passes.
            if (blockedTo < blockedFrom) {
                helper.fail(name + ": a ragdolled player still damaged its target (" + fmt(blockedFrom) + " -> " + fmt(blockedTo) + ")");
                return;
            }

            // The bot CAN swing — open the block and the exact same hit must land, so the zero
            // above is the suppression at work, not a swing that silently never connected.
            cfg.attackWhileRagdolled.set(true);
            final float allowedFrom = victim.getHealth();
            // The cooldown is reset again so that the allowed hit can register.
            victim.invulnerableTime = 0;
            attacker.attack(victim);
            final float allowedTo = victim.getHealth();
            // attackWhileRagdolled is turned off again as soon as the allowed swing is done.
            cfg.attackWhileRagdolled.set(false);
            LOGGER.info("[offbalance-test] {}: same swing with attacks allowed \u2014 health {} -> {}", name, fmt(allowedFrom), fmt(allowedTo));
            if (allowedTo >= allowedFrom) {
                helper.fail(name + ": the swing dealt no damage even with attackWhileRagdolled on \u2014 the blocked case above proves nothing");
                return;
            }

            LOGGER.info("[offbalance-test] {}: PASS \u2014 a ragdolled player's attacks are dropped", name);
            helper.succeed();
        });
    }
}
