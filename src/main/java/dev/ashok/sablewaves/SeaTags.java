package dev.ashok.sablewaves;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/**
 * Tag-based ocean detection.
 *
 * <p>Checks the vanilla ocean and beach tags plus two tags of this mod, so
 * packs with their own water or biome naming can extend them:
 *
 * <ul>
 *   <li>{@code sablewaves:sea_water} &mdash; fluids that count as sea water</li>
 *   <li>{@code sablewaves:is_sea} &mdash; biomes that count as sea</li>
 * </ul>
 */
public final class SeaTags {

    /**
     * Resolves to sablewaves:is_sea; which biomes it holds comes from data packs, and an empty tag
     * just adds nothing.
     */
    public static final TagKey<Biome> IS_SEA =
            TagKey.create(Registries.BIOME,
                    ResourceLocation.fromNamespaceAndPath(SableWavesMod.MOD_ID, "is_sea"));

    public static final TagKey<Fluid> SEA_WATER =
            TagKey.create(Registries.FLUID,
                    ResourceLocation.fromNamespaceAndPath(SableWavesMod.MOD_ID, "sea_water"));

    /** Is this fluid sea water? Vanilla water or our tag. */
    public static boolean isSeaWater(FluidState state) {
        // The empty fluid state is rejected up front, so neither tag is consulted for it.
        return !state.isEmpty() && (state.is(FluidTags.WATER) || state.is(SEA_WATER));
    }

    /** Is this biome sea? Vanilla ocean/deep ocean/beach tags or our tag. */
    public static boolean isSeaBiome(Holder<Biome> biome) {
        // Any one tag is enough; beach biomes count as sea here too.
        return biome.is(BiomeTags.IS_OCEAN)
                || biome.is(BiomeTags.IS_DEEP_OCEAN)
                || biome.is(BiomeTags.IS_BEACH)
                || biome.is(IS_SEA);
    }

    private SeaTags() {}
}
