// Stand-in for Minecraft's LevelChunk: every chunk counts as loaded.
package net.minecraft.world.level.chunk;

public record LevelChunk(int x, int z) {
}
