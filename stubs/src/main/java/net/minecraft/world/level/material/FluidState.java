// Stand-in for Minecraft's FluidState: the fluid in a block (none, or water).
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(false);
    public static final FluidState WATER = new FluidState(true);
    private final boolean water;

    private FluidState(boolean water) {
        this.water = water;
    }

    public boolean isEmpty() {
        return !water;
    }

    public boolean is(TagKey<Fluid> tag) {
        return water && tag.equals(FluidTags.WATER);
    }
}
