/*
 * Gives the anchor block a DOWN state that each server-side right-click flips. Raising the anchor
 * only says so. Lowering it sounds the fluid column with waterBelow and reads the block under that
 * column with bottomGrip. It then passes depth, the fixed Anchor.RODE_LENGTH and the grip to
 * Anchor.holdingPower and Anchor.status. With a load of 0, the status can only be a reach failure
 * or holding well.
 */
package dev.ashok.sablewaves.sea;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A weight on a rope, lowered into the water and left.
 *
 * <p>Right-clicking toggles it between up and down. Lowering it reports
 * the depth of water found below and how well the bottom holds.
 */
public class AnchorBlock extends Block {

	public static final BooleanProperty DOWN = BooleanProperty.create("down");

	public AnchorBlock(BlockBehaviour.Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any().setValue(DOWN, false));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(DOWN);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
			Player player, BlockHitResult hit) {
		if (level.isClientSide) {
			return InteractionResult.SUCCESS;
		}
		// The new state is written before anything is measured, so the block toggles whatever lies
		// below.
		boolean nowDown = !state.getValue(DOWN);
		level.setBlock(pos, state.setValue(DOWN, nowDown), Block.UPDATE_ALL);

		if (!nowDown) {
			player.displayClientMessage(Component.literal("Anchor aweigh")
					.withStyle(ChatFormatting.GRAY), false);
			return InteractionResult.CONSUME;
		}

		// Report what the anchor found below.
		double depth = waterBelow(level, pos);
		// For example, 8 blocks of water give a scope of 48/8 = 6 and a scope factor capped at
		// 1.0, so sand holds 2.6. At 20 blocks the scope is 2.4 and the factor 0.545, so sand
		// holds about 1.42.
		double grip = bottomGrip(level, pos, depth);
		double holding = Anchor.holdingPower(depth, Anchor.RODE_LENGTH, grip);
		String status = Anchor.status(depth, Anchor.RODE_LENGTH, 0.0, holding);

		player.displayClientMessage(Component.literal("Anchor down  ").withStyle(ChatFormatting.GRAY)
				.append(Component.literal(status).withStyle(
						holding > 0 ? ChatFormatting.GREEN : ChatFormatting.RED)), false);
		// The depth-and-bottom line appears only when holding is positive, which here means the
		// hook reached bottom.
		if (holding > 0.0) {
			player.displayClientMessage(Component.literal(
							String.format("  %.0f blocks of water, %s bottom", depth, bottomName(grip)))
					.withStyle(ChatFormatting.WHITE), false);
		}
		return InteractionResult.CONSUME;
	}

	/** Depth of fluid directly below, in blocks. */
	private static double waterBelow(Level level, BlockPos pos) {
		// Counts fluid blocks of any kind straight down from the block below the anchor. The count
		// stops at 53, past the 48-block rode, and Anchor.canReachBottom reports that depth as too
		// deep.
		double depth = 0;
		BlockPos p = pos.below();
		// Bounded a little past the length of the rode.
		while (depth <= Anchor.RODE_LENGTH + 4
				&& level.getFluidState(p).getType() != Fluids.EMPTY) {
			depth++;
			p = p.below();
		}
		return depth;
	}

	private static double bottomGrip(Level level, BlockPos pos, double depth) {
		if (depth <= 0.0) {
			return Anchor.SAND_GRIP;
		}
		// Depth counts fluid from pos.below(1), so the first non-fluid block sits at depth + 1:
		// three blocks of water put the bottom at pos.below(4).
		BlockPos bottom = pos.below((int) depth + 1);
		String id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(bottom).getBlock()).getPath();
		// The tests run in this order and the first substring match on the registry path wins;
		// anything unmatched counts as sand.
		if (id.contains("clay") || id.contains("mud")) {
			return Anchor.CLAY_GRIP;
		}
		if (id.contains("gravel")) {
			return Anchor.GRAVEL_GRIP;
		}
		if (id.contains("stone") || id.contains("deepslate") || id.contains("bedrock")
				|| id.contains("obsidian")) {
			return Anchor.ROCK_GRIP;
		}
		return Anchor.SAND_GRIP;
	}

	private static String bottomName(double grip) {
		// Checked from the highest grip down, because clay's 1.3 also passes the gravel test.
		if (grip >= Anchor.CLAY_GRIP) {
			return "clay";
		}
		if (grip >= Anchor.GRAVEL_GRIP) {
			return "gravel";
		}
		if (grip <= Anchor.ROCK_GRIP) {
			return "rock — poor holding";
		}
		return "sand";
	}

	@Override
	protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
			BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		// useWithoutItem here returns only SUCCESS or CONSUME, so a click with an item in hand
		// toggles the anchor too.
		return useWithoutItem(state, level, pos, player, hit) == InteractionResult.PASS
				? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
				: ItemInteractionResult.sidedSuccess(level.isClientSide);
	}
}
