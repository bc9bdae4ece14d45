package dev.ashok.sablewaves.ocean;

import dev.ashok.sablewaves.SeaTags;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Finds the nearest land around a point on the sea, at the height of its top water block, and the
 * depth of the water column under it. Shared by the currents and the maelstrom site checks.
 */
public final class ShoreSampler {

    /** Deepest column counted, so a column with no bottom still ends. */
    private static final int MAX_DEPTH = 384;

    private ShoreSampler() {}

    /** Result of {@link #sample}. */
    public static final class Shore {
        /** Land lies within the search radius. */
        public boolean found;
        /** Horizontal blocks to the nearest land. */
        public double distance;
        /** Unit vector from that land toward the point; rip currents run along it. */
        public double offshoreX;
        public double offshoreZ;
        /** Sea-water blocks in the column, counted down from the top water block. */
        public int waterDepth;
    }

    /**
     * @param y a sea-surface height: the sea level itself, or the surface of the top water block
     *          (0.9 above its base); either way the top water block is the one just under it
     */
    public static Shore sample(Level level, double x, double y, double z, double searchRadius) {
        Shore shore = new Shore();
        int cx = (int) Math.floor(x);
        int cz = (int) Math.floor(z);
        int wy = (int) Math.ceil(y) - 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        while (shore.waterDepth < MAX_DEPTH
                && SeaTags.isSeaWater(level.getFluidState(pos.set(cx, wy - shore.waterDepth, cz)))) {
            shore.waterDepth++;
        }

        // Square rings outward; a cell on ring k is at least k - 1 from the point, so the search
        // stops once the rings pass the nearest land found.
        double best = Double.MAX_VALUE;
        int reach = (int) Math.ceil(searchRadius);
        for (int ring = 0; ring <= reach && ring - 1 < best; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                // Inner columns of the square only touch its top and bottom rows.
                int step = Math.abs(dx) == ring ? 1 : 2 * ring;
                for (int dz = -ring; dz <= ring; dz += step) {
                    double ox = x - (cx + dx + 0.5);
                    double oz = z - (cz + dz + 0.5);
                    double d = Math.hypot(ox, oz);
                    if (d > searchRadius || d >= best) continue;
                    if (SeaTags.isSeaWater(level.getFluidState(pos.set(cx + dx, wy, cz + dz)))) continue;
                    best = d;
                    shore.found = true;
                    shore.distance = d;
                    shore.offshoreX = d > 1.0e-9 ? ox / d : 0.0;
                    shore.offshoreZ = d > 1.0e-9 ? oz / d : 0.0;
                }
            }
        }
        return shore;
    }
}
