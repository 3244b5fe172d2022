/*
 * Checks that attacks from a ragdolled player are dropped while a standing player's swing still
 * does damage. The ragdoll case runs as one of the mod's game tests on this server.
 */
package com.alviza.offbalance.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alviza.offbalance.HostTest;
import com.alviza.offbalance.gametest.RagdollAttackBlockTest;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** J6: a ragdolled player's swing is dropped unless attackWhileRagdolled is on; a standing player's lands. */
class RagdollAttacksTest extends HostTest {
    @Test
    void ragdolledSwingIsDroppedUnlessAllowed() {
        runGameTest(400, new RagdollAttackBlockTest()::ragdolledPlayerCannotLandAHit);
    }

    @Test
    void aStandingPlayerLandsHerHit() {
        ServerPlayer player = join("Swinger");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
        Zombie zombie = EntityType.ZOMBIE.create(level);
        level.addFreshEntity(zombie);
        // A diamond sword deals 7, so a fresh zombie at 20 health is left at 13.
        player.attack(zombie);
        assertEquals(13, zombie.getHealth());
    }
}
