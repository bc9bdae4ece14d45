/*
 * Stand-in for Minecraft's FluidTags (stubs/, not part of Sable Waves): water holds water.
 */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = TagKey.create(Registries.FLUID, ResourceLocation.withDefaultNamespace("water"))
            .add(ResourceLocation.withDefaultNamespace("water"));

    private FluidTags() {}
}
