package com.alviza.offbalance.api;

import com.alviza.offbalance.corpse.DeathCorpseData;
import com.alviza.offbalance.corpse.DeathCorpses;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Public entry points for other mods to work with Off-Balance death corpses: protecting a player's
 * corpses, looking up a protected corpse's owner and releasing a corpse. Call from server-side code.
 */
public final class OffBalanceCorpses {
    private OffBalanceCorpses() {
    }

    /**
     * Marks a player's corpses as protected.
     *
     * @param server  the server
     * @param ownerId the corpse owner's UUID
     */
    public static void protect(MinecraftServer server, UUID ownerId) {
        // All corpse state sits in the server's DeathCorpseData, so every call needs the live
        // server instance.
        DeathCorpseData.get(server).protect(ownerId);
    }

    /**
     * Clears a player's corpse protection.
     *
     * @param server  the server
     * @param ownerId the player's UUID
     */
    public static void unprotect(MinecraftServer server, UUID ownerId) {
        DeathCorpseData.get(server).unprotect(ownerId);
    }

    /**
     * @param server  the server
     * @param ownerId the player's UUID
     * @return whether the player's corpses are currently protected
     */
    public static boolean isProtected(MinecraftServer server, UUID ownerId) {
        return DeathCorpseData.get(server).isProtected(ownerId);
    }

    /**
     * Looks up the owner of a protected corpse.
     *
     * @param server  the server
     * @param rootId  the corpse's root sub-level UUID
     * @return the owning player's UUID, as reported by {@link DeathCorpses#ownerOfProtectedCorpse}
     */
    public static UUID ownerOfCorpse(MinecraftServer server, UUID rootId) {
        // Passes DeathCorpses' answer through unchanged. This class adds no checks or fallbacks of
        // its own.
        return DeathCorpses.ownerOfProtectedCorpse(server, rootId);
    }

    /**
     * Releases the corpse owned by the given player.
     *
     * @return the result of {@link DeathCorpses#releaseByOwner}
     */
    public static boolean release(MinecraftServer server, UUID ownerId) {
        // Passes DeathCorpses' result through unchanged. This class adds no checks of its own.
        return DeathCorpses.releaseByOwner(server, ownerId);
    }
}
