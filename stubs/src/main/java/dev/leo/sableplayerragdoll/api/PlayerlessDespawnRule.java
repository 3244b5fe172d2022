// Stand-in for the ragdoll mod's PlayerlessDespawnRule: when a playerless body goes by itself.
package dev.leo.sableplayerragdoll.api;

public final class PlayerlessDespawnRule {
    private static final PlayerlessDespawnRule NEVER = new PlayerlessDespawnRule();

    private PlayerlessDespawnRule() {
    }

    /** The body stays until it is released. */
    public static PlayerlessDespawnRule never() {
        return NEVER;
    }
}
