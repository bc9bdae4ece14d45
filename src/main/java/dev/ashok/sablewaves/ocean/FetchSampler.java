package dev.ashok.sablewaves.ocean;

import dev.ashok.sablewaves.SeaTags;
import dev.ashok.sablewaves.WavesConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;

/**
 * Estimates how much open water the wind can travel across before reaching a coastline.
 *
 * <p>The only signal is terrain/fluid contact: walking a ray backward along the current wind from
 * the sampled surface point and stopping at the first cell that is not sea water. There are no
 * biome/body-of-water special cases.
 */
public final class FetchSampler {

    private static final int STEP = 6;

    private FetchSampler() {}

    /**
     * @return the wave response factor in [minFetchFactor, 1], or 1 when fetch is disabled/unknown.
     */
    public static double sample(
            final Level level,
            final double x,
            final double y,
            final double z,
            final double windDirX,
            final double windDirZ,
            final WavesConfig config
    ) {
        // Clamped into [0, 1], so the result always stays within [floor, 1].
        final double floor = Math.max(0.0, Math.min(1.0, config.minFetchFactor));
        if (!config.fetchEnabled) {
            return 1.0;
        }
        final double dlen = Math.hypot(windDirX, windDirZ);
        if (dlen < 1.0e-4) {
            return 1.0;
        }

        // Walk upwind, against the wind's travel direction.
        final double dx = -windDirX / dlen * STEP;
        final double dz = -windDirZ / dlen * STEP;
        final double cap = Math.max(32.0, config.maxFetchBlocks);
        // The step count is truncated. A cap of 200 gives 33 probes, the last at 198. With no land
        // found, fetch stays at cap.
        final int steps = (int) (cap / STEP);

        // Every probe stays at the sampled point's floor(y) level.
        final int sy = (int) Math.floor(y);
        double fetch = cap;
        try {
            for (int i = 1; i <= steps; i++) {
                final int cx = (int) Math.floor(x + dx * i);
                final int cz = (int) Math.floor(z + dz * i);
                final FluidState fluid = level.getFluidState(new BlockPos(cx, sy, cz));
                if (!SeaTags.isSeaWater(fluid)) {
                    // Land at the first probe gives a fetch of 6, never 0.
                    fetch = i * (double) STEP;
                    break;
                }
            }
        } catch (final Throwable ignored) {
            return 1.0; // safe fallback: unlimited fetch
        }

        // Smooth saturating response: long fetch saturates.
        final double unit = Math.sqrt(Math.min(1.0, fetch / cap));
        return floor + (1.0 - floor) * unit;
    }

}
