// Stand-in for Curios' CuriosCapability: every player has ring (2), necklace (1) and back (1) slots, each with
// regular and cosmetic stacks, kept with the player.
package top.theillusivec4.curios.api;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.EntityCapability;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class CuriosCapability {
    public static final EntityCapability<ICuriosItemHandler, Void> INVENTORY =
            EntityCapability.createVoid(ResourceLocation.fromNamespaceAndPath("curios", "inventory"), ICuriosItemHandler.class);
    /**
     * Handlers live only in this map and are not saved, whereas Curios stores the inventory with
     * the player's data.
     */
    private static final Map<Entity, ICuriosItemHandler> HANDLERS = new WeakHashMap<>();

    static {
        INVENTORY.registerProvider((entity, context) -> entity instanceof Player
                ? HANDLERS.computeIfAbsent(entity, e -> new Handler()) : null);
    }

    private CuriosCapability() {
    }

    private record Handler(Map<String, ICurioStacksHandler> curios) implements ICuriosItemHandler {
        Handler() {
            this(new LinkedHashMap<>());
            curios.put("ring", new Stacks(new Slots(2), new Slots(2)));
            curios.put("necklace", new Stacks(new Slots(1), new Slots(1)));
            curios.put("back", new Stacks(new Slots(1), new Slots(1)));
        }

        @Override
        public Map<String, ICurioStacksHandler> getCurios() {
            return curios;
        }

        @Override
        public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
            return Optional.ofNullable(curios.get(identifier));
        }
    }

    private record Stacks(IDynamicStackHandler getStacks, IDynamicStackHandler getCosmeticStacks) implements ICurioStacksHandler {
        @Override
        public void update() {
        }
    }

    private static final class Slots implements IDynamicStackHandler {
        private final ItemStack[] stacks;

        Slots(int size) {
            stacks = new ItemStack[size];
            Arrays.fill(stacks, ItemStack.EMPTY);
        }

        @Override
        public int getSlots() {
            return stacks.length;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return stacks[slot];
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            stacks[slot] = stack;
        }

        /**
         * Any stack is accepted for an in-range slot in this stub; Curios checks the item against
         * the slot type's validators.
         */
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return slot >= 0 && slot < stacks.length;
        }
    }
}
