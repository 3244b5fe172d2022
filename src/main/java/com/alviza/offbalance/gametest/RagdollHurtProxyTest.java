package com.alviza.offbalance.gametest;

import com.alviza.offbalance.OffBalanceConfig;
import com.alviza.offbalance.combat.RagdollHurtProxies;
import com.alviza.offbalance.combat.RagdollHurtProxy;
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
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/**
 * While ragdolled, the player's own entity is not targetable, so hits that are
 * found through an entity scan (as weapon mods do) need another target. These
 * cover the {@link RagdollHurtProxy} that stands in for the body.
 */
@GameTestHolder("offbalance")
@PrefixGameTestTemplate(false)
public class RagdollHurtProxyTest {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int WARMUP_FAIL_TICKS = 60;
    /** Ticks the ragdoll runs before the hit. */
    private static final int SETTLE_TICKS = 40;
    private static final float HIT_DAMAGE = 4.0f;
    /** Generous scan: the search only has to find the body, not model the weapon. */
    private static final double SEARCH_RANGE = 4.0;

    /**
     * The 400-tick timeout leaves room for up to 60 warm-up ticks plus 40 settle ticks before the
     * hit.
     */
    @GameTest(template = "empty", timeoutTicks = 400, batch = "hurtproxy")
    public void ragdolledPlayerIsHittableByEntityScan(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        // SERVER is one shared config, so these values stay set for later tests; each test sets
        // the flags it depends on.
        OffBalanceConfig.Server cfg = OffBalanceConfig.SERVER;
        cfg.recoveryGateEnabled.set(false);
        cfg.autoStandUpEnabled.set(false);
        cfg.balanceEnabled.set(true);
        cfg.hurtProxyEnabled.set(true);
        // No shove: this test isolates the damage relay.
        cfg.knockbackEnabled.set(false);
        cfg.debugLogging.set(false);

        // The pads sit at x 24, 48 and 0, so the tests in this class and the knockback test never
        // share a floor.
        BlockPos base = new BlockPos(24, -58, 0);
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                level.setBlockAndUpdate(base.offset(x, 0, z), Blocks.STONE.defaultBlockState());
            }
        }
        // Top face of the one-block stone pad.
        double floorTop = base.getY() + 1.0;

        // A fake player that can actually be hurt, so the relayed damage shows
        // up in its health.
        String name = "ob_proxy";
        // nameUUIDFromBytes gives the same UUID for the same name, so a player an earlier run left
        // in the level under this id can be found and replaced.
        HurtableFakePlayer victim = new HurtableFakePlayer(level, new GameProfile(
                UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        // Placed 1.2 above the floor, so the ragdoll drops onto the pad.
        victim.setPos(base.getX() + 0.5, floorTop + 1.2, base.getZ() + 0.5);
        // Start at full health so a relayed hit has room to show as a drop.
        victim.setHealth(victim.getMaxHealth());
        addReplacingEarlier(level, victim);

        if (RagdollAPI.launch(victim, Vec3.ZERO, RagdollLaunchOptions.defaults(),
                new RagdollPoseSnapshot(RagdollLimbOptions.defaults(), 0f)) == null) {
            helper.fail(name + ": ragdoll launch returned no session");
            return;
        }

        // A passive, invulnerable zombie stands in as the attacker.
        Zombie attacker = EntityType.ZOMBIE.create(level);
        if (attacker == null) {
            helper.fail(name + ": could not create the attacking zombie");
            return;
        }
        // Two blocks along +X from the victim. A zombie box is 0.6 wide, so inflating it by 4
        // spans roughly -1.8..6.8 on X, which covers the body at 0.5.
        attacker.moveTo(base.getX() + 2.5, floorTop, base.getZ() + 0.5, 270.0f, 0.0f);
        // With no AI and no damage, the zombie stays put and survives, so it serves only as the
        // damage source.
        attacker.setNoAi(true);
        attacker.setInvulnerable(true);
        level.addFreshEntity(attacker);

        // Lambdas can only capture effectively final locals, so the counters live in a mutable
        // holder.
        Watch w = new Watch();
        helper.onEachTick(() -> {
            // onEachTick keeps firing after a result, so the done flag stops repeat checks.
            if (w.done) return;
            w.elapsed++;

            ServerSubLevel torso = RagdollSessionManager.activeRagdollForPlayer(level, victim.getUUID());
            // elapsed counts every tick, while active counts only ticks with a live ragdoll. A
            // missing ragdoll fails after 60 ticks at start, but at once if it had been active.
            if (torso == null || torso.isRemoved()) {
                if (w.active == 0) {
                    if (w.elapsed > WARMUP_FAIL_TICKS) helper.fail(name + ": ragdoll never became active");
                } else {
                    helper.fail(name + ": ragdoll despawned before the hit (active tick " + w.active + ")");
                }
                return;
            }

            RagdollBrain.tick(victim);
            w.active++;
            // The hit comes no earlier than the 40th active tick.
            if (w.active < SETTLE_TICKS) return;

            RagdollBody body = RagdollBody.capture(victim);
            // No body yet: try again next tick without marking done. The timeout bounds the wait.
            if (body == null) return;
            // Set before the checks, so a failure is reported once and the hit is never repeated.
            w.done = true;

            // While ragdolled the player's own entity must stay untargetable.
            if (victim.isAttackable() || victim.isPickable()) {
                helper.fail(name + ": the ragdolled player's own entity became targetable again");
                return;
            }

            // Ask the world for something to hit around the attacker, the way a
            // weapon mod's entity scan does; only the hitbox on the body should
            // turn up.
            AABB search = attacker.getBoundingBox().inflate(SEARCH_RANGE);
            // The proxy has to pass every filter here: not a spectator, pickable, attackable and
            // alive.
            List<RagdollHurtProxy> found = level.getEntitiesOfClass(RagdollHurtProxy.class, search,
                    e -> !e.isSpectator() && e.isPickable() && e.isAttackable() && e.isAlive());
            if (found.isEmpty()) {
                helper.fail(name + ": an entity scan around the attacker found no hitbox for the ragdoll"
                        + " — a ragdolled player is invisible to weapon mods");
                return;
            }
            RagdollHurtProxy proxy = found.getFirst();
            // Identity check: the relay must point at this exact player object.
            if (proxy.owner() != victim) {
                helper.fail(name + ": the hitbox found belongs to somebody else");
                return;
            }

            // It really sits on the body: its (slightly inflated) box must
            // contain the mass centre.
            Vec3 com = new Vec3(body.com().x, body.com().y, body.com().z);
            // The 0.5 margin tolerates a box that sits close to, but not exactly over, the mass
            // centre.
            if (!proxy.getBoundingBox().inflate(0.5).contains(com)) {
                helper.fail(name + ": the hitbox is not on the body (box=" + proxy.getBoundingBox()
                        + ", com=" + com + ")");
                return;
            }

            // And the blow lands: a hurt() aimed at the relay must reach the
            // player, without the relay itself losing health.
            float healthBefore = victim.getHealth();
            // Clears any leftover hurt cooldown, which could otherwise swallow the hit and read as
            // a relay failure.
            victim.invulnerableTime = 0;
            boolean hurt = proxy.hurt(
                    level.damageSources().mobAttack(attacker), HIT_DAMAGE);
            float healthAfter = victim.getHealth();
            LOGGER.info("[offbalance-test] {}: relay hurt={} health {} -> {} (proxy health {})",
                    name, hurt, fmt(healthBefore), fmt(healthAfter), fmt(proxy.getHealth()));
            // Either a false return or health that does not drop counts as the hit not landing.
            if (!hurt || healthAfter >= healthBefore) {
                helper.fail(name + ": hitting the ragdoll's hitbox did not damage the player ("
                        + fmt(healthBefore) + " -> " + fmt(healthAfter) + ")");
                return;
            }
            // The relay must stay at full health; any loss means it absorbed the hit.
            if (proxy.getHealth() < proxy.getMaxHealth()) {
                helper.fail(name + ": the hitbox took the damage itself instead of relaying it");
                return;
            }
            LOGGER.info("[offbalance-test] {}: PASS — an entity scan finds the ragdoll"
                    + " and the blow lands on the player", name);
            helper.succeed();
        });
    }

    /**
     * A mob that targets a ragdolled player is redirected to the body's hitbox,
     * can reach it in melee, and goes back to the player once the hitbox is
     * removed.
     */
    @GameTest(template = "empty", timeoutTicks = 400, batch = "hurtproxy")
    public void mobsChaseTheBodyAndKeepChasingAfterwards(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        OffBalanceConfig.Server cfg = OffBalanceConfig.SERVER;
        cfg.recoveryGateEnabled.set(false);
        cfg.autoStandUpEnabled.set(false);
        // balanceEnabled and knockbackEnabled are not set here, so they keep whatever value an
        // earlier test left.
        cfg.hurtProxyEnabled.set(true);
        cfg.hurtProxyMobsTarget.set(true);
        cfg.debugLogging.set(false);

        BlockPos base = new BlockPos(48, -58, 0);
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                level.setBlockAndUpdate(base.offset(x, 0, z), Blocks.STONE.defaultBlockState());
            }
        }
        double floorTop = base.getY() + 1.0;

        String name = "ob_aggro";
        HurtableFakePlayer victim = new HurtableFakePlayer(level, new GameProfile(
                UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        victim.setPos(base.getX() + 0.5, floorTop + 1.2, base.getZ() + 0.5);
        victim.setHealth(victim.getMaxHealth());
        addReplacingEarlier(level, victim);

        if (RagdollAPI.launch(victim, Vec3.ZERO, RagdollLaunchOptions.defaults(),
                new RagdollPoseSnapshot(RagdollLimbOptions.defaults(), 0f)) == null) {
            helper.fail(name + ": ragdoll launch returned no session");
            return;
        }

        Zombie hunter = EntityType.ZOMBIE.create(level);
        if (hunter == null) {
            helper.fail(name + ": could not create the hunting zombie");
            return;
        }
        // 1.2 blocks from the victim along +X.
        hunter.moveTo(base.getX() + 1.2, floorTop, base.getZ() + 0.5, 270.0f, 0.0f);
        hunter.setNoAi(true);
        hunter.setInvulnerable(true);
        // Keeps the zombie from despawning during the 40+ tick wait.
        hunter.setPersistenceRequired();
        level.addFreshEntity(hunter);

        Watch w = new Watch();
        helper.onEachTick(() -> {
            if (w.done) return;
            w.elapsed++;

            ServerSubLevel torso = RagdollSessionManager.activeRagdollForPlayer(level, victim.getUUID());
            if (torso == null || torso.isRemoved()) {
                if (w.active == 0) {
                    if (w.elapsed > WARMUP_FAIL_TICKS) helper.fail(name + ": ragdoll never became active");
                } else {
                    helper.fail(name + ": ragdoll despawned before the test ran");
                }
                return;
            }

            RagdollBrain.tick(victim);
            w.active++;
            if (w.active < SETTLE_TICKS) return;

            if (RagdollBody.capture(victim) == null) return;
            w.done = true;

            // Null means the ragdoll has no hitbox registered.
            RagdollHurtProxy proxy = RagdollHurtProxies.of(victim);
            if (proxy == null) {
                helper.fail(name + ": the ragdoll has no hitbox to be chased");
                return;
            }

            // The mob points straight at the player; the system under test
            // should move that target onto the body.
            hunter.setTarget(victim);

            // Checked in the same tick as setTarget, so the redirect has to happen right away, not
            // on a later AI tick.
            if (hunter.getTarget() != proxy) {
                helper.fail(name + ": a mob targeting a ragdolled player was not redirected to the body"
                        + " (target=" + hunter.getTarget() + ")");
                return;
            }

            // Standing beside the body, the mob must be in melee reach of it.
            hunter.moveTo(proxy.getX() + 0.8, proxy.getY(), proxy.getZ(), 270.0f, 0.0f);
            boolean bodyInRange = hunter.isWithinMeleeAttackRange(proxy);
            // Reach to the player is logged only for comparison; only reach to the body decides
            // the test.
            LOGGER.info("[offbalance-test] {}: melee reach from beside the body — proxy={} player={}",
                    name, bodyInRange, hunter.isWithinMeleeAttackRange(victim));
            if (!bodyInRange) {
                helper.fail(name + ": a mob standing next to the body still cannot reach it");
                return;
            }

            // The second half: once the body is gone the mob picks the player
            // back up — losing a ragdoll must not shake the pursuit off.
            RagdollHurtProxies.remove(victim.getUUID());
            // Read right after remove(), so the target has to switch back to the player right
            // away.
            if (hunter.getTarget() != victim) {
                helper.fail(name + ": the mob lost its target when the body was retired (target="
                        + hunter.getTarget() + ") — ragdolling would shake off pursuit");
                return;
            }

            LOGGER.info("[offbalance-test] {}: PASS — mobs chase the body, can reach it,"
                    + " and keep chasing once it is gone", name);
            helper.succeed();
        });
    }

    /**
     * Adds the fake player to the level. One that an earlier run left there under the same id is
     * taken out first, ragdoll and all, so the player the test checks is the one in the level.
     */
    private static void addReplacingEarlier(ServerLevel level, ServerPlayer player) {
        if (level.getEntity(player.getUUID()) instanceof ServerPlayer earlier) {
            if (RagdollAPI.isRagdolled(earlier)) RagdollAPI.activeSession(earlier).release();
            earlier.discard();
        }
        level.addNewPlayer(player);
    }

    private static String fmt(double v) {
        // Two decimals, formatted with the default locale.
        return String.format("%.2f", v);
    }

    /**
     * A fake player that can be hurt: no damage-source immunity and no spawn
     * grace period.
     */
    private static final class HurtableFakePlayer extends FakePlayer {
        /**
         * FakePlayer itself is left as is; only this subclass is made hurtable.
         */
        private HurtableFakePlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
            // Drain the spawn grace so incoming hits are not blocked.
            ((ServerPlayerSpawnGraceAccessor) (Object) this).offbalance$setSpawnInvulnerableTime(0);
        }

        /**
         * Returns false for every source, so no damage type is filtered out.
         */
        @Override
        public boolean isInvulnerableTo(DamageSource source) {
            return false;
        }
    }

    private static final class Watch {
        int elapsed;
        int active;
        boolean done;
    }
}
