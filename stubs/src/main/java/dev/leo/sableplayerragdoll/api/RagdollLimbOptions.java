// Stand-in for the ragdoll mod's RagdollLimbOptions.
package dev.leo.sableplayerragdoll.api;

public record RagdollLimbOptions() {
    public static RagdollLimbOptions defaults() {
        return new RagdollLimbOptions();
    }
}
