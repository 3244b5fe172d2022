// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection, game mode and spawn grace.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player implements CommandSource {
    private MinecraftServer server;
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    /** Ticks of invulnerability after spawning, counted down once per tick. */
    private int spawnInvulnerableTime = 60;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Joins another server (the same world after a restart): fresh connection, new level. */
    public void joinServer(MinecraftServer server, ServerLevel level) {
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
        setLevel(level);
        unsetRemoved();
        closeContainer();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (spawnInvulnerableTime > 0 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        return super.hurt(source, amount);
    }

    @Override
    public void tick() {
        if (spawnInvulnerableTime > 0) spawnInvulnerableTime--;
        super.tick();
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != level()) {
            level().removeEntity(this);
            level.addFreshEntity(this);
        }
        connection.teleport(x, y, z, yRot, xRot);
    }

    /** A message in this player's chat, shown on the console as the host has no client. */
    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("<to " + getGameProfile().getName() + "> " + message.getString());
    }
}
