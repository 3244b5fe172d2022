/*
 * Checks on the client that the first-person camera eases toward the tilt of a deck the player
 * stands on, and back when she leaves it. It also checks that third person, riding or switching
 * the option off relax the tilt, and that standing entities take the deck's orientation. Each test
 * builds a fresh client level with a 7x7 stone deck assembled into a sub-level, turned 30 degrees
 * about Z, and puts a local player on top of its centre. tiltDegrees sets up the camera for one
 * frame and measures how far its rotation departs from the player's own yaw and pitch.
 */
package com.alviza.offbalance.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alviza.offbalance.OffBalanceConfig;
import com.mojang.authlib.GameProfile;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinhelpers.camera.camera_rotation.EntitySubLevelRotationHelper;
import dev.ryanhcode.sable.sublevel.SubLevel;

import host.Launcher;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J14 and J15: on the client, the first-person camera and standing entities tilt with the deck under them. */
class CameraTiltTest {
    private final Minecraft mc = Minecraft.getInstance();
    private final Camera camera = new Camera();
    private SubLevel deck;
    private Vec3 deckTop;

    @BeforeEach
    void clientOnATiltedDeck() throws Exception {
        Launcher.loadMods();
        OffBalanceConfig.CLIENT.viewTilted.set(true);
        OffBalanceConfig.CLIENT.entitiesTilted.set(true);
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        // The smoothed tilt lives in static controller state, so it is reset here to keep one
        // test's eased tilt from carrying into the next.
        CameraTiltController.smoothed().identity();
        mc.level = new ClientLevel();
        List<BlockPos> blocks = new ArrayList<>();
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                mc.level.setBlockAndUpdate(new BlockPos(x, 20, z), Blocks.STONE.defaultBlockState());
                blocks.add(new BlockPos(x, 20, z));
            }
        }
        // The blocks move into a sub-level plot, so the centre block is read back from the plot
        // and its top carried through the pose into world space.
        deck = SubLevelContainer.getContainer(mc.level).assemble(mc.level, new BlockPos(0, 20, 0), blocks, 100);
        deck.logicalPose().orientation().rotationZ(Math.toRadians(30));
        BlockPos c = deck.getPlot().getCenterBlock();
        deckTop = deck.logicalPose().transformPosition(new Vec3(c.getX() + 0.5, c.getY() + 1.0, c.getZ() + 0.5));
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Viewer"));
        // Yaw 30 and pitch 10 are the own rotation that tiltDegrees divides out again.
        mc.player.moveTo(deckTop.x, deckTop.y, deckTop.z, 30, 10);
    }

    private float tiltDegrees() {
        camera.setup(mc.level, mc.player, false, false, 1f);
        // Rebuilds the player's own view from yaw 30 and pitch 10: yaw taken from 180 degrees,
        // pitch negated, turned in Y, X, Z order. Multiplying the camera rotation by its conjugate
        // then leaves only the extra tilt.
        Quaternionf own = new Quaternionf().rotationYXZ((float) Math.PI - (float) Math.toRadians(30), -(float) Math.toRadians(10), 0);
        Quaternionf tilt = camera.rotation().mul(own.conjugate(), new Quaternionf());
        // angle() is the total turn of the remaining quaternion, whatever its axis, so on the 30
        // degree deck it settles at 30.
        return (float) Math.toDegrees(tilt.angle());
    }

    @Test
    void cameraEasesTowardTheDeckTiltAndBack() {
        float first = tiltDegrees();
        // The first frame covers only part of the way: 30 * (1 - 0.5^(1/3)) = 30 * 0.206, about
        // 6.2 degrees.
        assertEquals(30 * (1 - Math.pow(0.5, 1 / 3.0)), first, 0.05);
        for (int frame = 0; frame < 100; frame++) tiltDegrees();
        // After 100 more frames the smoothing has reached the full deck angle within 0.01 degrees.
        assertEquals(30, tiltDegrees(), 0.01);

        // Far off the deck the target is no tilt, and one frame eases back only part of the way,
        // so the angle lies between 20 and 30.
        mc.player.moveTo(50, 0, 50, 30, 10);
        float eased = tiltDegrees();
        assertTrue(eased < 30 && eased > 20);
        for (int frame = 0; frame < 100; frame++) tiltDegrees();
        // Once fully relaxed the angle is exactly zero and the controller reports it is no longer
        // tilting.
        assertEquals(0, tiltDegrees());
        assertFalse(CameraTiltController.isTilting());
    }

    @Test
    void thirdPersonRidingOrSwitchedOffRelaxTheTilt() {
        // Each case first lets the tilt settle at 30, then checks that a single frame under the
        // changed condition already drops below it.
        for (int frame = 0; frame < 100; frame++) tiltDegrees();
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        assertTrue(tiltDegrees() < 30);
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        for (int frame = 0; frame < 100; frame++) tiltDegrees();
        // Riding a freshly created zombie counts as riding; stopRiding restores the standing case
        // before the next settle.
        mc.player.startRiding(EntityType.ZOMBIE.create(mc.level));
        assertTrue(tiltDegrees() < 30);
        mc.player.stopRiding();
        for (int frame = 0; frame < 100; frame++) tiltDegrees();
        OffBalanceConfig.CLIENT.viewTilted.set(false);
        assertTrue(tiltDegrees() < 30);
    }

    /**
     * Asks Sable's rotation helper for the player's orientation of the given kind, using logical
     * poses at partial tick 1; null means no tilt is applied.
     */
    private Quaterniond orientation(EntitySubLevelRotationHelper.Type type) {
        return EntitySubLevelRotationHelper.getEntityOrientation(mc.player, SubLevel::logicalPose, 1f, type);
    }

    @Test
    void standingEntitiesTakeTheDeckNormalWhereSableGivesNone() {
        Quaterniond tilt = orientation(EntitySubLevelRotationHelper.Type.ENTITY);
        // The ENTITY orientation must match a 30 degree turn about Z, with the difference
        // quaternion's angle zero within 1e-6, while the CAMERA kind stays null.
        assertEquals(0, tilt.difference(new Quaterniond().rotationZ(Math.toRadians(30)), new Quaterniond()).angle(), 1e-6);
        assertNull(orientation(EntitySubLevelRotationHelper.Type.CAMERA));

        OffBalanceConfig.CLIENT.entitiesTilted.set(false);
        assertNull(orientation(EntitySubLevelRotationHelper.Type.ENTITY));
        OffBalanceConfig.CLIENT.entitiesTilted.set(true);
        // Standing 0.4 above the deck top, or far away at 50,0,50 with no deck below, gives no
        // entity tilt.
        mc.player.moveTo(deckTop.x, deckTop.y + 0.4, deckTop.z, 0, 0);
        assertNull(orientation(EntitySubLevelRotationHelper.Type.ENTITY));
        mc.player.moveTo(50, 0, 50, 0, 0);
        assertNull(orientation(EntitySubLevelRotationHelper.Type.ENTITY));

        BlockPos c = deck.getPlot().getCenterBlock();
        // At the deck's own plot coordinates the result equals the deck pose's orientation itself.
        mc.player.moveTo(c.getX() + 0.5, c.getY() + 1, c.getZ() + 0.5, 0, 0);
        assertEquals(deck.logicalPose().orientation(), orientation(EntitySubLevelRotationHelper.Type.ENTITY));
    }
}
