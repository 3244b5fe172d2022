// Stand-in for Minecraft's CommandSourceStack: who runs a command, at what permission level, and where feedback goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final CommandSource source;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, ServerLevel level, int permissionLevel, String textName, Entity entity) {
        this.source = source;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.entity = entity;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    public Entity getEntity() {
        return entity;
    }

    /** Sends the message to the source and, when asked, to the other operators and the console. */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        Component text = message.get();
        source.sendSystemMessage(text);
        // Unlike Minecraft, no game rule gates this: vanilla checks sendCommandFeedback for
        // operators and logAdminCommands for the console.
        if (allowLogging) {
            Component logged = Component.literal("[" + textName + ": " + text.getString() + "]");
            getServer().getPlayerList().broadcastToOps(logged, entity instanceof ServerPlayer p ? p : null);
            if (source != getServer()) getServer().sendSystemMessage(logged);
        }
    }

    public void sendFailure(Component message) {
        // Sent unstyled, whereas Minecraft colors failures red.
        source.sendSystemMessage(message);
    }
}
