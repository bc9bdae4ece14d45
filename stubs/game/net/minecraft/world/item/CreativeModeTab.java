/*
 * Stand-in for Minecraft's CreativeModeTab (stubs/, not part of Sable Waves): a creative inventory tab.
 */
package net.minecraft.world.item;

public final class CreativeModeTab {
    private CreativeModeTab() {}
}
