package com.alviza.offbalance;

import com.alviza.offbalance.mixin.ServerPlayerSpawnGraceAccessor;

import dev.leo.sableplayerragdoll.block.entity.RagdollPartBlockEntity.BodyPart;
import dev.leo.sableplayerragdoll.physics.RagdollAssemblyHelper;
import dev.leo.sableplayerragdoll.physics.RagdollSessionManager;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import host.Launcher;
import host.World;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Starts the mod and a server on a fresh world the way the launcher does; stops it after each test. */
public abstract class HostTest {
    protected final World world = new World();
    protected MinecraftServer server;
    protected ServerLevel level;

    @BeforeEach
    void startServer() throws Exception {
        Launcher.loadMods();
        server = Launcher.startServer(world);
        level = server.overworld();
    }

    /** Stops the server and starts a new one on the same world. */
    protected void restart() {
        Launcher.stopServer(server);
        server = Launcher.startServer(world);
        level = server.overworld();
    }

    @AfterEach
    void stopServer() {
        Launcher.stopServer(server);
    }

    /** The items lying in the world round the spawn. */
    protected List<ItemStack> itemsOnTheGround() {
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(-64, -64, -64, 64, 64, 64), e -> true)
                .stream().map(ItemEntity::getItem).toList();
    }

    /** A player joins, past the spawn grace so she can be hurt at once. */
    protected ServerPlayer join(String name) {
        ServerPlayer player = Launcher.login(server, name);
        ((ServerPlayerSpawnGraceAccessor) player).offbalance$setSpawnInvulnerableTime(0);
        return player;
    }

    protected void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    /** Runs one of the mod's game tests on this server, ticking it until the test succeeds, fails or times out. */
    protected void runGameTest(int timeoutTicks, Consumer<GameTestHelper> test) {
        assertNull(GameTestHelper.run(level, timeoutTicks, test));
    }

    /** A 7x7 stone deck assembled into a sub-level at x, rotated about Z by the angle. */
    protected ServerSubLevel deck(int x, double degrees) {
        BlockPos base = new BlockPos(x, 20, 0);
        List<BlockPos> blocks = new ArrayList<>();
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                level.setBlockAndUpdate(base.offset(dx, 0, dz), Blocks.STONE.defaultBlockState());
                blocks.add(base.offset(dx, 0, dz));
            }
        }
        ServerSubLevel deck = SubLevelAssemblyHelper.assembleBlocks(level, base, blocks, BoundingBox3i.from(blocks));
        deck.logicalPose().orientation().set(new Quaterniond().rotationZ(Math.toRadians(degrees)));
        deck.updateLastPose();
        return deck;
    }

    /** The world point on top of the deck's centre block. */
    protected static Vec3 deckTop(ServerSubLevel deck) {
        BlockPos c = deck.getPlot().getCenterBlock();
        return deck.logicalPose().transformPosition(new Vec3(c.getX() + 0.5, c.getY() + 1.0, c.getZ() + 0.5));
    }

    /** One part of the player's live ragdoll. */
    protected static ServerSubLevel part(ServerPlayer player, BodyPart bodyPart) {
        UUID root = RagdollSessionManager.activeRagdollForPlayer(player.serverLevel(), player.getUUID()).getUniqueId();
        UUID id = RagdollAssemblyHelper.linkedPartsAsMap(root).get(bodyPart);
        return (ServerSubLevel) SubLevelContainer.getContainer(player.serverLevel()).getSubLevel(id);
    }

    /** The player right-clicks the block of one part of a ragdoll body, as the host's block use does. */
    protected InteractionResult rightClick(ServerPlayer player, SubLevel part) {
        BlockPos pos = part.getPlot().getCenterBlock();
        return player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** Moves every part of the player's ragdoll: turned by the rotation about the feet, then shifted. */
    protected static void poseBody(ServerPlayer player, Quaterniond rotation, Vec3 shift) {
        ServerLevel level = player.serverLevel();
        UUID root = RagdollSessionManager.activeRagdollForPlayer(level, player.getUUID()).getUniqueId();
        Vector3d feet = new Vector3d(player.getX(), player.getY(), player.getZ());
        for (UUID part : RagdollAssemblyHelper.linkedParts(root)) {
            SubLevel sub = SubLevelContainer.getContainer(level).getSubLevel(part);
            Vector3d pos = sub.logicalPose().position();
            rotation.transform(pos.sub(feet)).add(feet).add(shift.x, shift.y, shift.z);
            sub.logicalPose().orientation().premul(rotation);
        }
    }

    protected static void stand(ServerPlayer player, Vec3 pos) {
        player.moveTo(pos.x, pos.y, pos.z, 0, 0);
    }
}
