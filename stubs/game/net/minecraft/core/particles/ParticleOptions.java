/*
 * Stand-in for Minecraft's ParticleOptions (stubs/, not part of Sable Waves): what a particle is.
 */
package net.minecraft.core.particles;

public interface ParticleOptions {
    /** The particle's id, e.g. minecraft:splash. */
    String name();
}
