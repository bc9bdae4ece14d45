/*
 * Stand-in for Minecraft's SoundEvents (stubs/, not part of Sable Waves): the sounds the mod plays.
 */
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/**
 * Each sound is a bare minecraft-namespace id, unregistered here, whereas Minecraft registers
 * every sound event.
 */
public final class SoundEvents {
    public static final SoundEvent GENERIC_SPLASH = sound("entity.generic.splash");
    public static final SoundEvent ELYTRA_FLYING = sound("item.elytra.flying");
    public static final SoundEvent BOAT_PADDLE_WATER = sound("entity.boat.paddle_water");
    public static final SoundEvent BUBBLE_COLUMN_WHIRLPOOL_AMBIENT = sound("block.bubble_column.whirlpool_ambient");
    public static final SoundEvent BUBBLE_COLUMN_WHIRLPOOL_INSIDE = sound("block.bubble_column.whirlpool_inside");

    private static SoundEvent sound(String path) {
        return new SoundEvent(ResourceLocation.withDefaultNamespace(path));
    }

    private SoundEvents() {}
}
