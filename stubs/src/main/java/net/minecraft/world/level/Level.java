// Stand-in for Minecraft's Level: blocks, entities, and ray casts through blocks (and, through Sable's part, sub-levels).
package net.minecraft.world.level;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));

    private final ResourceKey<Level> dimension;
    private final boolean isClientSide;
    private final Map<BlockPos, BlockState> blocks;
    private final Map<String, Object> extraData;
    protected final List<Entity> entities = new ArrayList<>();
    private final DamageSources damageSources = new DamageSources();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, Map<BlockPos, BlockState> blocks,
                    Map<String, Object> extraData) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.blocks = blocks;
        this.extraData = extraData;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public abstract long getGameTime();

    public abstract GameRules getGameRules();

    public MinecraftServer getServer() {
        return null;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    /** Other mods' data kept with this level's world. */
    public Map<String, Object> extraData() {
        return extraData;
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /**
     * The flags are ignored and positions at any height are accepted; Minecraft uses flags to
     * decide on neighbour updates and client sync, and it refuses positions outside the build
     * height.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (state.isAir()) return blocks.remove(pos) != null;
        return !state.equals(blocks.put(pos, state));
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    /** Every chunk counts as loaded. */
    public net.minecraft.world.level.chunk.LevelChunk getChunk(int chunkX, int chunkZ) {
        return new net.minecraft.world.level.chunk.LevelChunk(chunkX, chunkZ);
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.contains(entity)) return false;
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    /** Takes a removed entity out of the level. */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : List.copyOf(entities)) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)
                    && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    // ---- ray casts ----

    /** The nearest hit of the ray on this level's blocks or on any sub-level that the context does not ignore. */
    public BlockHitResult clip(ClipContext context) {
        // Blocks here are full cubes that stop the ray when solid, unlike Minecraft, which clips
        // against each block's collision or outline shape as the context's Block mode selects.
        BlockHitResult hit = traverseBlocks(context.getFrom(), context.getTo(), pos -> context.stopsAt(getBlockState(pos)));
        return SubLevelContainer.getContainer(this).clip(this, context, hit);
    }

    /**
     * Walks the ray block by block (a voxel traversal) and returns the first block that stops it, with
     * the face the ray entered through. A ray starting inside such a block hits it where it starts.
     */
    public static BlockHitResult traverseBlocks(Vec3 from, Vec3 to, Predicate<BlockPos> stops) {
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        if (stops.test(new BlockPos(x, y, z))) {
            Direction back = Math.abs(dy) >= Math.abs(dx) && Math.abs(dy) >= Math.abs(dz) ? (dy < 0 ? Direction.UP : Direction.DOWN)
                    : Math.abs(dx) >= Math.abs(dz) ? (dx < 0 ? Direction.EAST : Direction.WEST) : (dz < 0 ? Direction.SOUTH : Direction.NORTH);
            return new BlockHitResult(from, back, new BlockPos(x, y, z), true);
        }
        int sx = (int) Math.signum(dx);
        int sy = (int) Math.signum(dy);
        int sz = (int) Math.signum(dz);
        double tx = boundary(from.x, x, dx);
        double ty = boundary(from.y, y, dy);
        double tz = boundary(from.z, z, dz);
        while (true) {
            double t;
            Direction face;
            if (tx <= ty && tx <= tz) {
                t = tx;
                x += sx;
                tx += 1 / Math.abs(dx);
                face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (ty <= tz) {
                t = ty;
                y += sy;
                ty += 1 / Math.abs(dy);
                face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tz;
                z += sz;
                tz += 1 / Math.abs(dz);
                face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            // This miss always faces UP, while Minecraft's miss faces the direction nearest to the
            // vector from the ray's end back to its start.
            if (t > 1) return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to.x, to.y, to.z));
            BlockPos pos = new BlockPos(x, y, z);
            if (stops.test(pos)) return new BlockHitResult(from.add(dx * t, dy * t, dz * t), face, pos, false);
        }
    }

    /** The ray fraction at which it first crosses a block boundary along one axis. */
    private static double boundary(double start, int block, double delta) {
        if (delta == 0) return Double.POSITIVE_INFINITY;
        return (delta > 0 ? block + 1 - start : start - block) / Math.abs(delta);
    }
}
