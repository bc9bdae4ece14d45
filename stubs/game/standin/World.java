/*
 * The stand-in game's world (stubs/, not part of Sable Waves): the one in-memory world that the
 * server's and the client's levels both look at. Its ground is a seabed height per column with sea
 * water above it up to the sea level, a biome per column, and the blocks placed on top; it keeps the
 * game time, day time, weather and seed.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;

public final class World implements ServerLevelData {
    /** The top water block is one below it. */
    public static final int SEA_LEVEL = 63;

    /** Per column, the y of the first block above the ground: water fills it up to the sea level. */
    public IntBinaryOperator ground = World::shoreGround;
    /** Per column, its biome. */
    public ColumnBiome biome = World::shoreBiome;

    public long gameTime;
    public long dayTime;
    public float rainLevel;
    public float thunderLevel;
    public int rainTime = -1;
    public int thunderTime = -1;
    private final long seed = 0x5ab1e_3a7e5L;

    private final Map<Long, BlockState> placed = new HashMap<>();
    private final List<Level> levels = new ArrayList<>();

    @FunctionalInterface
    public interface ColumnBiome {
        ResourceKey<Biome> at(int x, int z);
    }

    /**
     * The default coast: land (grass at y 66) for x <= 0, a beach shelving down from x = 1 at
     * 0.6 blocks a block, and open sea 24 blocks deep from x = 40 on, along every z.
     */
    public static int shoreGround(int x, int z) {
        if (x <= 0) return 66;
        if (x < 40) return SEA_LEVEL - (int) Math.floor(x * 0.6);
        return SEA_LEVEL - 24;
    }

    public static ResourceKey<Biome> shoreBiome(int x, int z) {
        if (x <= 0) return Biomes.PLAINS;
        if (x < 24) return Biomes.BEACH;
        return x < 60 ? Biomes.OCEAN : Biomes.DEEP_OCEAN;
    }

    public long seed() {
        return seed;
    }

    public void attach(Level level) {
        levels.add(level);
    }

    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = placed.get(new BlockPos(x, y, z).asLong());
        if (state != null) return state;
        int top = ground.applyAsInt(x, z);
        if (y < top - 1) return Blocks.STONE.defaultBlockState();
        if (y == top - 1) return (top > SEA_LEVEL ? Blocks.GRASS_BLOCK : Blocks.SAND).defaultBlockState();
        return (y < SEA_LEVEL ? Blocks.WATER : Blocks.AIR).defaultBlockState();
    }

    /** Places a block for both sides; false when it was already there. */
    public boolean setBlock(BlockPos pos, BlockState state) {
        BlockState old = getBlockState(pos.getX(), pos.getY(), pos.getZ());
        if (old == state) return false;
        placed.put(pos.asLong(), state);
        for (Level level : levels) level.blockChanged(pos, old, state);
        return true;
    }

    public Holder<Biome> biome(int x, int z) {
        return Biomes.holder(biome.at(x, z));
    }

    /** One game tick of time and weather timers. */
    public void tick() {
        gameTime++;
        dayTime++;
        if (rainTime > 0) rainTime--;
        if (thunderTime > 0) thunderTime--;
    }

    @Override
    public boolean isRaining() {
        return rainLevel > 0.2f;
    }

    @Override
    public int getRainTime() {
        return rainTime;
    }

    @Override
    public int getThunderTime() {
        return thunderTime;
    }
}
