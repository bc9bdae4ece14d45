/*
 * Stand-in for Minecraft's SoundEvent (stubs/, not part of Sable Waves): a sound by id.
 */
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public record SoundEvent(ResourceLocation location) {
}
