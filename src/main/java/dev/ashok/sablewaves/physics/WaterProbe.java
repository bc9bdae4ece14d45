package dev.ashok.sablewaves.physics;

import dev.ashok.sablewaves.SableWavesMod;
import dev.ashok.sablewaves.SeaTags;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Locates the sea water beneath a sub-level: scans one column from {@link #SCAN_UP}
 * blocks above to {@link #SCAN_DOWN} blocks below the hull's lowest point, takes the
 * highest sea-water block, and reports the surface height and the water depth under it.
 * Results are cached per sub-level for the current game tick.
 */
public final class WaterProbe {

    /** Column reach below the hull's lowest point. */
    private static final int SCAN_DOWN = 8;
    /** Column reach above the hull's lowest point. */
    private static final int SCAN_UP = 6;
    /** Surface height above the bottom of the highest water block. */
    private static final double FLUID_SURFACE = 0.9;
    /** Deepest water depth counted below the surface block. */
    public static final int MAX_DEPTH = 6;

    /**
     * Every access is made under a lock on this map; weak keys let a sub-level's entry go once it
     * is no longer referenced elsewhere.
     */
    private static final Map<ServerSubLevel, Probe> CACHE = new WeakHashMap<>();

    private WaterProbe() {}

    public static boolean isSeaBiome(Level level, BlockPos at) {
        try {
            return SeaTags.isSeaBiome(level.getBiome(at));
        } catch (Throwable ignored) {
            // Any failure reading the biome counts as sea.
            return true; // treat an unreadable biome as sea
        }
    }

    /** Y of the water surface under the body at (x, z), or NaN when none was found. */
    public static double findStillWaterSurface(ServerLevel level, ServerSubLevel sub,
                                               double x, double z, BoundingBox3dc b) {
        Probe probe = probe(level, sub, x, z, b);
        return probe.found() ? probe.surfaceY() : Double.NaN;
    }

    /**
     * Surface Y, depth, and whether the body is over water at all.
     */
    public static Probe probe(ServerLevel level, ServerSubLevel sub,
                              double x, double z, BoundingBox3dc b) {
        long now = level.getGameTime();
        synchronized (CACHE) {
            Probe cached = CACHE.get(sub);
            // The cache is keyed by sub-level and tick, so later calls in the same tick get the
            // first result whatever x, z and box they pass.
            if (cached != null && cached.gameTime() == now) return cached;
        }
        // Floor maps negative coordinates correctly; -0.3 becomes block -1.
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        int keelY = (int) Math.floor(b.minY());
        // Fifteen blocks are checked, from keelY + 6 down to keelY - 8.
        int top = keelY + SCAN_UP;
        int bottom = keelY - SCAN_DOWN;

        double best = Double.NaN;
        int bestDepth = 0;
        boolean found = false;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int y = top; y >= bottom; y--) {
            mp.set(bx, y, bz);
            if (!SeaTags.isSeaWater(level.getFluidState(mp))) continue;
            if (!SableWavesMod.config().wavesOnlyInOceans
                    || isSeaBiome(level, mp)) {
                // Water block at y 62 gives a surface of 62.9.
                best = y + FLUID_SURFACE;
                found = true;
                // Depth counts the surface block, so it runs from 1 to MAX_DEPTH + 1; water at y
                // and y - 1 only gives 2.
                int d = 1;
                while (d <= MAX_DEPTH && SeaTags.isSeaWater(level.getFluidState(mp.set(bx, y - d, bz)))) {
                    d++;
                }
                bestDepth = d;
            }
            // The highest sea-water block decides; if its biome fails the check, the probe reports
            // not found rather than looking lower.
            break; // only the highest water block is considered
        }

        Probe probe = new Probe(now, best, bestDepth, found);
        // The lock covers only map access, so two threads in the same tick may both scan the
        // column; the later put wins.
        synchronized (CACHE) { CACHE.put(sub, probe); }
        return probe;
    }

    /**
     * Surface Y, depth, and whether the body is over water at all.
     */
    public record Probe(long gameTime, double surfaceY, int depth, boolean found) {}
}
