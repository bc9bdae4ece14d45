/*
 * Stand-in for Minecraft's BlockEntity (stubs/, not part of Sable Waves): data attached to a placed
 * block, on one side; the level calls setRemoved when the block goes.
 */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;

    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        if (!type.isValid(state)) {
            throw new IllegalStateException("Invalid block entity " + type + " for " + state);
        }
        this.type = type;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public void setRemoved() {
    }
}
