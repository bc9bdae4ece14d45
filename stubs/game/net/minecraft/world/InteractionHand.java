/*
 * Stand-in for Minecraft's InteractionHand (stubs/, not part of Sable Waves).
 */
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
