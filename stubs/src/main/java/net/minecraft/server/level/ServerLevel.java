// Stand-in for Minecraft's ServerLevel: the server's overworld over a kept World.
package net.minecraft.server.level;

import host.World;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Unlike Minecraft's ServerLevel, this one has no chunk source or entity storage. Time, game rules
 * and saved data come straight from the kept World, and getEntity scans the inherited entity list
 * one by one.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final World world;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, World world) {
        super(OVERWORLD, false, world.blocks, world.extraData);
        this.server = server;
        this.world = world;
        this.dataStorage = new DimensionDataStorage(world, server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public long getGameTime() {
        return world.gameTime;
    }

    @Override
    public GameRules getGameRules() {
        return world.gameRules;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public Entity getEntity(UUID id) {
        for (Entity entity : entities) {
            if (entity.getUUID().equals(id)) return entity;
        }
        return null;
    }

    public List<ServerPlayer> players() {
        return entities.stream().filter(e -> e instanceof ServerPlayer).map(e -> (ServerPlayer) e).toList();
    }

    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    /** Advances the time and ticks every entity but the players, which the server ticks. */
    public void tick() {
        // Minecraft's tick takes a BooleanSupplier and also runs weather, day time, chunks and
        // block ticks; this one only advances the game time and ticks entities.
        world.gameTime++;
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved() && !(entity instanceof Player)) entity.tick();
        }
    }
}
