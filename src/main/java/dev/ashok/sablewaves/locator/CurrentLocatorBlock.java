package dev.ashok.sablewaves.locator;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** The Current Locator block. Its block entity keeps it live in {@link LocatorRegistry} while loaded. */
public final class CurrentLocatorBlock extends Block implements EntityBlock {

    public CurrentLocatorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CurrentLocatorBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Only the client's copy reports in. The HUD and arrows query with the client level, and in
        // single player the registry is shared, where a server-side entry would count as a locator
        // "on board" at any distance.
        return level.isClientSide() ? (tickLevel, pos, tickState, locator) -> LocatorRegistry.seen(locator, tickLevel, pos)
                : null;
    }
}
