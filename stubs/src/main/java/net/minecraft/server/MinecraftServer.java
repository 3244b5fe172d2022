// Stand-in for Minecraft's MinecraftServer: one overworld over a kept World, a player list, commands and the tick.
package net.minecraft.server;

import host.World;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer implements CommandSource {
    private final World world;
    private final HolderLookup.Provider registryAccess = new HolderLookup.Provider() { };
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private int tickCount;

    public MinecraftServer(World world) {
        this.world = world;
        this.overworld = new ServerLevel(this, world);
    }

    public World getWorld() {
        return world;
    }

    public HolderLookup.Provider registryAccess() {
        return registryAccess;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return Level.OVERWORLD.equals(dimension) ? overworld : null;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** The console: operator permission, feedback printed. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld, 4, "Server", null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println(message.getString());
    }

    /** One tick: the level's entities, then each player (which posts PlayerTickEvent.Post), then ServerTickEvent.Post. */
    public void tickServer() {
        tickCount++;
        overworld.tick();
        for (ServerPlayer player : playerList.getPlayers()) {
            if (!player.isRemoved()) player.tick();
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Stopping: every player leaves, then dirty saved data is written to the world. */
    public void stopServer() {
        playerList.removeAll();
        overworld.getDataStorage().save();
    }
}
