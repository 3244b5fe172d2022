/*
 * Checks what happens to a player's body when she logs off while offline ragdolls are on. The body
 * stays in the world, is filled from her inventory and curios, can be looted by others, is saved
 * across a restart, and hands back whatever is left when she logs in. Logging off is done with
 * `getPlayerList().remove`, and that call is what writes the `OfflineRagdollData` entry the tests
 * then read. Each entry pairs a container with a `targets` array, where `targets[i]` names the
 * player slot that container slot `i` returns to. Further checks cover cleanup of the old body,
 * the config switch, overflow when loot is applied, and the game tests that compare slots exactly.
 */
package com.alviza.offbalance.offline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alviza.offbalance.HostTest;
import com.alviza.offbalance.OffBalanceConfig;
import com.alviza.offbalance.gametest.OfflineRagdollInventoryTest;
import com.alviza.offbalance.ragdoll.PlayerlessBodyCleanup;

import dev.leo.sableplayerragdoll.api.RagdollAPI;
import dev.leo.sableplayerragdoll.physics.RagdollAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import host.Launcher;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import top.theillusivec4.curios.api.CuriosCapability;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/** J8: a logged-off player's body stays, lootable, and everything left on it comes back at login, across a restart. */
class OfflineRagdollTest extends HostTest {
    /**
     * Returns the live stacks of the curios "ring" handler; `orElseThrow` makes the test fail at
     * once if the player has no ring slot type.
     */
    private static IDynamicStackHandler rings(ServerPlayer player) {
        return player.getCapability(CuriosCapability.INVENTORY).getStacksHandler("ring").orElseThrow().getStacks();
    }

    /**
     * Gives Alex exactly six stacks: hotbar slots 0 and 4, main slot 22, inventory index 39 (the
     * head armour slot), index 40 (the offhand) and ring slot 1. The count of six is what the
     * restore-target check below expects. She is moved to (3.5, 0, 2.5) with yaw 45, and the body
     * and the later login position are measured against that point.
     */
    private ServerPlayer alexWithHerThings() {
        ServerPlayer alex = join("Alex");
        alex.getInventory().setItem(0, new ItemStack(Items.STONE, 64));
        alex.getInventory().setItem(4, new ItemStack(Items.APPLE, 16));
        alex.getInventory().setItem(22, new ItemStack(Items.DIAMOND, 3));
        alex.getInventory().setItem(39, new ItemStack(Items.IRON_HELMET));
        alex.getInventory().setItem(40, new ItemStack(Items.SHIELD));
        rings(alex).setStackInSlot(1, new ItemStack(Items.NETHERITE_INGOT));
        alex.moveTo(3.5, 0, 2.5, 45, 0);
        return alex;
    }

    @Test
    void bodyStaysIsLootedAndHandsTheRestBackAfterARestart() {
        ServerPlayer alex = alexWithHerThings();
        UUID id = alex.getUUID();
        server.getPlayerList().remove(alex);

        OfflineRagdollData.Entry entry = OfflineRagdollData.get(server).get(id);
        // The loot container holds whole rows of nine, for example 54 slots.
        assertEquals(0, entry.container.getContainerSize() % 9);
        // One non-NONE target for each of the six stacks placed; every empty slot maps to NONE.
        assertEquals(6, Arrays.stream(entry.targets).filter(t -> t.kind() != RestoreSlot.Kind.NONE).count());
        assertTrue(RagdollAssemblyHelper.equipment(entry.headId).items().get("head").is(Items.IRON_HELMET));
        assertTrue(RagdollAssemblyHelper.equipment(entry.headId).items().get("curios:ring/1").is(Items.NETHERITE_INGOT));
        ServerSubLevel torso = (ServerSubLevel) SubLevelContainer.getContainer(level).getSubLevel(entry.headId);
        // The torso is posed one block above her feet: she stood at y 0, so the torso sits at y
        // 1.0, to within 1e-9.
        assertEquals(new Vector3d(3.5, 1.0, 2.5).distance(torso.logicalPose().position()), 0, 1e-9);

        ServerPlayer steve = join("Steve");
        // Steve sneaks before clicking, and the sneaking right-click is what opens the loot menu
        // rather than some other interaction.
        steve.setShiftKeyDown(true);
        rightClick(steve, torso);
        RagdollLootMenu menu = assertInstanceOf(RagdollLootMenu.class, steve.containerMenu);
        assertEquals("Alex (Offline)", menu.getTitle().getString());
        // Finds the container slot whose target is vanilla slot 4, where the apples were, and then
        // uses that same index as the menu slot to click.
        int apples = Arrays.asList(entry.targets).indexOf(RestoreSlot.vanilla(4));
        // `QUICK_MOVE` is a shift-click, so the whole apple stack moves into Steve's inventory and
        // leaves the body.
        menu.clicked(apples, 0, ClickType.QUICK_MOVE, steve);
        assertTrue(steve.getInventory().contains(new ItemStack(Items.APPLE)));

        // The entry must survive the save and reload, or nothing would be handed back.
        restart();
        assertNotNull(OfflineRagdollData.get(server).get(id));
        alex = Launcher.login(server, "Alex");
        // Every stack still on the body goes back to the slot it came from, including armour index
        // 39, offhand index 40 and the ring below.
        assertTrue(alex.getInventory().getItem(0).is(Items.STONE) && alex.getInventory().getItem(22).is(Items.DIAMOND));
        assertTrue(alex.getInventory().getItem(39).is(Items.IRON_HELMET) && alex.getInventory().getItem(40).is(Items.SHIELD));
        assertTrue(rings(alex).getStackInSlot(1).is(Items.NETHERITE_INGOT));
        // The apples Steve took are not returned.
        assertFalse(alex.getInventory().contains(new ItemStack(Items.APPLE)));
        // Login places her back at the exact logoff position, (3.5, 0, 2.5).
        assertEquals(new Vec3(3.5, 0, 2.5), alex.position());
        // Handing the items back consumes the record, so it is removed.
        assertNull(OfflineRagdollData.get(server).get(id));

        // The old body has no session now: its root goes at once, its other parts on a later tick.
        assertTrue(OfflineRagdolls.hasOutstandingBody(alex));
        // Twenty ticks are enough for the rest of the parts to be removed.
        tick(20);
        assertFalse(OfflineRagdolls.hasOutstandingBody(alex));
        assertFalse(PlayerlessBodyCleanup.present(level, entry.headId, entry.partIds));
    }

    @Test
    void anOutstandingBodyKeepsTheDeckFromRagdollingHer() {
        ServerPlayer alex = alexWithHerThings();
        server.getPlayerList().remove(alex);
        restart();
        alex = join("Alex");
        var deck = deck(100, 55);
        stand(alex, deckTop(deck));
        Vector3d along = deck.logicalPose().orientation().transform(new Vector3d(0, 0, 0.06));
        alex.setDeltaMovement(new Vec3(along.x, along.y, along.z));
        tick(1);
        assertFalse(RagdollAPI.isRagdolled(alex));
        tick(19);
        assertFalse(RagdollAPI.isRagdolled(alex));
        // The pending body goes at the end of tick 20; the next tick's check ragdolls her.
        tick(1);
        assertTrue(RagdollAPI.isRagdolled(alex));
    }

    @Test
    void switchedOffLeavesNoBodyAndALeftoverRecordIsHandedBackFirst() {
        OffBalanceConfig.SERVER.offlineRagdollEnabled.set(false);
        ServerPlayer bob = join("Bob");
        server.getPlayerList().remove(bob);
        assertNull(OfflineRagdollData.get(server).get(bob.getUUID()));

        OffBalanceConfig.SERVER.offlineRagdollEnabled.set(true);
        ServerPlayer alex = join("Alex");
        OfflineRagdollData.Entry stale = new OfflineRagdollData.Entry();
        stale.headId = UUID.randomUUID();
        stale.container = new SimpleContainer(54);
        stale.container.setItem(0, new ItemStack(Items.DIAMOND, 5));
        OfflineRagdollData.get(server).put(alex.getUUID(), stale);
        server.getPlayerList().remove(alex);
        OfflineRagdollData.Entry entry = OfflineRagdollData.get(server).get(alex.getUUID());
        assertTrue(entry != stale && entry.container.getItem(0).is(Items.DIAMOND));
    }

    @Test
    void takenSlotsGoInLikeAPickupAndWhatDoesNotFitDrops() {
        ServerPlayer alex = join("Alex");
        SimpleContainer container = new SimpleContainer(54);
        RestoreSlot[] targets = new RestoreSlot[54];
        Arrays.fill(targets, RestoreSlot.vanilla(0));
        for (int i = 0; i < 37; i++) container.setItem(i, new ItemStack(Items.DIRT, 64));
        OfflineRagdolls.applyLoot(alex, container, targets);
        assertTrue(alex.getInventory().getItem(35).is(Items.DIRT));
        assertEquals(1, itemsOnTheGround().size());
    }

    @Test
    void theGameTestsRestoreEveryKeptStackToItsSlot() {
        OfflineRagdollInventoryTest test = new OfflineRagdollInventoryTest();
        runGameTest(100, test::lootedItemsSurviveExactlyAndReturnToTheirSlots);
        runGameTest(100, test::emptyInventoryRoundTripsToEmpty);
    }
}
