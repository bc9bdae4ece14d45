/*
 * Stand-in for Minecraft's ParticleTypes (stubs/, not part of Sable Waves): the particles the mod sends.
 */
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType SPLASH = new SimpleParticleType("minecraft:splash");
    public static final SimpleParticleType CLOUD = new SimpleParticleType("minecraft:cloud");
    public static final SimpleParticleType BUBBLE = new SimpleParticleType("minecraft:bubble");
    public static final SimpleParticleType CURRENT_DOWN = new SimpleParticleType("minecraft:current_down");

    private ParticleTypes() {}
}
