// Stand-in for Minecraft's EntitySelector: a player name, or @a (all players), @s (the source) or @p.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String text;

    public EntitySelector(String text) {
        this.text = text;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> all = source.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> found = switch (text) {
            case "@a" -> all;
            // @p is the first listed player here, unlike Minecraft, where it is the player nearest
            // the source.
            case "@p" -> all.isEmpty() ? List.of() : List.of(all.get(0));
            case "@s" -> source.getEntity() instanceof ServerPlayer p ? List.of(p) : List.of();
            default -> {
                ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(text);
                yield player == null ? List.of() : List.of(player);
            }
        };
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
        return found;
    }
}
