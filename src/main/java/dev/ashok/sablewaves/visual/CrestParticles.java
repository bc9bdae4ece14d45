package dev.ashok.sablewaves.visual;

import dev.ashok.sablewaves.SeaTags;
import dev.ashok.sablewaves.WavesConfig;
import dev.ashok.sablewaves.ocean.OceanConditions;
import dev.ashok.sablewaves.physics.WaterProbe;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.material.FluidState;

/**
 * Breaking wave crests made of particles.
 *
 * Every other server tick, for each player, a few particle samples are
 * dropped at random spots on the water around them. Only spots where the
 * wave elevation is near a crest get particles; storms produce more
 * samples and more foam.
 */
public final class CrestParticles {

    private static final double FLUID_SURFACE = 0.9;
    private static final int SCAN_UP = 6, SCAN_DOWN = 18;

    private final WavesConfig config;

    public CrestParticles(WavesConfig config) {
        this.config = config;
    }

    public void tick(ServerLevel level, OceanConditions conditions, long gameTime) {
        if (!config.crestParticles) return;
        // Runs on even game ticks only, which halves the sampling work.
        if ((gameTime & 1L) != 0) return;

        double amp = conditions.totalAmplitude();
        // Calm seas below 0.15 total amplitude produce no crest particles at all.
        if (amp < 0.15) return;

        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // The range is never below 8 blocks, so the (range - 4) span in the distance roll is
        // always at least 4.
        double range = Math.max(8.0, config.particleRange);
        // crest samples per player; grows with storminess and configured density
        int samples = (int) Math.round((5 + 6 * conditions.stormFactor())
                * Math.max(0.0, config.particleDensity));

        // With density 1, a calm sea gives 5 samples per player and a full storm gives 11. A
        // negative density gives none.
        for (ServerPlayer player : level.players()) {
            for (int i = 0; i < samples; i++) {
                double angle = rng.nextDouble() * Math.PI * 2;
                // Samples land between 4 blocks and range from the player, never right under them.
                double dist = 4 + rng.nextDouble() * (range - 4);
                double x = player.getX() + Math.cos(angle) * dist;
                double z = player.getZ() + Math.sin(angle) * dist;

                double surface = findWaterSurface(level, x, player.getY(), z);
                if (Double.isNaN(surface)) continue;
                if (config.wavesOnlyInOceans
                        && !WaterProbe.isSeaBiome(
                        level, new BlockPos((int) Math.floor(x), (int) Math.floor(surface), (int) Math.floor(z)))) continue;

                double height = conditions.waveElevation(x, z);
                if (height < amp * 0.35) continue; // crests and near-crests only
                double crestY = surface + Math.max(0.05, height);

                // turbulence: rough water throws more water particles
                int drops = 1 + (int) (height / amp * (1 + 1.4 * conditions.stormFactor()));

                // Drops scale with how close the point is to the crest. At height equal to amp, a
                // calm sea gives 2 drops and stormFactor 1 gives 1 + (int) 2.4 = 3.
                level.sendParticles(ParticleTypes.SPLASH, x, crestY, z,
                        drops, 0.9, 0.15, 0.9, 0.0);

                // ocean spray in storms
                if (conditions.stormFactor() > 0.25 && rng.nextInt(3) == 0) {
                    level.sendParticles(ParticleTypes.CLOUD, x, crestY + 0.1, z,
                            1, 1.2, 0.05, 1.2, 0.005);
                }
                // whitecaps and foam on big crests
                if (height > 0.6 && rng.nextInt(2) == 0) {
                    level.sendParticles(ParticleTypes.BUBBLE, x, surface + height * 0.4, z,
                            2, 0.5, height * 0.3, 0.5, 0.0);
                }
            }
        }
    }

    /**
     * Scans one column from 6 blocks above to 18 below the hint, top down. It returns the first
     * sea-water block plus 0.9, or NaN if there is none. If water continues above the window, the
     * result is the window top, not the true surface.
     */
    private static double findWaterSurface(ServerLevel level, double x, double yHint, double z) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        int top = (int) Math.floor(yHint) + SCAN_UP;
        int bottom = (int) Math.floor(yHint) - SCAN_DOWN;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = top; y >= bottom; y--) {
            FluidState fluid = level.getFluidState(cursor.set(bx, y, bz));
            if (SeaTags.isSeaWater(fluid)) return y + FLUID_SURFACE;
        }
        return Double.NaN;
    }
}
