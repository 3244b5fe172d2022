package com.alviza.offbalance.ragdoll;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

/**
 * WAKE_AT only ever holds timers for ids that setUnconsciousUntil has also added to UNCONSCIOUS.
 */
public final class Unconsciousness {
    private Unconsciousness() {
    }

    /** Players currently unconscious server side. */
    private static final Set<UUID> UNCONSCIOUS = ConcurrentHashMap.newKeySet();
    
    /** Game time each unconscious player wakes for a timed wake-up. Absent when there is no timer. */
    private static final Map<UUID, Long> WAKE_AT = new ConcurrentHashMap<>();

    private static final String RAGDOLL_REVIVE_DYING_KEY = "isDying";
    /**
     * Checked once, when the class loads.
     */
    private static final boolean RAGDOLL_REVIVE_LOADED = ModList.get().isLoaded("ragdoll_revive");

    /** Marks or clears the player as unconscious; returns whether the state changed. */
    public static boolean setUnconscious(ServerPlayer player, boolean unconscious) {
        return setUnconscious(player.getUUID(), unconscious);
    }

    /** UUID form of {@link #setUnconscious(ServerPlayer, boolean)}. */
    public static boolean setUnconscious(UUID playerId, boolean unconscious) {
        if (!unconscious) {
            // A manual clearing also clears any pending timed wake-up.
            WAKE_AT.remove(playerId);
            return UNCONSCIOUS.remove(playerId);
        }
        // Marking unconscious drops any earlier timer, so setUnconsciousUntil must put its own
        // timer after this call. The return value only reflects the set, not the timer.
        WAKE_AT.remove(playerId);
        return UNCONSCIOUS.add(playerId);
    }

    /** Sets unconscious and tracks the game time at which it must wake up. */
    public static void setUnconsciousUntil(ServerPlayer player, long wakeAtGameTime) {
        setUnconscious(player.getUUID(), true);
        // A non-positive time leaves no timer, and the player stays out until cleared some other
        // way.
        if (wakeAtGameTime > 0) WAKE_AT.put(player.getUUID(), wakeAtGameTime);
    }

    /** True once the player's timed wake-up is due. */
    public static boolean wakeDue(UUID playerId, long gameTime) {
        Long wakeAt = WAKE_AT.get(playerId);
        // Without a timer this is never due.
        return wakeAt != null && gameTime >= wakeAt;
    }

    /** True while the player is out. */
    public static boolean isUnconscious(ServerPlayer player) {
        // Being downed by ragdoll_revive counts too, even when the player is not in the set. The
        // UUID overload checks the set only.
        return isDowned(player) || isUnconscious(player.getUUID());
    }

    public static boolean isUnconscious(UUID playerId) {
        return UNCONSCIOUS.contains(playerId);
    }

    /** True while `ragdoll_revive` has the player downed. */
    private static boolean isDowned(ServerPlayer player) {
        // The persistent flag is only read when that mod is loaded.
        return RAGDOLL_REVIVE_LOADED && player.getPersistentData().getBoolean(RAGDOLL_REVIVE_DYING_KEY);
    }

    /** Clears all unconsciousness state for the player. */
    public static void clear(UUID playerId) {
        UNCONSCIOUS.remove(playerId);
        WAKE_AT.remove(playerId);
    }
}
