/*
 * Stand-in for Minecraft's InteractionResult (stubs/, not part of Sable Waves): the outcome of a use.
 */
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL;

    public boolean consumesAction() {
        return this == SUCCESS || this == CONSUME;
    }
}
