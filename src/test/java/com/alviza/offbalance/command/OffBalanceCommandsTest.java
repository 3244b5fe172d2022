/*
 * Checks the /offbalance commands by sending them through the server's dispatcher from a
 * console-like source with a chosen permission level. run clears the shared feedback list,
 * collects every message sent to the source and joins them with newlines, so assertions compare
 * the full reply. The tests cover the counts each subcommand reports, which changes are echoed to
 * online operators, and error replies that leave players untouched.
 */
package com.alviza.offbalance.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alviza.offbalance.HostTest;
import com.alviza.offbalance.OffBalanceConfig;
import com.alviza.offbalance.ragdoll.Unconsciousness;

import dev.leo.sableplayerragdoll.api.RagdollAPI;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** J13: the /offbalance commands run through the server's dispatcher as the console runs them. */
class OffBalanceCommandsTest extends HostTest {
    private final List<String> feedback = new ArrayList<>();

    private String run(int permission, String command) {
        feedback.clear();
        // The source has no entity and acts with the given permission level; its name Test appears
        // in what operators are sent.
        CommandSourceStack source = new CommandSourceStack(m -> feedback.add(m.getString()), level, permission, "Test", null);
        server.getCommands().performPrefixedCommand(source, command);
        return String.join("\n", feedback);
    }

    @Test
    void commandsReportSetKnockOutRagdollAndRelease() {
        ServerPlayer alex = join("Alex");
        ServerPlayer steve = join("Steve");
        // Without a boolean the subcommand only reports the current state.
        assertEquals("Alex is conscious", run(4, "offbalance unconscious Alex"));
        assertEquals("Marked 2 player(s) unconscious", run(4, "offbalance unconscious @a true"));
        assertTrue(Unconsciousness.isUnconscious(alex) && Unconsciousness.isUnconscious(steve));
        assertEquals("Marked 2 player(s) conscious", run(4, "offbalance unconscious @a false"));
        assertFalse(Unconsciousness.isUnconscious(alex));

        // knockout sets health to the configured knockoutHealth, ragdolls the player and marks her
        // unconscious.
        assertEquals("Knocked out 1 player(s)", run(4, "offbalance knockout Steve"));
        assertEquals(OffBalanceConfig.SERVER.knockoutHealth.get(), steve.getHealth(), 1e-6);
        assertTrue(Unconsciousness.isUnconscious(steve) && RagdollAPI.isRagdolled(steve));
        assertEquals("Ragdolled 1 player(s)", run(4, "offbalance ragdoll @a"));
        assertTrue(RagdollAPI.isRagdolled(alex));
        // Counts include only players whose state changed. The first ragdoll @a reports 1 because
        // Steve was already down, and repeating it or getup reports 0.
        assertEquals("Ragdolled 0 player(s)", run(4, "offbalance ragdoll @a"));
        assertEquals("Released 2 ragdoll(s)", run(4, "offbalance getup @a"));
        assertFalse(RagdollAPI.isRagdolled(alex) || RagdollAPI.isRagdolled(steve));
        assertEquals("Released 0 ragdoll(s)", run(4, "offbalance getup @a"));
    }

    @Test
    void changesButNotQueriesAreReportedToOperators() {
        ServerPlayer op = join("Op");
        server.getPlayerList().op(op.getGameProfile());
        PrintStream console = System.out;
        ByteArrayOutputStream chat = new ByteArrayOutputStream();
        // Messages to players show up on standard output here, so it is swapped for a buffer and
        // restored in finally, even when a command throws.
        System.setOut(new PrintStream(chat, true));
        try {
            run(4, "offbalance unconscious Op");
            run(4, "offbalance unconscious Op true");
        } finally {
            System.setOut(console);
        }
        // Only the change reaches the operator, as one bracketed line naming the source; the query
        // sends her nothing.
        assertEquals(List.of("<to Op> [Test: Marked 1 player(s) unconscious]"),
                chat.toString().lines().filter(line -> line.startsWith("<to Op>")).toList());
    }

    @Test
    void missingPermissionUnknownPlayersAndBadArgumentsAnswerWithAnErrorAndChangeNothing() {
        ServerPlayer alex = join("Alex");
        // At level 0 the subcommand is not available, so the reply matches that of a command
        // missing its argument.
        assertEquals("Unknown or incomplete command, see below for error", run(0, "offbalance ragdoll Alex"));
        assertEquals("No player was found", run(4, "offbalance ragdoll Bob"));
        assertEquals("Unknown or incomplete command, see below for error", run(4, "offbalance knockout"));
        assertEquals("Invalid boolean, expected true or false but found 'maybe'", run(4, "offbalance unconscious Alex maybe"));
        // None of the failing commands ragdolled Alex or marked her unconscious.
        assertFalse(RagdollAPI.isRagdolled(alex) || Unconsciousness.isUnconscious(alex));
    }
}
