package dev.ashok.sablewaves.locator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Live set of placed Current Locators, shared by client and server.
 */
public final class LocatorRegistry {

    /** Entries not refreshed within this many ticks are dropped. */
    private static final long STALE_TICKS = 60L;

    /**
     * One tracked Locator: its level, its block centre and the game time it was last seen.
     */
    private static final class Entry {
        Level level;
        double x, y, z;
        long stamp;
    }

    /** Result of {@link #query}. */
    public static final class Nearby {
        /** At least one Locator is in range. */
        public boolean active;
        /** At least one Locator is in a level other than the player's — "on board" mode. */
        public boolean onboard;
        /** Distance to the nearest in-range Locator ({@link Double#MAX_VALUE} if none, 0 when on board). */
        public double distance = Double.MAX_VALUE;
        /** Number of live Locators counted. */
        public int total;
    }

    /**
     * Concurrent maps, because query removes entries while iterating and both sides touch the
     * registry.
     */
    private static final Map<Object, Entry> LIVE = new ConcurrentHashMap<>();

    /**
     * Keys already logged, so the console line prints once per key; removed with the entry so a
     * re-added key logs again.
     */
    private static final Map<Object, Boolean> ANNOUNCED = new ConcurrentHashMap<>();

    private LocatorRegistry() {
    }

    /** Records (or refreshes) a Locator at {@code pos}. {@code key} identifies the Locator. */
    public static void seen(Object key, Level level, BlockPos pos) {
        if (level == null || pos == null) return;
        Entry entry = LIVE.get(key);
        if (entry == null) {
            entry = new Entry();
            LIVE.put(key, entry);
        }
        entry.level = level;
        // Stores the block centre, e.g. block (10, 64, -3) becomes (10.5, 64.5, -2.5).
        entry.x = pos.getX() + 0.5;
        entry.y = pos.getY() + 0.5;
        entry.z = pos.getZ() + 0.5;
        try {
            entry.stamp = level.getGameTime();
        } catch (Throwable ignored) {
            // With stamp 0, the next query past tick 60 drops the entry unless it is
            // seen again first.
            entry.stamp = 0L;
        }
        // One-time log line per Locator key.
        if (ANNOUNCED.putIfAbsent(key, Boolean.TRUE) == null) {
            String side;
            try {
                side = level.isClientSide() ? " (client)" : " (server)";
            } catch (Throwable ignored) {
                side = "";
            }
            System.out.println("[sablewaves] Current Locator active at " + pos.getX() + ", "
                    + pos.getY() + ", " + pos.getZ() + side);
        }
    }

    /** Forgets a single Locator (e.g. its block entity left the world). */
    public static void gone(Object key) {
        LIVE.remove(key);
        ANNOUNCED.remove(key);
    }

    /** Drops every tracked Locator. */
    public static void clear() {
        LIVE.clear();
        ANNOUNCED.clear();
    }

    /**
     * @param playerLevel the player's level
     * @param px the player's world x
     * @param py the player's world y
     * @param pz the player's world z
     * @param radius the configured range, un-squared
     */
    public static Nearby query(Level playerLevel, double px, double py, double pz, double radius) {
        Nearby result = new Nearby();
        if (playerLevel == null) return result;
        long now = 0L;
        try {
            now = playerLevel.getGameTime();
        } catch (Throwable ignored) {
        }
        // Compared squared to avoid a square root per entry; e.g. radius 16 gives 256.
        double radiusSq = radius * radius;
        for (Map.Entry<Object, Entry> mapEntry : LIVE.entrySet()) {
            Entry entry = mapEntry.getValue();
            if (entry.level == null) continue;
            // Every entry is aged against the player's clock, which the game's levels share, so a
            // Locator left in a level no longer ticked drops out too; now 0 disables the sweep.
            // E.g. now 200, stamp 130: 70 > 60, dropped.
            if (now > 0L && now - entry.stamp > STALE_TICKS) {
                LIVE.remove(mapEntry.getKey());
                ANNOUNCED.remove(mapEntry.getKey());
                continue;
            }
            result.total++;
            if (entry.level != playerLevel) {
                // A Locator in another level counts as on board (no distance compare).
                result.active = true;
                result.onboard = true;
                // Zero wins over any same-level distance, since later entries only take the min
                // against it.
                result.distance = 0.0;
                continue;
            }
            double dx = entry.x - px;
            double dy = entry.y - py;
            double dz = entry.z - pz;
            double distSq = dx * dx + dy * dy + dz * dz;
            if (distSq <= radiusSq) {
                result.active = true;
                result.distance = Math.min(result.distance, Math.sqrt(distSq));
            }
        }
        return result;
    }
}
