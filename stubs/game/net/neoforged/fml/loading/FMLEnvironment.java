/*
 * Stand-in for NeoForge's FMLEnvironment (stubs/, not part of Sable Waves): the side this game runs as, set by the host.
 */
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
