/*
 * Answers a right-click with the held item by reading the sea at the player's position and sending
 * a few chat lines to that player alone. use() works only on the server. It fetches the ocean
 * state from OceanStateManager and words its swell, wind and fetch through SeaState. It adds a
 * tide line from TideClock when the config enables tides, and a storm line once the storm passes
 * 0.05. header and line set the colours, and line indents each row and pads its label through
 * SeaState.line so the readings line up.
 */
package dev.ashok.sablewaves.sea;

import dev.ashok.sablewaves.SableWavesMod;
import dev.ashok.sablewaves.WavesConfig;
import dev.ashok.sablewaves.ocean.OceanConditions;
import dev.ashok.sablewaves.ocean.OceanStateManager;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Sea Almanac — a readable summary of the sea around you: swell,
 * wind, shelter, tide and storm in one read-out.
 *
 * <p>Every number is read from the {@link OceanConditions} and
 * {@link TideClock} at the player's position.
 */
public class AlmanacItem extends Item {

	public AlmanacItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// On the client, or in a level that is not a ServerLevel, nothing is read or shown and the
		// stack is returned as a success.
		if (level.isClientSide || !(level instanceof ServerLevel server)) {
			return InteractionResultHolder.success(stack);
		}

		WavesConfig cfg = SableWavesMod.config();
		// Guarded: a plain message is a better outcome than an exception
		// out of a use handler when the ocean state is unavailable.
		OceanConditions state;
		try {
			state = OceanStateManager.get(server);
		} catch (Throwable t) {
			player.displayClientMessage(Component.literal("The sea is not saying.")
					.withStyle(ChatFormatting.GRAY), false);
			return InteractionResultHolder.success(stack);
		}
		// A null state gets the same grey message as a thrown exception, and the read-out stops
		// there.
		if (state == null) {
			player.displayClientMessage(Component.literal("The sea is not saying.")
					.withStyle(ChatFormatting.GRAY), false);
			return InteractionResultHolder.success(stack);
		}

		double swell = state.totalAmplitude();
		double wind = state.windSpeed();
		double fetch = state.fetchFactor();

		header(player, "The sea, here");
		line(player, "Sea", SeaState.seaState(swell) + String.format("  (%.1f m swell)", swell));
		// A wind vector below 0.3 m/s prints as slack instead of a speed and a compass point.
		line(player, "Wind", SeaState.windForce(wind) + "  "
				+ SeaState.flow(state.windX(), state.windZ(), 0.3));
		line(player, "Shelter", SeaState.shelter(fetch));

		if (cfg.tidesEnabled) {
			long time = level.getDayTime();
			// While the tide is rising the countdown runs to high water; otherwise it runs to low
			// water.
			boolean rising = TideClock.rising(time, cfg.tideCyclesPerDay, cfg.tidePhaseHours);
			long until = rising
					? TideClock.ticksToHigh(time, cfg.tideCyclesPerDay, cfg.tidePhaseHours)
					: TideClock.ticksToLow(time, cfg.tideCyclesPerDay, cfg.tidePhaseHours);
			line(player, "Tide", (rising ? "rising, high in " : "falling, low in ")
					+ TideClock.shortTime(until) + "  (" + TideClock.tideKind(level.getMoonPhase()) + ")");
		}

		double storm = state.stormFactor();
		// Only a storm factor above 0.05 is shown, in gold; 0.42 prints as 42% built.
		if (storm > 0.05) {
			player.displayClientMessage(Component.literal(
					"  " + SeaState.line("Storm", String.format("%.0f%% built", storm * 100.0)))
					.withStyle(ChatFormatting.GOLD), false);
		}

		return InteractionResultHolder.success(stack);
	}

	private static void header(Player player, String text) {
		player.displayClientMessage(Component.literal(text).withStyle(ChatFormatting.AQUA), false);
	}

	private static void line(Player player, String label, String value) {
		player.displayClientMessage(Component.literal("  " + SeaState.line(label, value))
				.withStyle(ChatFormatting.WHITE), false);
	}
}
