/*
 * Checks the death corpse flow end to end. A player killed by a zombie leaves a ragdoll body whose
 * container holds her drops; others loot it through a take-only RagdollLootMenu, and hits shove it
 * and finally break it apart. The tests also cover how protection, a restart and the
 * OffBalanceCorpses API act on corpses. killed fills the chosen slots, moves the player and deals
 * 30 from a zombie; corpseOf then finds the entry in the server's DeathCorpseData by owner. torso
 * resolves the entry's headId sub-level, and leftClick starts breaking its centre block.
 */
package com.alviza.offbalance.corpse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alviza.offbalance.HostTest;
import com.alviza.offbalance.OffBalanceConfig;
import com.alviza.offbalance.api.OffBalanceCorpses;
import com.alviza.offbalance.gametest.DeathCorpseTest;
import com.alviza.offbalance.offline.RagdollLootMenu;
import com.alviza.offbalance.ragdoll.PlayerlessBodyCleanup;

import dev.leo.sableplayerragdoll.physics.RagdollAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import top.theillusivec4.curios.api.CuriosCapability;

/** J11 and J12: a real death leaves a lootable corpse that hits shove and break; the corpse API. */
class DeathCorpseFlowTest extends HostTest {
    private ServerPlayer killed(String name, int stacks) {
        ServerPlayer player = join(name);
        // stacks picks how many fixed items the player carries: 64 stone in hotbar slot 0, then 3
        // diamonds in slot 1, then an iron helmet in slot 39, the head armour slot.
        if (stacks > 0) player.getInventory().setItem(0, new ItemStack(Items.STONE, 64));
        if (stacks > 1) player.getInventory().setItem(1, new ItemStack(Items.DIAMOND, 3));
        if (stacks > 2) player.getInventory().setItem(39, new ItemStack(Items.IRON_HELMET));
        player.moveTo(4.5, 0, 4.5, 0, 0);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        level.addFreshEntity(zombie);
        // 30 damage is more than a fresh player's 20 health.
        player.hurt(level.damageSources().mobAttack(zombie), 30);
        return player;
    }

    private DeathCorpseData.Entry corpseOf(ServerPlayer player) {
        return DeathCorpseData.get(server).getByOwner(player.getUUID());
    }

    private ServerSubLevel torso(DeathCorpseData.Entry corpse) {
        return (ServerSubLevel) SubLevelContainer.getContainer(level).getSubLevel(corpse.headId);
    }

    private void leftClick(ServerPlayer player, DeathCorpseData.Entry corpse) {
        player.gameMode.handleBlockBreakAction(torso(corpse).getPlot().getCenterBlock(), Direction.UP);
    }

    @Test
    void deathLeavesADressedCorpseHoldingTheDropsTakeOnly() {
        ServerPlayer alex = join("Alex");
        // A netherite ingot in the first necklace curio slot checks that curios are shown on the
        // corpse as well.
        alex.getCapability(CuriosCapability.INVENTORY).getStacksHandler("necklace").orElseThrow().getStacks()
                .setStackInSlot(0, new ItemStack(Items.NETHERITE_INGOT));
        alex = killed("Alex", 3);
        DeathCorpseData.Entry corpse = corpseOf(alex);
        // Exactly three of the 54 body slots are filled and nothing lies on the ground.
        assertEquals(3, IntStream.range(0, 54).filter(i -> !corpse.container.getItem(i).isEmpty()).count());
        assertTrue(itemsOnTheGround().isEmpty());
        var gear = RagdollAssemblyHelper.equipment(corpse.headId).items();
        assertTrue(gear.get("head").is(Items.IRON_HELMET) && gear.get("curios:necklace/0").is(Items.NETHERITE_INGOT));

        ServerPlayer steve = join("Steve");
        steve.getInventory().setItem(0, new ItemStack(Items.APPLE, 5));
        // A plain right-click passes; only a sneaking one opens the loot menu.
        assertEquals(InteractionResult.PASS, rightClick(steve, torso(corpse)));
        steve.setShiftKeyDown(true);
        rightClick(steve, torso(corpse));
        RagdollLootMenu menu = assertInstanceOf(RagdollLootMenu.class, steve.containerMenu);
        assertEquals("Alex's Corpse", menu.getTitle().getString());
        // Body slot 5 refuses an apple because the menu is take-only.
        assertFalse(menu.getSlot(5).mayPlace(new ItemStack(Items.APPLE)));
        // Menu index 81 is Steve's hotbar slot 0: shift-clicking it would move the apples into the
        // body, which take-only refuses, so they stay. Index 0 is the first body slot, and its
        // stone moves into his inventory.
        menu.clicked(81, 0, ClickType.QUICK_MOVE, steve);
        menu.clicked(0, 0, ClickType.QUICK_MOVE, steve);
        assertTrue(steve.getInventory().getItem(0).is(Items.APPLE));
        assertTrue(steve.getInventory().contains(new ItemStack(Items.STONE, 64)));
    }

    @Test
    void hitsShoveTheBodyAndTheFifthCountedHitScattersIt() {
        DeathCorpseData.Entry corpse = corpseOf(killed("Alex", 2));
        ServerPlayer steve = join("Steve");
        // Steve stands at x 2.5 facing east (yaw -90), with the body at x 4.5, so the shove points
        // along +x and sets it spinning.
        steve.moveTo(2.5, 0, 4.5, -90, 0);
        leftClick(steve, corpse);
        Vector3d push = new Vector3d(torso(corpse).linearVelocity);
        assertTrue(push.x > 0 && torso(corpse).angularVelocity.length() > 0);
        // Every part gets the torso's linear velocity, so the body moves as one.
        for (UUID part : corpse.partIds) {
            assertEquals(push, ((ServerSubLevel) SubLevelContainer.getContainer(level).getSubLevel(part)).linearVelocity);
        }
        tick(3);
        // A hit 3 ticks after the first changes nothing. The first hit plus the four below, spaced
        // 4 ticks apart, make the five counted hits.
        leftClick(steve, corpse);
        assertEquals(push, torso(corpse).linearVelocity);
        for (int hit = 2; hit <= 5; hit++) {
            tick(4);
            leftClick(steve, corpse);
        }
        // After the fifth hit the entry is gone, its two stacks lie on the ground and no part of
        // the body remains.
        assertNull(DeathCorpseData.get(server).getByHead(corpse.headId));
        assertEquals(2, itemsOnTheGround().size());
        assertFalse(PlayerlessBodyCleanup.present(level, corpse.headId, corpse.partIds));
    }

    @Test
    void protectedCorpsesOnlyShoveAndLootedOnesAreSweptEvery20Ticks() {
        ServerPlayer alex = join("Alex");
        // Alex is protected before she dies, so six hits only shove her corpse and its entry
        // stays.
        OffBalanceCorpses.protect(server, alex.getUUID());
        DeathCorpseData.Entry kept = corpseOf(killed("Alex", 1));
        DeathCorpseData.Entry looted = corpseOf(killed("Bob", 1));
        ServerPlayer steve = join("Steve");
        for (int hit = 1; hit <= 6; hit++) {
            leftClick(steve, kept);
            tick(4);
        }
        assertNotNull(DeathCorpseData.get(server).getByHead(kept.headId));

        // Emptying slot 0 loots each single-stack corpse. Ticking up to the next multiple of 20
        // (for example 3 ticks from tick 37) runs the sweep, which removes only the unprotected
        // one.
        kept.container.removeItemNoUpdate(0);
        looted.container.removeItemNoUpdate(0);
        tick(20 - server.getTickCount() % 20);
        assertNotNull(DeathCorpseData.get(server).getByHead(kept.headId));
        assertNull(DeathCorpseData.get(server).getByHead(looted.headId));
    }

    @Test
    void noCorpseWhenSwitchedOffEmptyOrKnockedOut() {
        // With the feature off, the stack falls to the ground and no entry is made.
        OffBalanceConfig.SERVER.deathCorpseEnabled.set(false);
        assertNull(corpseOf(killed("Off", 1)));
        assertEquals(1, itemsOnTheGround().size());
        OffBalanceConfig.SERVER.deathCorpseEnabled.set(true);

        // With nothing to drop there is no corpse. With keepInventory on nothing drops either, yet
        // deathCorpseSpawnEmpty makes one anyway.
        assertNull(corpseOf(killed("Empty", 0)));
        level.getGameRules().setBoolean(GameRules.RULE_KEEPINVENTORY, true);
        OffBalanceConfig.SERVER.deathCorpseSpawnEmpty.set(true);
        assertNotNull(corpseOf(killed("Kept", 1)));
        level.getGameRules().setBoolean(GameRules.RULE_KEEPINVENTORY, false);

        ServerPlayer knocked = join("Knocked");
        // A generic hit of 8 at 3 health leaves no corpse entry for this player.
        knocked.setHealth(3);
        knocked.hurt(level.damageSources().generic(), 8);
        assertNull(corpseOf(knocked));
    }

    @Test
    void corpsesAndProtectionSurviveARestartAndTheApiReleasesThem() {
        ServerPlayer alex = join("Alex");
        OffBalanceCorpses.protect(server, alex.getUUID());
        DeathCorpseData.Entry corpse = corpseOf(killed("Alex", 2));
        // ownerOfCorpse names the owner only for a protected corpse; Bob's unprotected body and an
        // unknown id both give null.
        assertEquals(alex.getUUID(), OffBalanceCorpses.ownerOfCorpse(server, corpse.headId));
        DeathCorpseData.Entry unprotected = corpseOf(killed("Bob", 1));
        assertNull(OffBalanceCorpses.ownerOfCorpse(server, unprotected.headId));
        assertNull(OffBalanceCorpses.ownerOfCorpse(server, UUID.randomUUID()));

        // After the restart the protection and the corpse contents are read back, including the
        // diamonds in body slot 1.
        restart();
        assertTrue(OffBalanceCorpses.isProtected(server, alex.getUUID()));
        assertEquals(alex.getUUID(), OffBalanceCorpses.ownerOfCorpse(server, corpse.headId));
        assertTrue(DeathCorpseData.get(server).getByHead(corpse.headId).container.getItem(1).is(Items.DIAMOND));

        // release drops the corpse's two stacks and clears protection. A second call returns
        // false, and 20 ticks later none of the body's parts remain.
        assertTrue(OffBalanceCorpses.release(server, alex.getUUID()));
        assertFalse(OffBalanceCorpses.isProtected(server, alex.getUUID()));
        assertEquals(2, itemsOnTheGround().size());
        assertFalse(OffBalanceCorpses.release(server, alex.getUUID()));
        tick(20);
        assertFalse(PlayerlessBodyCleanup.present(level, corpse.headId, corpse.partIds));
    }

    @Test
    void theGameTestsTakeOnlyRule() {
        // The take-only rule also runs as a game test, given 100 ticks.
        runGameTest(100, new DeathCorpseTest()::takeOnlyCorpseRejectsInsertionButYieldsItems);
    }
}
