/*
 * Stand-in for Minecraft's SimpleParticleType (stubs/, not part of Sable Waves): a particle with no options.
 */
package net.minecraft.core.particles;

public record SimpleParticleType(String name) implements ParticleOptions {
}
