/*
 * Stand-in for Minecraft's LevelData (stubs/, not part of Sable Waves): what a level knows of its world's data.
 */
package net.minecraft.world.level.storage;

public interface LevelData {
    boolean isRaining();
}
