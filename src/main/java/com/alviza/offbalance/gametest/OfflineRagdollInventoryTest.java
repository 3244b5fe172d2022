package com.alviza.offbalance.gametest;

import com.alviza.offbalance.offline.OfflineRagdolls;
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
 * Logic-level proof that the OFFLINE loot flow preserves every item exactly once:
 *
 * <ul>
 *   <li>{@link #lootedItemsSurviveExactlyAndReturnToTheirSlots}: capture -> loot one stack ->
 *       put stale junk into the live inventory -> apply the body; every kept stack returns to
 *       its exact original slot/count (armor/offhand included), and the junk is wiped.
 *   <li>{@link #emptyInventoryRoundTripsToEmpty}: an empty inventory captures as an empty
 *       double chest and applies without creating anything.
 * </ul>
 */
@GameTestHolder("offbalance")
@PrefixGameTestTemplate(false)
public class OfflineRagdollInventoryTest {

    /**
     * Vanilla inventory layout: 0–35 main and hotbar, 36–39 armor with 39 the head, 40 the
     * offhand.
     */
    private static final int HELMET_SLOT = 39;
    private static final int OFFHAND_SLOT = 40;

    @GameTest(template = "empty", timeoutTicks = 100, batch = "offlineragdoll")
    public void lootedItemsSurviveExactlyAndReturnToTheirSlots(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final FakePlayer player = makePlayer(level, "ob_offline_a");
        final Inventory inv = player.getInventory();
        clear(inv);

        // Stacks are spread over the hotbar, the main grid, armor and offhand, so the restore must
        // map every section back.
        inv.setItem(0, new ItemStack(Items.STONE, 64));
        inv.setItem(4, new ItemStack(Items.APPLE, 16));
        inv.setItem(22, new ItemStack(Items.DIAMOND, 3));
        inv.setItem(HELMET_SLOT, new ItemStack(Items.IRON_HELMET));
        inv.setItem(OFFHAND_SLOT, new ItemStack(Items.SHIELD));

        final OfflineRagdolls.Loot loot = OfflineRagdolls.buildLoot(player);
        final SimpleContainer body = loot.container();

        // (1) Capture: the body carries the five item stacks. Loot the apples.
        assertStackCount(helper, body, 5);
        final int appleSlot = findSlot(body, Items.APPLE);
        if (appleSlot < 0) {
            helper.fail("captured body is missing the apples");
            return;
        }
        // Emptying the slot in place leaves a gap; later stacks keep their positions, which the
        // restore must tolerate.
        body.setItem(appleSlot, ItemStack.EMPTY);

        // (2) Live inventory changes while the player is offline: stale junk that the
        // authoritative restore must wipe.
        clear(inv);
        inv.setItem(0, new ItemStack(Items.COBBLESTONE, 64));
        inv.setItem(10, new ItemStack(Items.NETHERITE_INGOT));

        // (3) Apply the looted (gapped) body.
        OfflineRagdolls.applyLoot(player, body, loot.targets());

        // (4) Kept items returned EXACTLY to their slots.
        assertSlot(helper, inv, 0, Items.STONE, 64);
        assertSlot(helper, inv, 22, Items.DIAMOND, 3);
        assertSlot(helper, inv, HELMET_SLOT, Items.IRON_HELMET, 1);
        assertSlot(helper, inv, OFFHAND_SLOT, Items.SHIELD, 1);
        // Looted apples and the stale junk must be gone; exactly the four kept stacks remain.
        assertEmpty(helper, inv, 4);
        assertEmpty(helper, inv, 10);
        // Stone, diamonds, helmet and shield: four stacks, nothing more.
        assertStackCount(helper, inv, 4);
        if (countOf(inv, Items.COBBLESTONE) != 0 || countOf(inv, Items.NETHERITE_INGOT) != 0) {
            helper.fail("stale junk survived the authoritative restore");
            return;
        }

        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100, batch = "offlineragdoll")
    public void emptyInventoryRoundTripsToEmpty(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final FakePlayer player = makePlayer(level, "ob_offline_b");
        final Inventory inv = player.getInventory();
        clear(inv);

        final OfflineRagdolls.Loot loot = OfflineRagdolls.buildLoot(player);
        // A valid double chest that starts completely empty.
        if (loot.container().getContainerSize() < 54) {
            helper.fail("loot container should be at least a double chest (54), was " + loot.container().getContainerSize());
            return;
        }
        assertStackCount(helper, loot.container(), 0);

        // Live inventory has since gained an item (must be removed by the restore).
        inv.setItem(3, new ItemStack(Items.DIRT, 12));
        OfflineRagdolls.applyLoot(player, loot.container(), loot.targets());

        assertStackCount(helper, inv, 0);

        helper.succeed();
    }

    private static FakePlayer makePlayer(final ServerLevel level, final String name) {
        final FakePlayer player = FakePlayerFactory.get(level, new GameProfile(
                UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        if (level.getEntity(player.getUUID()) == null) {
            level.addNewPlayer(player);
        }
        return player;
    }

    private static void clear(final Inventory inv) {
        for (int i = 0; i < inv.getContainerSize(); i++) {
            inv.setItem(i, ItemStack.EMPTY);
        }
    }

    /**
     * Returns the first matching slot, or -1 if the item is absent.
     */
    private static int findSlot(final SimpleContainer container, final Item item) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (container.getItem(i).is(item)) {
                return i;
            }
        }
        return -1;
    }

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

    /**
     * Counts occupied slots, not items; a single stack of 64 counts as 1.
     */
    private static void assertStackCount(final GameTestHelper helper, final Container container, final int expected) {
        int count = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (!container.getItem(i).isEmpty()) {
                count++;
            }
        }
        if (count != expected) {
            helper.fail("expected " + expected + " non-empty stacks, found " + count);
        }
    }

    private static void assertSlot(final GameTestHelper helper, final Inventory inv, final int slot,
                                   final Item item, final int count) {
        final ItemStack stack = inv.getItem(slot);
        if (!stack.is(item) || stack.getCount() != count) {
            helper.fail("slot " + slot + " expected " + count + "x " + item + " but was " + stack);
        }
    }

    private static void assertEmpty(final GameTestHelper helper, final Inventory inv, final int slot) {
        if (!inv.getItem(slot).isEmpty()) {
            helper.fail("slot " + slot + " should be empty but was " + inv.getItem(slot));
        }
    }
}
