/*
 * Checks that a killing blow no larger than half of max health leaves the player alive at 1
 * health, unconscious and ragdolled. While she is out she is kept blind, and she drops nothing.
 * Other cases check which hits still kill, how she wakes, and that logging out clears the state.
 * `hitFor` sets up each victim with a stack of stone, a chosen health and a zombie hit of a chosen
 * size.
 */
package com.alviza.offbalance.unconscious;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alviza.offbalance.HostTest;
import com.alviza.offbalance.OffBalanceConfig;
import com.alviza.offbalance.corpse.DeathCorpseData;
import com.alviza.offbalance.gametest.UnconsciousBodyTest;
import com.alviza.offbalance.ragdoll.Unconsciousness;

import dev.leo.sableplayerragdoll.api.RagdollAPI;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** J9: a small killing blow knocks the player out instead of killing her, until she wakes. */
class KnockoutTest extends HostTest {
    /**
     * The 64 stone in slot 0 shows whether a knockout drops items, and the zombie makes the damage
     * a mob attack.
     */
    private ServerPlayer hitFor(String name, float health, float damage) {
        ServerPlayer player = join(name);
        player.getInventory().setItem(0, new ItemStack(Items.STONE, 64));
        player.setHealth(health);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        level.addFreshEntity(zombie);
        player.hurt(level.damageSources().mobAttack(zombie), damage);
        return player;
    }

    @Test
    void aBlowOfAtMostHalfTheMaxHealthKnocksOut() {
        ServerPlayer player = hitFor("Knocked", 3, 8);
        assertTrue(player.isAlive());
        assertEquals(1.0f, player.getHealth());
        assertTrue(Unconsciousness.isUnconscious(player));
        assertTrue(RagdollAPI.activeSession(player).isDismountLocked());
        assertFalse(RagdollAPI.activeSession(player).despawnConditions().isEmpty());
        tick(1);
        MobEffectInstance blindness = player.getEffect(MobEffects.BLINDNESS);
        // The blindness is hidden: no particles and no icon.
        assertTrue(blindness != null && !blindness.isVisible() && !blindness.showIcon());
        assertEquals(64, player.getInventory().getItem(0).getCount());
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(-50, -50, -50, 50, 50, 50), e -> true).isEmpty());
        assertTrue(DeathCorpseData.get(server).corpses().isEmpty());
        tick(40);
        // Forty ticks later the blindness still has more than 60 ticks to run, so it keeps being
        // topped up.
        assertTrue(player.getEffect(MobEffects.BLINDNESS).getDuration() > 60);
    }

    @Test
    void bigBlowsTheVoidBlowsWhileOutAndTheSwitchKill() {
        assertFalse(hitFor("Big", 3, 15).isAlive());

        ServerPlayer voided = join("Voided");
        voided.setHealth(3);
        voided.hurt(level.damageSources().fellOutOfWorld(), 8);
        assertFalse(voided.isAlive());

        ServerPlayer out = join("Out");
        Unconsciousness.setUnconscious(out, true);
        out.setHealth(3);
        out.hurt(level.damageSources().generic(), 5);
        assertFalse(out.isAlive());

        OffBalanceConfig.SERVER.knockoutInsteadOfDeath.set(false);
        assertFalse(hitFor("Off", 3, 8).isAlive());
    }

    @Test
    void wakesAfter30SecondsOrWhenHealedStillRagdolled() {
        ServerPlayer timed = hitFor("Timed", 3, 8);
        tick(599);
        assertTrue(Unconsciousness.isUnconscious(timed));
        tick(1);
        assertFalse(Unconsciousness.isUnconscious(timed));
        assertNull(timed.getEffect(MobEffects.BLINDNESS));
        assertTrue(RagdollAPI.isRagdolled(timed));

        ServerPlayer healed = hitFor("Healed", 3, 8);
        healed.setHealth(10);
        tick(1);
        assertFalse(Unconsciousness.isUnconscious(healed));
    }

    @Test
    void wakingKeepsBlindnessTheKnockoutNeverGaveAndLogoutForgets() {
        ServerPlayer player = join("Blind");
        player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 1000, 0));
        Unconsciousness.setUnconscious(player, true);
        tick(1);
        Unconsciousness.setUnconscious(player, false);
        tick(1);
        assertTrue(player.hasEffect(MobEffects.BLINDNESS));

        ServerPlayer leaver = hitFor("Leaver", 3, 8);
        server.getPlayerList().remove(leaver);
        assertFalse(Unconsciousness.isUnconscious(leaver.getUUID()));
    }

    @Test
    void theCutoffBetweenKnockoutAndDeath() {
        runGameTest(100, new UnconsciousBodyTest()::survivableBlowsKnockOutAndBigOnesKill);
    }
}
