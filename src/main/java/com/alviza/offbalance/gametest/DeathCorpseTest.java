/*
 * Checks that a loot menu opened over a take-only corpse container lets items out but never in.
 * The test puts stone and diamonds into a 54-slot container, empties a fake player's inventory,
 * and wraps both in a RagdollLootMenu. It then drives the menu through its slot placement check
 * and quickMoveStack in both directions. Item counts in the corpse and the inventory are compared
 * before and after each move, so the test can tell a blocked transfer from a lost or duplicated
 * item.
 */
package com.alviza.offbalance.gametest;

import com.alviza.offbalance.offline.RagdollLootMenu;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Logic-level proof of the death-corpse rules, using only container and menu mechanics:
 *
 * <ul>
 *   <li>{@link #takeOnlyCorpseRejectsInsertionButYieldsItems}: a take-only corpse's slots refuse
 *       insertion while handing items over intact.
 * </ul>
 */
@GameTestHolder("offbalance")
@PrefixGameTestTemplate(false)
public class DeathCorpseTest {

    /**
     * Matches the 54-slot corpse container created below; in the menu, the player's slots are
     * numbered after these body slots.
     */
    private static final int BODY_SLOTS = 54;
    /**
     * The menu numbering puts the 27 main-inventory slots after the body slots, so hotbar slot 0
     * lands at 54 + 27 = 81.
     */
    private static final int FIRST_HOTBAR_MENU_SLOT = 81; // 54 + 27

    @GameTest(template = "empty", timeoutTicks = 100, batch = "deathcorpse")
    public void takeOnlyCorpseRejectsInsertionButYieldsItems(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        // The name fixes the fake player's UUID, so every run of this test uses the same player.
        final FakePlayer player = makePlayer(level, "ob_corpse_a");
        final Inventory inv = player.getInventory();
        // The fake player may carry items from an earlier run, so the inventory is emptied before
        // any counts are taken.
        clear(inv);

        final SimpleContainer corpse = new SimpleContainer(BODY_SLOTS);
        corpse.setItem(0, new ItemStack(Items.STONE, 64));
        corpse.setItem(1, new ItemStack(Items.DIAMOND, 5));
        final RagdollLootMenu menu = new RagdollLootMenu(1, inv, corpse, () -> true, true);

        // Refusal at the container level: nothing can be put INTO a take-only corpse.
        if (menu.getSlot(0).mayPlace(new ItemStack(Items.DIRT))) {
            helper.fail("take-only corpse slot 0 wrongly accepts placement");
            return;
        }

        // Shift-moving an inventory stack into the corpse must be a no-op (items stay in the
        // inventory); shift-moving a corpse stack into the inventory must succeed.
        inv.setItem(0, new ItemStack(Items.APPLE, 16));
        menu.quickMoveStack(player, FIRST_HOTBAR_MENU_SLOT); // hotbar slot 0 in menu numbering
        // Slot 2 is the first free corpse slot after stone and diamonds, so a move would most
        // likely land there; the whole-container apple count also catches apples placed anywhere
        // else.
        if (!corpse.getItem(2).isEmpty() || countOf(corpse, Items.APPLE) != 0) {
            helper.fail("an item was shift-moved into a take-only corpse");
            return;
        }
        // A rejected move must leave all 16 apples with the player, not simply delete them.
        if (countOf(inv, Items.APPLE) != 16) {
            helper.fail("the rejected apples went missing from the player");
            return;
        }
        menu.quickMoveStack(player, 0); // chest slot 0 -> inventory
        if (!corpse.getItem(0).isEmpty()) {
            helper.fail("corpse slot 0 should be empty after looting it");
            return;
        }
        if (countOf(inv, Items.STONE) != 64) {
            helper.fail("looted stone was not conserved (found " + countOf(inv, Items.STONE) + ")");
            return;
        }
        if (countOf(corpse, Items.DIAMOND) != 5) {
            helper.fail("looting one stack disturbed the other corpse items");
            return;
        }

        helper.succeed();
    }

    /**
     * Derives a name-based UUID from the UTF-8 bytes of the name and adds the player to the level
     * only if no entity with that UUID is already present.
     */
    private static FakePlayer makePlayer(final ServerLevel level, final String name) {
        final FakePlayer player = FakePlayerFactory.get(level, new GameProfile(
                UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        if (level.getEntity(player.getUUID()) == null) {
            level.addNewPlayer(player);
        }
        return player;
    }

    /**
     * Covers every slot the inventory reports, including armor and offhand, not just the main
     * grid.
     */
    private static void clear(final Inventory inv) {
        for (int i = 0; i < inv.getContainerSize(); i++) {
            inv.setItem(i, ItemStack.EMPTY);
        }
    }

    /**
     * Sums counts over all slots, so stacks of one item split across slots add up; for example, 40
     * + 24 stone gives 64.
     */
    private static int countOf(final Container container, final Item item) {
        int total = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            final ItemStack stack = container.getItem(i);
            if (stack.is(item)) {
                total += stack.getCount();
            }
        }
        return total;
    }
}
