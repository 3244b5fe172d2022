// Stand-in for Minecraft's Blocks: the blocks the code names, and water.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.FluidState;

public final class Blocks {
    public static final Block AIR = new Block(false, FluidState.EMPTY);
    public static final Block STONE = new Block(true, FluidState.EMPTY);
    public static final Block WATER = new Block(false, FluidState.WATER);

    private Blocks() {
    }
}
