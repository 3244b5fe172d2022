// Stand-in for the ragdoll mod's RagdollSeatEntity: what a ragdolled player rides.
package dev.leo.sableplayerragdoll.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class RagdollSeatEntity extends Entity {
    public static final EntityType<RagdollSeatEntity> TYPE =
            EntityType.Builder.of(RagdollSeatEntity::new, MobCategory.MISC).sized(0.001f, 0.001f).build("ragdoll_seat");

    public RagdollSeatEntity(EntityType<? extends RagdollSeatEntity> type, Level level) {
        super(type, level);
    }
}
