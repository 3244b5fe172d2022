/*
 * Registers an operator-only "/offbalance" command tree whose four branches each take a player
 * selector and act on every matched player. The "unconscious" branch reports each player's state
 * when given no value and sets it when given true or false. "knockout" hands each player to
 * Knockout, while "ragdoll" and "getup" work through the ragdoll API's sessions. Each handler
 * sends one feedback message and returns a count, which becomes the command's result.
 */
package com.alviza.offbalance.command;

import com.alviza.offbalance.ragdoll.Unconsciousness;
import com.alviza.offbalance.unconscious.Knockout;
import com.mojang.brigadier.arguments.BoolArgumentType;

import dev.leo.sableplayerragdoll.api.RagdollAPI;
import dev.leo.sableplayerragdoll.api.RagdollSession;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class OffBalanceCommands {
    private OffBalanceCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission level 2 check sits on the root literal, so it guards every subcommand.
        // The "unconscious" targets node has its own executes, so leaving out the boolean runs a
        // query rather than failing.
        event.getDispatcher().register(Commands.literal("offbalance")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("unconscious")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> query(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets")))
                                .then(Commands.argument("value", BoolArgumentType.bool())
                                        .executes(ctx -> set(ctx.getSource(),
                                                EntityArgument.getPlayers(ctx, "targets"),
                                                BoolArgumentType.getBool(ctx, "value"))))))
                .then(Commands.literal("knockout")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> knockOut(ctx.getSource(),
                                        EntityArgument.getPlayers(ctx, "targets")))))
                .then(Commands.literal("ragdoll")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> ragdoll(ctx.getSource(),
                                        EntityArgument.getPlayers(ctx, "targets")))))
                .then(Commands.literal("getup")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> getUp(ctx.getSource(),
                                        EntityArgument.getPlayers(ctx, "targets"))))));
    }

    /**
     * Returns the number of targets, not the number whose state changed. For example, "true" on 3
     * players, one already unconscious, still reports "Marked 3 player(s) unconscious" and returns
     * 3.
     */
    private static int set(CommandSourceStack source, Collection<ServerPlayer> targets, boolean value) {
        for (ServerPlayer player : targets) {
            Unconsciousness.setUnconscious(player, value);
        }
        int count = targets.size();
        String state = value ? "unconscious" : "conscious";
        // Passing true lets this change be broadcast to other operators and the server log, while
        // query passes false so read-only output stays private to the sender.
        source.sendSuccess(() -> Component.literal("Marked " + count + " player(s) " + state), true);
        return count;
    }

    private static int query(CommandSourceStack source, Collection<ServerPlayer> targets) {
        for (ServerPlayer player : targets) {
            // The state is read here, outside the lambda, so each message shows the value at the
            // time of the query.
            boolean unconscious = Unconsciousness.isUnconscious(player);
            source.sendSuccess(
                    () -> Component.literal(
                            player.getName().getString() + " is " + (unconscious ? "unconscious" : "conscious")),
                    false);
        }
        return targets.size();
    }

    private static int knockOut(CommandSourceStack source, Collection<ServerPlayer> targets) {
        for (ServerPlayer player : targets) {
            Knockout.knockOut(player);
        }
        int count = targets.size();
        source.sendSuccess(() -> Component.literal("Knocked out " + count + " player(s)"), true);
        return count;
    }

    /**
     * Players already ragdolled are skipped, and the rest are launched with zero velocity, so they
     * collapse in place. For example, 3 targets with 1 already ragdolled gives "Ragdolled 2
     * player(s)" and a result of 2.
     */
    private static int ragdoll(CommandSourceStack source, Collection<ServerPlayer> targets) {
        int count = 0;
        for (ServerPlayer player : targets) {
            if (!RagdollAPI.isRagdolled(player)) {
                RagdollAPI.launch(player, Vec3.ZERO);
                count++;
            }
        }
        // The lambda needs an effectively final copy of the counter.
        int launched = count;
        source.sendSuccess(() -> Component.literal("Ragdolled " + launched + " player(s)"), true);
        return launched;
    }

    /**
     * Only players with an active session are released and counted, so running this on standing
     * players reports 0.
     */
    private static int getUp(CommandSourceStack source, Collection<ServerPlayer> targets) {
        int count = 0;
        for (ServerPlayer player : targets) {
            RagdollSession session = RagdollAPI.activeSession(player);
            if (session != null) {
                session.release();
                count++;
            }
        }
        int released = count;
        source.sendSuccess(() -> Component.literal("Released " + released + " ragdoll(s)"), true);
        return released;
    }
}
