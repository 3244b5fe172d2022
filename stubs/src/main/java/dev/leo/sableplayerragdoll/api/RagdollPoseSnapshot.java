// Stand-in for the ragdoll mod's RagdollPoseSnapshot: the pose a body starts in (it starts standing).
package dev.leo.sableplayerragdoll.api;

public record RagdollPoseSnapshot(RagdollLimbOptions limbs, float crouch) {
}
