/*
 * Checks the invisible proxy entity that stands in for a ragdolled player: its box and placement,
 * which damage it relays to the owner, where fire goes, what interacting with it opens, and when
 * it is removed. proxyOf joins a player, launches her ragdoll with zero velocity and ticks once,
 * after which RagdollHurtProxies holds her proxy. It also stores the player in the owner field
 * that the tests read afterwards.
 */
package com.alviza.offbalance.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alviza.offbalance.HostTest;
import com.alviza.offbalance.OffBalanceConfig;
import com.alviza.offbalance.gametest.RagdollHurtProxyTest;
import com.alviza.offbalance.offline.RagdollLootMenu;
import com.alviza.offbalance.ragdoll.Unconsciousness;

import dev.leo.sableplayerragdoll.api.RagdollAPI;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** J7: the hurt proxy stands on a ragdolled body, relays hits, fire and interaction to its owner, and goes with the ragdoll. */
class HurtProxyTest extends HostTest {
    private ServerPlayer owner;

    private RagdollHurtProxy proxyOf(String name) {
        owner = join(name);
        RagdollAPI.launch(owner, Vec3.ZERO);
        tick(1);
        return RagdollHurtProxies.of(owner);
    }

    @Test
    void entityScansFindTheBodyAndHitsLandOnThePlayer() {
        // Both scenarios run as the mod's game tests on this server, each given 400 ticks to
        // succeed.
        runGameTest(400, new RagdollHurtProxyTest()::ragdolledPlayerIsHittableByEntityScan);
    }

    @Test
    void mobsChaseTheBodyAndThePlayerAfterwards() {
        runGameTest(400, new RagdollHurtProxyTest()::mobsChaseTheBodyAndKeepChasingAfterwards);
    }

    @Test
    void proxyIsASquareBoxRoundThePaddedPartsStandingOnItsFloor() {
        RagdollHurtProxy proxy = proxyOf("Boxed");
        // Part centres span x -0.375..0.375, y 0.3125..1.6, z 0; padded by 0.35.
        assertEquals(1.45, proxy.getBbWidth(), 1e-5);
        // Height is the y span 1.2875 plus 0.35 on each side, giving 1.9875. Width is the x span
        // 0.75 plus 0.7, giving 1.45.
        assertEquals(1.9875, proxy.getBbHeight(), 1e-5);
        // The proxy's y is its floor: the vertical centre 0.95625, midway between 0.3125 and 1.6,
        // less half the height.
        assertEquals(0.95625 - 1.9875 / 2, proxy.getY(), 1e-5);
        assertTrue(proxy.isInvisible() && proxy.isSilent() && proxy.isNoGravity());

        OffBalanceConfig.SERVER.hurtProxyPadding.set(1.5);
        // The padding is read again on the next tick, so the live proxy is resized without
        // relaunching the ragdoll.
        tick(1);
        assertEquals(3.0, proxy.getBbWidth(), 1e-5);
    }

    @Test
    void onlyDirectNonExplosiveHitsFromOthersReachTheOwner() {
        RagdollHurtProxy proxy = proxyOf("Relayed");
        Zombie zombie = EntityType.ZOMBIE.create(level);
        level.addFreshEntity(zombie);
        // An explosion, a sourceless generic hit and the owner's own attack are all refused and
        // leave her at 20 health. A zombie's melee hit returns true and takes 4.
        assertFalse(proxy.hurt(new DamageSource(DamageTypes.EXPLOSION, zombie, zombie, null), 4));
        assertFalse(proxy.hurt(level.damageSources().generic(), 4));
        assertFalse(proxy.hurt(level.damageSources().playerAttack(owner), 4));
        assertEquals(20, owner.getHealth());
        assertTrue(proxy.hurt(level.damageSources().mobAttack(zombie), 4));
        assertEquals(16, owner.getHealth());

        // Fire set on the proxy lands on the owner rather than on the proxy.
        proxy.igniteForTicks(100);
        assertTrue(owner.isOnFire());
        assertFalse(proxy.isOnFire());
    }

    @Test
    void rightClickingTheProxyUsesTheBodyPartInReach() {
        RagdollHurtProxy proxy = proxyOf("Clicked");
        // The owner is made unconscious and a sneaking player near the body interacts with the
        // proxy, which must open the body's loot menu.
        Unconsciousness.setUnconscious(owner, true);
        ServerPlayer actor = join("Clicker");
        actor.moveTo(2.5, 0, 0.5, 90, 0);
        actor.setShiftKeyDown(true);
        actor.interactOn(proxy, InteractionHand.MAIN_HAND);
        assertInstanceOf(RagdollLootMenu.class, actor.containerMenu);
    }

    @Test
    void proxyGoesWithTheRagdollOrTheFeature() {
        RagdollHurtProxy proxy = proxyOf("Gone");
        // Releasing the session removes the proxy within the same call, with no tick in between.
        RagdollAPI.activeSession(owner).release();
        assertTrue(proxy.isRemoved());

        RagdollAPI.launch(owner, Vec3.ZERO);
        tick(1);
        proxy = RagdollHurtProxies.of(owner);
        // Turning hurtProxyEnabled off removes the live proxy on the next tick and leaves none
        // registered for the owner.
        OffBalanceConfig.SERVER.hurtProxyEnabled.set(false);
        tick(1);
        assertTrue(proxy.isRemoved());
        assertNull(RagdollHurtProxies.of(owner));
    }
}
