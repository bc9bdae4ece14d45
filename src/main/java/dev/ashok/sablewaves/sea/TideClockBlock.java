/*
 * When a player uses the block, the server works out the tide from the configured cycle and phase
 * and the level's day time. It sends three chat lines: whether the water is rising or falling, the
 * time to the next high or low water, and the spring or neap kind for the current moon phase. If
 * tides are switched off in the config, it sends a single grey notice instead. useItemOn routes
 * through useWithoutItem, so using the block with an item in hand gives the same readout.
 */
package dev.ashok.sablewaves.sea;

import dev.ashok.sablewaves.SableWavesMod;
import dev.ashok.sablewaves.WavesConfig;
import dev.ashok.sablewaves.compat.TfcLunar;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.phys.BlockHitResult;

/**
 * A dial for reading the tide by hand.
 *
 * <p>The figures it shows come from the same {@link TideClock} maths as the tide itself.
 */
public class TideClockBlock extends Block {

    public TideClockBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client answers at once and leaves the readout to the server, so each message is sent
        // only once.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        WavesConfig cfg = SableWavesMod.config();
        if (!cfg.tidesEnabled) {
            player.displayClientMessage(Component.literal("Tides are switched off in the config.")
                    .withStyle(ChatFormatting.GRAY), false);
            return InteractionResult.CONSUME;
        }

        long dayTime = level.getDayTime();
        double cycles = cfg.tideCyclesPerDay;
        double phase = cfg.tidePhaseHours;
        boolean rising = TideClock.rising(dayTime, cycles, phase);
        // The countdown follows the direction of the water: rising counts to high water, falling
        // counts to low. For example, with 2 cycles a day, phase 0 and day time 3000, the angle is
        // pi/2, so the water is falling. Low water is pi/2 radians away at pi/6000 radians per
        // tick, which is 3000 ticks and reads "2m 30s".
        long turn = rising ? TideClock.ticksToHigh(dayTime, cycles, phase)
                           : TideClock.ticksToLow(dayTime, cycles, phase);

        player.displayClientMessage(Component.literal("Tide  ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(rising ? "rising" : "falling")
                        .withStyle(rising ? ChatFormatting.AQUA : ChatFormatting.GOLD)), false);
        player.displayClientMessage(Component.literal((rising ? "  high water in " : "  low water in ")
                + TideClock.shortTime(turn)).withStyle(ChatFormatting.WHITE), false);
        // tideKind folds any phase into the 8-phase cycle before grading it, so the value from
        // TfcLunar need not already lie in 0 to 7.
        player.displayClientMessage(Component.literal("  " + TideClock.tideKind(TfcLunar.moonPhase(level, level.getMoonPhase())))
                .withStyle(ChatFormatting.GRAY), false);

        return InteractionResult.CONSUME;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        return useWithoutItem(state, level, pos, player, hit) == InteractionResult.PASS
            ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
            : ItemInteractionResult.sidedSuccess(level.isClientSide);
    }
}
