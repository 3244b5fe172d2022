/*
 * Checks that damage taken while ragdolled pushes the body's parts along the line of the blow. The
 * tests hurt the player with sources that do or do not carry a position and read each part's live
 * linear or angular velocity straight afterwards. `invulnerableTime` is reset between hits so that
 * each `hurt` call takes effect.
 */
package com.alviza.offbalance.ragdoll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alviza.offbalance.HostTest;
import com.alviza.offbalance.OffBalanceConfig;
import com.alviza.offbalance.gametest.RagdollKnockbackTest;

import dev.leo.sableplayerragdoll.api.RagdollAPI;
import dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity.BodyPart;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** J5: a hit on a ragdolled player shoves the body along the blow. */
class RagdollKnockbackHitTest extends HostTest {
    /**
     * Returns the part's velocity vector itself rather than a copy, so it must be read right after
     * the hit being checked.
     */
    private Vector3d velocity(ServerPlayer player, BodyPart part) {
        return part(player, part).linearVelocity;
    }

    private ServerPlayer ragdolled(String name) {
        ServerPlayer player = join(name);
        RagdollAPI.launch(player, Vec3.ZERO);
        return player;
    }

    @Test
    void zombieHitShovesEveryPartAlongTheBlowAndTopplesTheBody() {
        ServerPlayer victim = ragdolled("Shoved");
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(-1.5, 0, 0.5, 270, 0);
        level.addFreshEntity(zombie);

        victim.hurt(level.damageSources().mobAttack(zombie), 6);

        for (BodyPart part : BodyPart.values()) assertTrue(velocity(victim, part).x > 0, part.name());
        // The head is nearest the blow at the zombie's eye height, so it gets the extra push.
        assertTrue(velocity(victim, BodyPart.HEAD).x > velocity(victim, BodyPart.TORSO).x + 2.0 * 1.5 - 1e-9);
        // The spin the blow adds to the torso is capped at a magnitude of 5.0.
        assertTrue(part(victim, BodyPart.TORSO).angularVelocity.length() <= 5.0 + 1e-9);
    }

    @Test
    void theGameTestShoveMovesTheSettledBodyAlongTheBlow() {
        runGameTest(400, new RagdollKnockbackTest()::hitShovesRagdollInHitDirection);
    }

    @Test
    void hitsWithoutADirectionOrSwitchedOffDoNotShove() {
        ServerPlayer victim = ragdolled("Unshoved");
        victim.hurt(level.damageSources().generic(), 1);
        // Clears the hurt cooldown; without this, the next `hurt` call inside the invulnerability
        // window would be ignored and prove nothing.
        victim.invulnerableTime = 0;
        victim.hurt(level.damageSources().playerAttack(victim), 1);
        victim.invulnerableTime = 0;
        OffBalanceConfig.SERVER.knockbackEnabled.set(false);
        victim.hurt(new DamageSource(DamageTypes.EXPLOSION, null, null, new Vec3(-3, 1, 0.5)), 1);
        assertEquals(new Vector3d(), velocity(victim, BodyPart.TORSO));

        OffBalanceConfig.SERVER.knockbackEnabled.set(true);
        victim.invulnerableTime = 0;
        victim.hurt(new DamageSource(DamageTypes.EXPLOSION, null, null, new Vec3(-3, 1, 0.5)), 1);
        assertTrue(velocity(victim, BodyPart.TORSO).x > 0);
    }
}
