// Stand-in for the ragdoll mod's DespawnCondition: once it holds, the session ends.
package dev.leo.sableplayerragdoll.api;

@FunctionalInterface
public interface DespawnCondition {
    boolean shouldDespawn(RagdollSession session);
}
