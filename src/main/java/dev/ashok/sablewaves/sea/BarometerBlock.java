/*
 * Turns a server-side right-click into a barometer reading from the level's own weather. The
 * current rain or thunder level sets the base pressure, and the level's weather timers give the
 * ticks until the weather changes. A blow counts as coming while it is not raining. Barometer
 * turns these into millibars, a trend and any advice, and the block prints each line in a colour
 * chosen from its value.
 */
package dev.ashok.sablewaves.sea;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A barometer block: right-click it to read the glass, its trend and any
 * advice.
 */
public class BarometerBlock extends Block {

	public BarometerBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
			Player player, BlockHitResult hit) {
		if (level.isClientSide || !(level instanceof ServerLevel server)) {
			return InteractionResult.SUCCESS;
		}

		// The stronger of rain and thunder, each in 0..1, serves as the storm factor.
		double storm = Math.max(server.getRainLevel(1.0f), server.getThunderLevel(1.0f));
		long untilChange = ticksUntilChange(server);
		boolean comingAlong = stormComing(server);

		double mb = Barometer.pressure(storm, untilChange, comingAlong);
		// The reading an hour ago is worked out from the weather timer
		// rather than stored.
		double hourAgo = Barometer.pressure(storm, untilChange < 0 ? -1 : untilChange + 1000, comingAlong);
		// One hour is 1000 ticks, so the earlier reading places the change 1000 ticks further off.
		// For example, dry weather with 4000 ticks to go reads 1001.75 mb now and about 1006.67 an
		// hour ago. That gives a trend of -4.92: falling fast, weather coming, shown in gold.
		double trend = Barometer.trendPerHour(mb, hourAgo);

		player.displayClientMessage(Component.literal("Glass  ").withStyle(ChatFormatting.GRAY)
				.append(Component.literal(String.format("%.0f mb", mb))
						.withStyle(colourFor(mb))), false);
		player.displayClientMessage(Component.literal("  " + Barometer.trendWord(trend))
				.withStyle(trend < -0.6 ? ChatFormatting.GOLD : ChatFormatting.WHITE), false);

		String advice = Barometer.advice(mb, trend);
		if (advice != null) {
			player.displayClientMessage(Component.literal("  " + advice)
					.withStyle(ChatFormatting.RED), false);
		}
		return InteractionResult.CONSUME;
	}

	private static ChatFormatting colourFor(double mb) {
		// Red from 985 mb down, the same mark at which Barometer.advice says make for harbour;
		// gold from 1002 mb down.
		if (mb <= Barometer.CALM_MB - 28) {
			return ChatFormatting.RED;
		}
		if (mb <= Barometer.CALM_MB - 11) {
			return ChatFormatting.GOLD;
		}
		return ChatFormatting.GREEN;
	}

	/** Ticks until the level's weather next changes, or -1 for settled. */
	private static long ticksUntilChange(ServerLevel level) {
		try {
			// Without ServerLevelData both timers read -1, and any exception also gives -1;
			// Barometer.pressure treats a negative value as no coming change.
			int rain = level.getLevelData() instanceof ServerLevelData d
					? d.getRainTime() : -1;
			int thunder = level.getLevelData() instanceof ServerLevelData d
					? d.getThunderTime() : -1;
			if (rain < 0 && thunder < 0) {
				return -1;
			}
			if (rain < 0) {
				return thunder;
			}
			if (thunder < 0) {
				return rain;
			}
			// When both timers are known, the sooner change counts.
			return Math.min(rain, thunder);
		} catch (Throwable t) {
			return -1;
		}
	}

	private static boolean stormComing(ServerLevel level) {
		// A blow counts as coming while it is not yet raining.
		return !level.isRaining();
	}

	@Override
	protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
			BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		// useWithoutItem never returns PASS here, so clicking with an item in hand reads the glass
		// as well.
		return useWithoutItem(state, level, pos, player, hit) == InteractionResult.PASS
				? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
				: ItemInteractionResult.sidedSuccess(level.isClientSide);
	}
}
