/*
 * Stand-in for Minecraft's SoundType (stubs/, not part of Sable Waves): block sound sets.
 */
package net.minecraft.world.level.block;

public enum SoundType {
    STONE, METAL, COPPER
}
