/*
 * Checks what another player's right-click on a knocked-out player's current body does. Sneaking
 * opens a loot menu whose slots are the victim's own inventory. Food or a potion is fed to the
 * victim. Other held items pass through. Conscious bodies, older bodies and the victim's own
 * clicks are left alone.
 */
package com.alviza.offbalance.unconscious;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alviza.offbalance.HostTest;
import com.alviza.offbalance.OffBalanceConfig;
import com.alviza.offbalance.gametest.UnconsciousBodyTest;
import com.alviza.offbalance.offline.RagdollLootMenu;

import dev.leo.sableplayerragdoll.api.PlayerlessDespawnRule;
import dev.leo.sableplayerragdoll.api.RagdollAPI;
import dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity.BodyPart;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** J10: another player loots or force-feeds an unconscious player's current body. */
class UnconsciousInteractionTest extends HostTest {
    /**
     * Every victim carries 5 diamonds in slot 0, and the tests read this stack back through the
     * menu and the victim's hand.
     */
    private ServerPlayer knockedOut(String name) {
        ServerPlayer victim = join(name);
        victim.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 5));
        Knockout.knockOut(victim);
        return victim;
    }

    private ServerPlayer holding(String name, ItemStack stack) {
        ServerPlayer actor = join(name);
        actor.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return actor;
    }

    @Test
    void sneakingOpensTheVictimsOwnInventory() {
        ServerPlayer victim = knockedOut("Sleeper");
        ServerPlayer actor = join("Looter");
        actor.setShiftKeyDown(true);
        rightClick(actor, part(victim, BodyPart.LEFT_ARM));

        RagdollLootMenu menu = assertInstanceOf(RagdollLootMenu.class, actor.containerMenu);
        assertEquals("Sleeper (Unconscious)", menu.getTitle().getString());
        assertEquals(2, menu.getSlot(0).remove(2).getCount());
        assertEquals(3, victim.getInventory().getItem(0).getCount());
        menu.getSlot(39).set(new ItemStack(Items.IRON_HELMET));
        assertTrue(victim.getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET));
        assertFalse(menu.getSlot(53).mayPlace(new ItemStack(Items.DIAMOND)));
        assertTrue(menu.stillValid(actor));
        Knockout.wakeUp(victim);
        assertFalse(menu.stillValid(actor));

        OffBalanceConfig.SERVER.unconsciousInventoryAccess.set(false);
        ServerPlayer other = knockedOut("Sleeper2");
        // The menu is closed first so that the check that follows sees what the click itself
        // opened.
        actor.closeContainer();
        // With inventory access off, the click passes and no menu opens.
        assertEquals(InteractionResult.PASS, rightClick(actor, part(other, BodyPart.TORSO)));
        assertSame(actor.inventoryMenu, actor.containerMenu);
    }

    @Test
    void foodAndPotionsAreFedToTheVictim() {
        ServerPlayer victim = knockedOut("Fed");
        victim.getFoodData().setFoodLevel(4);
        ServerPlayer feeder = holding("Feeder", new ItemStack(Items.GOLDEN_APPLE, 3));
        assertEquals(InteractionResult.SUCCESS, rightClick(feeder, part(victim, BodyPart.HEAD)));
        assertEquals(8, victim.getFoodData().getFoodLevel());
        assertTrue(victim.hasEffect(MobEffects.ABSORPTION));
        assertEquals(2, feeder.getMainHandItem().getCount());
        assertTrue(victim.getMainHandItem().is(Items.DIAMOND));
        rightClick(feeder, part(victim, BodyPart.HEAD));
        assertEquals(2, feeder.getMainHandItem().getCount());

        ItemStack potion = new ItemStack(Items.POTION);
        potion.set(DataComponents.POTION_CONTENTS, new PotionContents(List.of(new MobEffectInstance(MobEffects.REGENERATION, 900, 0))));
        ServerPlayer brewer = holding("Brewer", potion);
        rightClick(brewer, part(victim, BodyPart.TORSO));
        // The potion's regeneration is applied to the victim, and the empty bottle goes to the one
        // who fed it.
        assertTrue(victim.hasEffect(MobEffects.REGENERATION));
        assertTrue(brewer.getInventory().contains(new ItemStack(Items.GLASS_BOTTLE)));

        ServerPlayer mason = holding("Mason", new ItemStack(Items.STONE, 4));
        // Stone is neither food nor a potion, so the click passes and all 4 stay in the mason's
        // hand.
        assertEquals(InteractionResult.PASS, rightClick(mason, part(victim, BodyPart.TORSO)));
        assertEquals(4, mason.getMainHandItem().getCount());
    }

    @Test
    void consciousOwnAndOlderBodiesAreLeftAlone() {
        ServerPlayer awake = join("Awake");
        RagdollAPI.launch(awake, Vec3.ZERO);
        ServerPlayer feeder = holding("Feeder2", new ItemStack(Items.APPLE, 4));
        assertEquals(InteractionResult.PASS, rightClick(feeder, part(awake, BodyPart.TORSO)));

        ServerPlayer victim = knockedOut("Twice");
        ServerSubLevel older = part(victim, BodyPart.TORSO);
        RagdollAPI.detachActive(victim, PlayerlessDespawnRule.never());
        RagdollAPI.launch(victim, Vec3.ZERO);
        assertEquals(InteractionResult.PASS, rightClick(feeder, older));
        victim.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.APPLE));
        assertEquals(InteractionResult.PASS, rightClick(victim, part(victim, BodyPart.TORSO)));
        assertEquals(4, feeder.getMainHandItem().getCount());
    }

    @Test
    void theGameTestsFeedAndLootThroughTheVictim() {
        UnconsciousBodyTest test = new UnconsciousBodyTest();
        runGameTest(100, test::feedingRunsTheItemThroughTheVictim);
        runGameTest(100, test::feedingHandsTheEmptyBottleBack);
        runGameTest(100, test::lootingALiveBodyTakesFromTheVictimItself);
        runGameTest(100, test::plantingOnALiveBodyGivesTheVictimTheItem);
    }
}
