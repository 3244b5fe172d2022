package com.alviza.offbalance.gametest;

import com.alviza.offbalance.ragdoll.Unconsciousness;
import com.alviza.offbalance.unconscious.ForceFeeding;
import com.alviza.offbalance.unconscious.Knockout;
import com.alviza.offbalance.unconscious.LiveBodyInventory;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Covers the unconscious-body pieces: the cutoff that decides whether a hit knocks someone out or
 * kills them, feeding an item to another player, and looting or planting items on a live body.
 * Fake Players stand in for both victim and feeder.
 */
@GameTestHolder("offbalance")
@PrefixGameTestTemplate(false)
public class UnconsciousBodyTest {

    /** Inventory slot of the head armor piece. */
    private static final int HELMET_SLOT = 39;

    /**
     * A blow of up to half max health knocks the player out; anything bigger, unmeasured, or
     * bypassing invulnerability kills, as does any hit while already unconscious.
     */
    @GameTest(template = "empty", timeoutTicks = 100, batch = "unconsciousbody")
    public void survivableBlowsKnockOutAndBigOnesKill(final GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        FakePlayer player = makePlayer(level, "ob_knockout");
        // The unconscious flag is keyed by UUID, and makePlayer always gives this name the same
        // UUID. Clearing first keeps a flag left over from an earlier run from making every blow
        // below kill.
        Unconsciousness.clear(player.getUUID());
        DamageSource punch = level.damageSources().generic();
        // With the default 20 max health, the cutoff is 10: a blow of 10 knocks out and 10.1
        // kills.
        float max = player.getMaxHealth();

        // Exactly half their max health is still survivable.
        if (!Knockout.shouldKnockOut(player, punch, max * 0.5f)) {
            helper.fail("a blow of exactly half max health should knock out, not kill");
        }
        if (!Knockout.shouldKnockOut(player, punch, 1.0f)) {
            helper.fail("a small blow should knock out, not kill");
        }
        // A hair more kills outright.
        if (Knockout.shouldKnockOut(player, punch, max * 0.5f + 0.1f)) {
            helper.fail("a blow past half max health should kill outright");
        }
        // No measured amount has to be treated as the worst case.
        if (Knockout.shouldKnockOut(player, punch, null)) {
            helper.fail("a killing blow we never measured must not be treated as survivable");
        }
        if (Knockout.shouldKnockOut(player, level.damageSources().fellOutOfWorld(), 1.0f)) {
            helper.fail("damage that bypasses invulnerability must always kill");
        }
        // Taking a hit while already out cold is final.
        Unconsciousness.setUnconscious(player, true);
        if (Knockout.shouldKnockOut(player, punch, 1.0f)) {
            helper.fail("a player who is already unconscious must die for real");
        }

        // The flag would otherwise outlive this test and leak into any later one that reuses the
        // same name.
        Unconsciousness.clear(player.getUUID());
        helper.succeed();
    }

    /**
     * Feeding a golden apple to a player must run it through their eating code end to end:
     * hunger arrives, the absorption effect is granted, and the apple is paid for.
     */
    @GameTest(template = "empty", timeoutTicks = 100, batch = "unconsciousbody")
    public void feedingRunsTheItemThroughTheVictim(final GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        FakePlayer victim = makePlayer(level, "ob_fed");
        FakePlayer feeder = makePlayer(level, "ob_feeder");
        clear(victim.getInventory());
        clear(feeder.getInventory());
        // Start below full hunger, so the apple's food can show as a rise past 4.
        victim.getFoodData().setFoodLevel(4);
        // With absorption removed, finding it afterwards can only come from the fed apple.
        victim.removeEffect(MobEffects.ABSORPTION);

        if (!ForceFeeding.isConsumable(new ItemStack(Items.GOLDEN_APPLE), victim)) {
            helper.fail("a golden apple should read as consumable");
        }
        if (ForceFeeding.isConsumable(new ItemStack(Items.STONE), victim)) {
            helper.fail("a block should not read as consumable");
        }

        // A stack of 3 makes paying for one apple visible as exactly 2 left, rather than an empty
        // stack.
        ItemStack apples = new ItemStack(Items.GOLDEN_APPLE, 3);
        if (!ForceFeeding.feed(feeder, victim, apples)) {
            helper.fail("feeding a golden apple should have gone through");
            return;
        }
        if (victim.getFoodData().getFoodLevel() <= 4) {
            helper.fail("the golden apple did not feed the victim");
        }
        if (!victim.hasEffect(MobEffects.ABSORPTION)) {
            helper.fail("the golden apple's absorption was not applied to the victim");
        }
        if (apples.getCount() != 2) {
            helper.fail("the feeder should have paid exactly one apple, had " + apples.getCount());
        }
        // The victim never keeps what was fed to them.
        if (!victim.getMainHandItem().isEmpty()) {
            helper.fail("the victim was left holding the fed item");
        }
        helper.succeed();
    }

    /**
     * A potion can be fed to another player: drinking empties the stack, so the feeder has to
     * be handed the bottle rather than losing it.
     */
    @GameTest(template = "empty", timeoutTicks = 100, batch = "unconsciousbody")
    public void feedingHandsTheEmptyBottleBack(final GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        FakePlayer victim = makePlayer(level, "ob_fed2");
        FakePlayer feeder = makePlayer(level, "ob_feeder2");
        clear(victim.getInventory());
        clear(feeder.getInventory());

        // A single potion, so drinking it leaves the stack empty and the bottle has to come back
        // separately.
        ItemStack potion = new ItemStack(Items.POTION);
        if (!ForceFeeding.feed(feeder, victim, potion)) {
            helper.fail("feeding a potion should have gone through");
            return;
        }
        if (!potion.isEmpty()) {
            helper.fail("the fed potion should have left the feeder's hand");
        }
        if (!feeder.getInventory().contains(new ItemStack(Items.GLASS_BOTTLE))) {
            helper.fail("the empty bottle should have been handed back to the feeder");
        }
        helper.succeed();
    }

    /**
     * The looting view is the victim's own inventory. Taking an item off them must come straight
     * out of their own slot, and any padding past the body must stay empty and refuse items.
     */
    @GameTest(template = "empty", timeoutTicks = 100, batch = "unconsciousbody")
    public void lootingALiveBodyTakesFromTheVictimItself(final GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        FakePlayer victim = makePlayer(level, "ob_looted");
        Inventory inv = victim.getInventory();
        clear(inv);

        // Five diamonds, so taking 2 must leave exactly 3 in the victim's own slot.
        inv.setItem(0, new ItemStack(Items.DIAMOND, 5));
        inv.setItem(HELMET_SLOT, new ItemStack(Items.IRON_HELMET));

        LiveBodyInventory body = new LiveBodyInventory(victim);
        // 54 is six rows of nine, the size of a large chest menu.
        if (body.getContainerSize() < 54) {
            helper.fail("the body view must fill the menu, had " + body.getContainerSize() + " slots");
        }
        if (!body.getItem(0).is(Items.DIAMOND) || !body.getItem(HELMET_SLOT).is(Items.IRON_HELMET)) {
            helper.fail("the body view does not show the victim's own items");
        }

        // Taking two diamonds takes them out of the victim, not out of a copy of them.
        ItemStack taken = body.removeItem(0, 2);
        if (taken.getCount() != 2 || inv.getItem(0).getCount() != 3) {
            helper.fail("taking 2 diamonds left the victim with " + inv.getItem(0).getCount() + " (want 3)");
        }
        // Pulling off the helmet strips them.
        body.removeItemNoUpdate(HELMET_SLOT);
        if (!inv.getItem(HELMET_SLOT).isEmpty()) {
            helper.fail("the victim is still wearing the looted helmet");
        }
        // Padding is empty and refuses anything placed in it.
        int padding = body.getContainerSize() - 1;
        if (!body.getItem(padding).isEmpty()) {
            helper.fail("padding slots should be empty");
        }
        if (body.canPlaceItem(padding, new ItemStack(Items.DIAMOND))) {
            helper.fail("padding slots should refuse items");
        }
        helper.succeed();
    }

    /**
     * Putting an item into the body view lands it on the victim: in their inventory, or worn if
     * it goes on the head.
     */
    @GameTest(template = "empty", timeoutTicks = 100, batch = "unconsciousbody")
    public void plantingOnALiveBodyGivesTheVictimTheItem(final GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        FakePlayer victim = makePlayer(level, "ob_planted");
        Inventory inv = victim.getInventory();
        clear(inv);

        // View indices map one to one onto the victim's own slots, as the checks on slot 3 and
        // HELMET_SLOT below rely on.
        LiveBodyInventory body = new LiveBodyInventory(victim);
        if (!body.canPlaceItem(0, new ItemStack(Items.DIAMOND))) {
            helper.fail("a body's own inventory slots should accept items");
        }
        body.setItem(3, new ItemStack(Items.DIAMOND, 7));
        body.setItem(HELMET_SLOT, new ItemStack(Items.IRON_HELMET));
        body.setChanged();

        if (!inv.getItem(3).is(Items.DIAMOND) || inv.getItem(3).getCount() != 7) {
            helper.fail("the planted diamonds did not reach the victim's inventory");
        }
        if (!inv.getItem(HELMET_SLOT).is(Items.IRON_HELMET)) {
            helper.fail("the victim is not wearing the helmet that was put on them");
        }
        helper.succeed();
    }

    /** A Fake Player whose UUID is derived from its name. */
    private static FakePlayer makePlayer(final ServerLevel level, final String name) {
        // A name-based UUID is deterministic: the same name always yields the same UUID. Each test
        // therefore uses its own names to avoid sharing a player.
        return FakePlayerFactory.get(level,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
    }

    /**
     * Every slot is emptied, armor and offhand included, so items left on a reused fake player
     * can't skew counts.
     */
    private static void clear(final Inventory inv) {
        for (int i = 0; i < inv.getContainerSize(); i++) {
            inv.setItem(i, ItemStack.EMPTY);
        }
    }
}
