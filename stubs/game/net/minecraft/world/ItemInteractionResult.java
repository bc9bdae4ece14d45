/*
 * Stand-in for Minecraft's ItemInteractionResult (stubs/, not part of Sable Waves): the outcome of using an item on a block.
 */
package net.minecraft.world;

public enum ItemInteractionResult {
    SUCCESS, CONSUME, PASS_TO_DEFAULT_BLOCK_INTERACTION;

    public static ItemInteractionResult sidedSuccess(boolean clientSide) {
        return clientSide ? SUCCESS : CONSUME;
    }

    public boolean consumesAction() {
        return this != PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    public InteractionResult result() {
        return this == SUCCESS ? InteractionResult.SUCCESS
                : this == CONSUME ? InteractionResult.CONSUME : InteractionResult.PASS;
    }
}
