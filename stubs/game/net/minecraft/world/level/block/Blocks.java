/*
 * Stand-in for Minecraft's Blocks (stubs/, not part of Sable Waves): the vanilla blocks the stand-in world is built from.
 */
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = register("air");
    public static final Block WATER = register("water");
    public static final Block STONE = register("stone");
    public static final Block SAND = register("sand");
    public static final Block GRAVEL = register("gravel");
    public static final Block CLAY = register("clay");
    public static final Block GRASS_BLOCK = register("grass_block");
    public static final Block OAK_PLANKS = register("oak_planks");
    public static final Block WHITE_WOOL = register("white_wool");

    /**
     * Each is a plain Block with default properties; in the game water is a LiquidBlock and air an
     * AirBlock.
     */
    private static Block register(String path) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(path),
                new Block(BlockBehaviour.Properties.of()));
    }

    private Blocks() {}
}
