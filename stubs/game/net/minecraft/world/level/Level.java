/*
 * Stand-in for Minecraft's Level (stubs/, not part of Sable Waves):
 * one side's view of the shared stand-in world (blocks, biomes, time, weather), with its own
 * entities and block entities and a record of the particles and sounds it was asked for.
 */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;

import standin.World;

public abstract class Level {
    public final boolean isClientSide;
    public final RandomSource random;
    protected final World world;

    private final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<BlockPos, BlockEntityTicker<BlockEntity>> tickers = new HashMap<>();
    private final List<Effect> particles = new ArrayList<>();
    private final List<Effect> sounds = new ArrayList<>();

    /** Host side: a particle or sound that was asked for: what, where, how many (or how loud). */
    public record Effect(String what, double x, double y, double z, int count, float volume) {}

    protected Level(World world, boolean clientSide) {
        this.world = world;
        this.isClientSide = clientSide;
        this.random = RandomSource.create(world.seed() ^ (clientSide ? 1 : 0));
        world.attach(this);
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public long getGameTime() {
        return world.gameTime;
    }

    public long getDayTime() {
        return world.dayTime;
    }

    public float getRainLevel(float partialTick) {
        return world.rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        return world.thunderLevel * world.rainLevel;
    }

    public boolean isRaining() {
        return world.isRaining();
    }

    /** Eight phases, one a day. */
    public int getMoonPhase() {
        return (int) (world.dayTime / 24000L % 8L + 8L) % 8;
    }

    public int getSeaLevel() {
        return World.SEA_LEVEL;
    }

    public LevelData getLevelData() {
        return world;
    }

    public BlockState getBlockState(BlockPos pos) {
        return world.getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return world.biome(pos.getX(), pos.getZ());
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return world.setBlock(pos.immutable(), state);
    }

    /** Host side (the world calls it on both sides): keeps block entities in step with a block change. */
    @SuppressWarnings("unchecked")
    public void blockChanged(BlockPos pos, BlockState oldState, BlockState newState) {
        if (oldState.getBlock() == newState.getBlock()) return;
        BlockEntity old = blockEntities.remove(pos);
        tickers.remove(pos);
        if (old != null) old.setRemoved();
        if (newState.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(pos, newState);
            if (created == null) return;
            blockEntities.put(pos, created);
            BlockEntityTicker<?> ticker = entityBlock.getTicker(this, newState, created.getType());
            if (ticker != null) tickers.put(pos, (BlockEntityTicker<BlockEntity>) ticker);
        }
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Host side: runs the tickers the blocks handed this level. */
    public void tickBlockEntities() {
        for (Map.Entry<BlockPos, BlockEntityTicker<BlockEntity>> e : List.copyOf(tickers.entrySet())) {
            BlockEntity be = blockEntities.get(e.getKey());
            if (be != null) e.getValue().tick(this, e.getKey(), getBlockState(e.getKey()), be);
        }
    }

    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }

    /** Host side: the live entities, removed ones dropped. */
    public List<Entity> entities() {
        entities.removeIf(Entity::isRemoved);
        return entities;
    }

    public void addParticle(ParticleOptions type, double x, double y, double z, double dx, double dy, double dz) {
        particles.add(new Effect(type.name(), x, y, z, 1, 0f));
    }

    /** Plays a sound for everyone near it but the given player. */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        sounds.add(new Effect(sound.location().toString(), x, y, z, 1, volume));
    }

    /** Plays a sound on this client only. */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source,
                               float volume, float pitch, boolean distanceDelay) {
        sounds.add(new Effect(sound.location().toString(), x, y, z, 1, volume));
    }

    protected void recordParticles(ParticleOptions type, double x, double y, double z, int count) {
        particles.add(new Effect(type.name(), x, y, z, count, 0f));
    }

    /** Host side: particles asked for so far. */
    public List<Effect> particles() {
        return particles;
    }

    /** Host side: sounds asked for so far. */
    public List<Effect> sounds() {
        return sounds;
    }
}
