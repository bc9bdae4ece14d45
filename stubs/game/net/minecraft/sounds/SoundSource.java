/*
 * Stand-in for Minecraft's SoundSource (stubs/, not part of Sable Waves): the sound categories the mod uses.
 */
package net.minecraft.sounds;

public enum SoundSource {
    AMBIENT, WEATHER
}
