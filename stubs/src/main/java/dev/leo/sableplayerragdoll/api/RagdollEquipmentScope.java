// Stand-in for the ragdoll mod's RagdollEquipmentScope: all worn gear, or only other mods' (Curios).
package dev.leo.sableplayerragdoll.api;

public enum RagdollEquipmentScope { ALL, OPTIONAL_MODS }
