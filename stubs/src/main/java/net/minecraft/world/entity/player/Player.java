// Stand-in for Minecraft's Player: profile, inventory, food, abilities, menus, attacking and death drops.
package net.minecraft.world.entity.player;

import java.util.Collection;
import java.util.List;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import dev.leo.sableplayerragdoll.entity.RagdollSeatEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    private static final EntityDimensions STANDING = new EntityDimensions(0.6f, 1.8f, 1.62f);
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu = new InventoryMenu(this);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private int containerCounter;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        refreshDimensions();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    @Override
    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // Every pose gets the standing box here, while Minecraft shrinks the player for crouching
        // and swimming.
        return STANDING;
    }

    /** Ticks the body, then posts PlayerTickEvent.Post. */
    @Override
    public void tick() {
        super.tick();
        // Only the Post event is posted here, while NeoForge posts PlayerTickEvent.Pre before the
        // body ticks and Post after it.
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    // The ragdoll mod's part: a player riding a ragdoll seat can be neither picked nor attacked.
    @Override
    public boolean isPickable() {
        return !isSpectator() && !(getVehicle() instanceof RagdollSeatEntity) && super.isPickable();
    }

    @Override
    public boolean isAttackable() {
        return !(getVehicle() instanceof RagdollSeatEntity);
    }

    // ---- equipment through the inventory ----

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return List.of(inventory.getItem(36), inventory.getItem(37), inventory.getItem(38), inventory.getItem(39));
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelected() : inventory.getItem(slot.inventorySlot());
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        inventory.setItem(slot == EquipmentSlot.MAINHAND ? inventory.selected : slot.inventorySlot(), stack);
    }

    @Override
    public HumanoidArm getMainArm() {
        // The right arm is fixed here, while Minecraft reads the player's chosen main hand.
        return HumanoidArm.RIGHT;
    }

    @Override
    public ItemStack eat(Level level, ItemStack stack, FoodProperties food) {
        foodData.eat(food.nutrition(), food.saturation());
        return super.eat(level, stack, food);
    }

    // ---- acting on the world ----

    /** Posts AttackEntityEvent; unless cancelled, hurts an attackable target by the held item's attack damage. */
    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled() || !target.isAttackable()) return;
        // Damage is just the held item's value here, with no attack attribute, cooldown, critical
        // hit or enchantment, unlike Minecraft.
        target.hurt(level().damageSources().playerAttack(this), getMainHandItem().getItem().getAttackDamage());
    }

    /** Right-clicking an entity. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        return entity.interact(this, hand);
    }

    /** Throws the stack into the world at the player's feet. */
    public ItemEntity drop(ItemStack stack, boolean traceItem) {
        if (stack.isEmpty()) return null;
        // The stack spawns at the feet with no throw motion or pickup delay, while Minecraft
        // throws it from just below eye height.
        ItemEntity entity = new ItemEntity(level(), getX(), getY(), getZ(), stack);
        level().addFreshEntity(entity);
        return entity;
    }

    /** Creates the provider's menu and makes it the open one. */
    public OptionalInt openMenu(MenuProvider provider) {
        // A server player in Minecraft closes the open menu before opening a new one; this keeps
        // no such step.
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    /** Unless keepInventory is on, the whole inventory becomes drops. */
    @Override
    protected void dropAllDeathLoot(Collection<ItemEntity> drops) {
        if (level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.removeItemNoUpdate(i);
            if (!stack.isEmpty()) drops.add(new ItemEntity(level(), getX(), getY(), getZ(), stack));
        }
    }
}
