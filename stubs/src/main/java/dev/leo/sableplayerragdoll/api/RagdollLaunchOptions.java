// Stand-in for the ragdoll mod's RagdollLaunchOptions: custom despawn conditions and the dismount lock.
package dev.leo.sableplayerragdoll.api;

import java.util.List;

public record RagdollLaunchOptions(List<DespawnCondition> despawnConditions, boolean lockDismount) {
    public static RagdollLaunchOptions defaults() {
        return new RagdollLaunchOptions(List.of(), false);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private List<DespawnCondition> despawnConditions = List.of();
        private boolean lockDismount;

        public Builder despawnConditions(List<DespawnCondition> despawnConditions) {
            this.despawnConditions = despawnConditions;
            return this;
        }

        public Builder lockDismount(boolean lockDismount) {
            this.lockDismount = lockDismount;
            return this;
        }

        public RagdollLaunchOptions build() {
            return new RagdollLaunchOptions(despawnConditions, lockDismount);
        }
    }
}
