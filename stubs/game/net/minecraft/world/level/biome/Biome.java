/*
 * Stand-in for Minecraft's Biome (stubs/, not part of Sable Waves): only its water colour.
 */
package net.minecraft.world.level.biome;

public final class Biome {
    private final int waterColor;

    public Biome(int waterColor) {
        this.waterColor = waterColor;
    }

    public int getWaterColor() {
        return waterColor;
    }
}
