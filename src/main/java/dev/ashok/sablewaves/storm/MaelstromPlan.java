package dev.ashok.sablewaves.storm;

/**
 * When and where a maelstrom is allowed to form.
 *
 * The chance is scaled by storm severity, so below {@link #STORM_FLOOR}
 * nothing ever forms.
 */
public final class MaelstromPlan {

    /** Chance per server tick at full storm. One roughly every thirty minutes. */
    public static final double CHANCE_AT_FULL_STORM = 1.0 / (20 * 60 * 30);
    /** Storm severity at or below which maelstroms never form. */
    public static final double STORM_FLOOR = 0.35;
    /** Never more than this many at once. */
    public static final int MAX_ACTIVE = 2;
    /** Minimum gap, in ticks, between two maelstroms in the same ocean. */
    public static final int COOLDOWN = 20 * 60 * 2;
    /** A maelstrom never forms in water shallower than this. */
    public static final double MIN_DEPTH = 12.0;
    /** ...or closer to land than this. */
    public static final double MIN_SHORE_DISTANCE = 80.0;
    /** How far from the centre point one may form. */
    public static final double MIN_RANGE = 90.0;
    /**
     * A new maelstrom always forms at least MIN_RANGE and less than MAX_RANGE from the centre
     * point.
     */
    public static final double MAX_RANGE = 220.0;

    /**
     * Weight of the current storm severity, {@code 0..1}.
     *
     * Zero at or below {@link #STORM_FLOOR}, rising to one at a severity of
     * {@code 1.0}. Squared, so a half-strength storm weighs a quarter of a
     * full one.
     */
    public static double stormWeight(double storm) {
        if (storm <= STORM_FLOOR) return 0.0;
        double s = (storm - STORM_FLOOR) / (1.0 - STORM_FLOOR);
        // Clamped so a severity above 1.0 weighs the same as 1.0.
        s = s > 1.0 ? 1.0 : s;
        // Example: a storm of 0.675 gives s = 0.5 and a weight of 0.25.
        return s * s;
    }

    public static double chanceThisTick(double storm) {
        // 2.777777777777778e-05 is 1/36000, and 36000 ticks is thirty minutes at 20 ticks per
        // second.
        return CHANCE_AT_FULL_STORM * stormWeight(storm);
    }

    /**
     * Whether, this particular tick, one should form.
     *
     * @param tick          server tick
     * @param storm         current storm severity
     * @param active        how many maelstroms already exist in this ocean
     * @param tickOfLast    when one last formed here, or a negative number
     */
    public static boolean forms(long seed, int tick, double storm, int active, int tickOfLast) {
        if (active >= MAX_ACTIVE) return false;
        // A negative tickOfLast means none has formed here, so there is no cooldown. COOLDOWN is
        // 2400 ticks, two minutes.
        if (tickOfLast >= 0 && tick - tickOfLast < COOLDOWN) return false;
        double chance = chanceThisTick(storm);
        if (chance <= 0.0) return false;
        // Each roll has its own salt so that, within one tick, forming, angle, range and direction
        // are independent.
        return unit(seed, tick, 24229) < chance;
    }

    /**
     * Where a new one appears, as an offset between {@link #MIN_RANGE} and
     * {@link #MAX_RANGE} from a centre point. Writes into {@code out[0..1]}
     * as {@code x, z}.
     */
    public static void placeNear(long seed, int tick, double[] out) {
        double angle = unit(seed, tick, 45223) * Math.PI * 2.0;
        // The range is uniform over the annulus width, from 90 up to, but not including, 220.
        double range = MIN_RANGE + unit(seed, tick, 0xD1_5C) * (MAX_RANGE - MIN_RANGE);
        out[0] = Math.cos(angle) * range;
        out[1] = Math.sin(angle) * range;
    }

    /** A coin flip with its own salt, so it is independent of the placement rolls. */
    public static boolean clockwise(long seed, int tick) {
        return unit(seed, tick, 31773) < 0.5;
    }

    /** Depth and coastline gate, passed in because the plan reads no world state itself. */
    public static boolean suitable(double oceanDepth, double shoreDistance) {
        return oceanDepth >= MIN_DEPTH && shoreDistance >= MIN_SHORE_DISTANCE;
    }

    /** SplitMix64-style mix: a uniform double in {@code [0, 1)} for one call site on one tick. */
    public static double unit(long seed, int tick, int salt) {
        // The tick and the salt are each multiplied by a large odd constant, so neighbouring ticks
        // and salts land far apart before mixing.
        long x = seed ^ (tick * 0x9E3779B97F4A7C15L) ^ (salt * 0xC2B2AE3D27D4EB4FL);
        x += 0x9E3779B97F4A7C15L;
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        x = x ^ (x >>> 31);
        // The top 53 bits scaled by 2^-53 give a double in [0, 1) that never reaches 1.0.
        return (x >>> 11) * (1.0 / (1L << 53));
    }

    private MaelstromPlan() {}
}
