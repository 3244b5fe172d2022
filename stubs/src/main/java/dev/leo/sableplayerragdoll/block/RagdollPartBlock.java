// Stand-in for the ragdoll mod's RagdollPartBlock: the block in each body part's sub-level; right-clicking it
// posts RagdollInteractEvent for the body.
package dev.leo.sableplayerragdoll.block;

import dev.leo.sableplayerragdoll.api.RagdollInteractEvent;
import dev.leo.sableplayerragdoll.physics.RagdollAssemblyHelper;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;

public class RagdollPartBlock extends Block {
    public RagdollPartBlock() {
        super(true, FluidState.EMPTY);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer actor)) return InteractionResult.PASS;
        SubLevel part = Sable.HELPER.getContaining(level, pos);
        UUID root = part == null ? null : RagdollAssemblyHelper.linkedRoot(part.getUniqueId());
        if (root == null) return InteractionResult.PASS;
        RagdollInteractEvent event = new RagdollInteractEvent(actor, root, part.getUniqueId(), pos, serverLevel);
        return NeoForge.EVENT_BUS.post(event).isCanceled() ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }
}
