// Stand-in for the ragdoll mod's part block entity: here only its body-part names.
package dev.leo.sableplayerragdoll.block.entity;

public final class RagdollPartBlockEntity {
    private RagdollPartBlockEntity() {
    }

    public enum BodyPart { HEAD, TORSO, LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG }
}
