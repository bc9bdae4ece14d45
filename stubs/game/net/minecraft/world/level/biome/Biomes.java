/*
 * Stand-in for Minecraft's Biomes (stubs/, not part of Sable Waves): the few biomes the stand-in world is made of, with their holders.
 */
package net.minecraft.world.level.biome;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> BEACH = key("beach");
    public static final ResourceKey<Biome> OCEAN = key("ocean");
    public static final ResourceKey<Biome> DEEP_OCEAN = key("deep_ocean");
    public static final ResourceKey<Biome> RIVER = key("river");

    private static final Map<ResourceKey<Biome>, Holder<Biome>> HOLDERS = new ConcurrentHashMap<>();

    private static ResourceKey<Biome> key(String path) {
        return ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(path));
    }

    /** Host side: the one holder of a biome. */
    public static Holder<Biome> holder(ResourceKey<Biome> key) {
        return HOLDERS.computeIfAbsent(key, k -> new Holder.Reference<>(k, new Biome(k == OCEAN || k == DEEP_OCEAN ? 0x3F76E4 : 0x44AFF5)));
    }

    private Biomes() {}
}
