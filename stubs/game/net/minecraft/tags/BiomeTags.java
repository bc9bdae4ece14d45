/*
 * Stand-in for Minecraft's BiomeTags (stubs/, not part of Sable Waves): ocean, deep ocean and beach, holding those biomes.
 */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

public final class BiomeTags {
    public static final TagKey<Biome> IS_OCEAN = tag("is_ocean")
            .add(Biomes.OCEAN.location(), Biomes.DEEP_OCEAN.location());
    public static final TagKey<Biome> IS_DEEP_OCEAN = tag("is_deep_ocean").add(Biomes.DEEP_OCEAN.location());
    public static final TagKey<Biome> IS_BEACH = tag("is_beach").add(Biomes.BEACH.location());

    private static TagKey<Biome> tag(String path) {
        return TagKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(path));
    }

    private BiomeTags() {}
}
