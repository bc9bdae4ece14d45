package dev.ashok.sablewaves.locator;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Block entity for the Current Locator — drops itself from the registry when removed. */
public final class CurrentLocatorBlockEntity extends BlockEntity {

    public CurrentLocatorBlockEntity(BlockPos pos, BlockState state) {
        super(SableWavesContent.LOCATOR_BE.get(), pos, state);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Keyed by this instance, so the registry entry goes away as soon as the block entity is
        // removed, not at the next stale sweep in query.
        LocatorRegistry.gone(this);
    }
}
