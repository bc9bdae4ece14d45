package dev.ashok.sablewaves.locator;

import dev.ashok.sablewaves.SeaTags;
import dev.ashok.sablewaves.WavesConfig;
import dev.ashok.sablewaves.ocean.CurrentField;
import dev.ashok.sablewaves.ocean.OceanConditions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Finds the strongest flow DOWN the water column below a world point. Pure sampling; the caller
 * decides what to do with the result. All failure-safe.
 */
public final class DepthScan {
    private DepthScan() {}

    /** Result of a column scan. {@code found} is false when nothing meaningful was sampled. */
    public static final class Best {
        public boolean found;
        /** Depth (world y) of the strongest flow. */
        public double y;
        /** Speed signed along the supplied direction (negative = flowing counter to it). */
        public double along;
        /** Absolute horizontal speed. */
        public double speed;
    }

    private static final int STEP = 2;
    private static final int MAX_COLUMN = 96;

    /**
     * Walks straight down from {@code (x, startY, z)} until the water ends, sampling the flow at
     * each step, and returns the depth where {@code flow . dir} is greatest. Never throws.
     */
    public static Best scan(Level level, OceanConditions conditions,
            WavesConfig cfg, double x, double z, double startY, double dx, double dz) {
        Best best = new Best();
        if (level == null || conditions == null || cfg == null) return best;
        double l = Math.hypot(dx, dz);
        // A near-zero direction falls back to +x, so a zero vector ranks flow by its x part
        // instead of dividing by zero.
        double ux = l > 1e-6 ? dx / l : 1.0;
        double uz = l > 1e-6 ? dz / l : 0.0;
        double[] out = new double[2];
        // Starts below any real value so the first sampled step always wins, even if every flow
        // runs counter to the direction.
        double bestAlong = -Double.MAX_VALUE;
        try {
            // Samples every 2 blocks from startY - 2 down to startY - 96, at most 48 steps; startY
            // itself is never sampled.
            for (int step = 1; step <= MAX_COLUMN / STEP; step++) {
                double py = startY - step * STEP;
                BlockPos p = new BlockPos(
                        (int) Math.floor(x), (int) Math.floor(py), (int) Math.floor(z));
                if (!SeaTags.isSeaWater(level.getFluidState(p))) break; // left the water column below
                CurrentField.sample(level, conditions, cfg, x, py, z, startY, out);
                double along = out[0] * ux + out[1] * uz;
                if (along > bestAlong) {
                    bestAlong = along;
                    best.found = true;
                    best.y = py;
                    best.along = along;
                    best.speed = Math.hypot(out[0], out[1]);
                }
            }
        } catch (Throwable ignored) {
        }
        // After a failure, best holds the strongest step sampled before it; found stays false if
        // none was.
        return best;
    }
}
