/*
 * Stand-in for Minecraft's BlockTags (stubs/, not part of Sable Waves): wool holds the wool blocks.
 */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> WOOL = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("wool"))
            .add(ResourceLocation.withDefaultNamespace("white_wool"));

    private BlockTags() {}
}
