/*
 * Stand-in for Minecraft's ChatFormatting (stubs/, not part of Sable Waves): the colours the mod uses.
 */
package net.minecraft;

public enum ChatFormatting {
    GRAY, AQUA, GOLD, WHITE, RED, GREEN
}
