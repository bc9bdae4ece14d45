/*
 * Stand-in for Minecraft's Options (stubs/, not part of Sable Waves): the one option the mod reads.
 */
package net.minecraft.client;

public final class Options {

    /** F1: the HUD is hidden. */
    public boolean hideGui;
}
