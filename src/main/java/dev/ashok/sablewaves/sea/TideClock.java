package dev.ashok.sablewaves.sea;

/**
 * Pure maths for the moon-driven tide.
 *
 * <p>Kept free of Minecraft types so it can be tested with plain longs: it takes the inputs it needs
 * ({@code dayTime}, {@code moonPhase}) rather than reading a level.
 */
public final class TideClock {

    private TideClock() {}

    /** Ticks in a Minecraft day; the time level.getDayTime() counts in. */
    public static final long DAY = 24_000L;

    /** Number of phases in one moon cycle. */
    public static final int MOON_PHASES = 8;

    /**
     * The angle of the tide: a cosine wave with {@code cycles} whole periods per day, shifted by
     * {@code phaseHours}.
     */
    public static double angle(long dayTime, double cycles, double phaseHours) {
        // Day fraction plus phase offset, not wrapped: dayTime 6000 with phaseHours 3 gives 0.25 +
        // 0.125 = 0.375. It keeps growing with dayTime, which is fine because every caller goes
        // through cos, sin or mod.
        double phaseFraction = dayTime / (double) DAY + phaseHours / 24.0;
        // Cycles are floored at 0.1 so zero or negative settings never freeze or reverse the wave;
        // ticksToAngle applies the same floor so the two stay in step.
        return 2.0 * Math.PI * Math.max(0.1, cycles) * phaseFraction;
    }

    /**
     * The tide height above or below the mean, in blocks.
     *
     * @param scale        base amplitude in blocks.
     * @param neapFloor    fraction of {@code scale} to use at neap tide.
     * @param springFactor fraction of the way from neap to spring, clamped to [0, 1].
     */
    public static double height(long dayTime, double cycles, double phaseHours, double scale,
                                double neapFloor, double springFactor) {
        return amplitude(scale, neapFloor, springFactor) * Math.cos(angle(dayTime, cycles, phaseHours));
    }

    /** Amplitude for the given point in the spring/neap cycle. */
    public static double amplitude(double scale, double neapFloor, double springFactor) {
        // neapFloor is not clamped. Scale 2, neapFloor 0.3, springFactor 0.5 gives 2 * (0.3 + 0.7
        // * 0.5) = 1.3 blocks.
        return scale * (neapFloor + (1.0 - neapFloor) * clamp01(springFactor));
    }

    /**
     * Fraction of a spring tide due on {@code moonPhase} of the 8-phase cycle: 1 at phases 0 and 4,
     * 0 at phases 2 and 6.
     */
    public static double springStrength(int moonPhase) {
        // Java's % keeps the sign, so -1 % 8 is -1; adding 8 and taking % again maps it to phase
        // 7.
        int phase = ((moonPhase % MOON_PHASES) + MOON_PHASES) % MOON_PHASES;
        // cos(2pi x 2 fraction) is +1 at phases 0 and 4 and -1 at phases 2 and 6.
        double fraction = phase / (double) MOON_PHASES;
        // Two waves per moon cycle. Phase 1 gives fraction 0.125 and cos(pi/2) = 0, so the result
        // is 0.5.
        return 0.5 * (Math.cos(2.0 * Math.PI * fraction * 2.0) + 1.0);
    }

    /** True while the water is rising. */
    public static boolean rising(long dayTime, double cycles, double phaseHours) {
        // cos(t) falls exactly while sin(t) is positive, and rises while sin(t) is negative.
        double a = angle(dayTime, cycles, phaseHours);
        double slope = Math.sin(a);
        // At the turns the slope is zero; break the tie from the direction of the curve itself.
        if (Math.abs(slope) < 1e-9) {
            // A zero slope with a negative cosine is low water, so the tide is about to rise.
            return Math.cos(a) < 0.0;                          // at low water, about to rise
        }
        return slope < 0.0;
    }

    /** Fraction of the way through the current flood or ebb, in [0, 1). */
    public static double throughTurn(long dayTime, double cycles, double phaseHours) {
        // Restarts at 0 at every high water and every low water, because each half swing spans pi.
        return mod(angle(dayTime, cycles, phaseHours), Math.PI) / Math.PI;
    }

    /** Ticks until high water. */
    public static long ticksToHigh(long dayTime, double cycles, double phaseHours) {
        // High water sits at a cosine phase of zero.
        return ticksToAngle(dayTime, cycles, phaseHours, 0.0);
    }

    /**
     * Ticks until low water, which sits at a cosine phase of pi.
     */
    public static long ticksToLow(long dayTime, double cycles, double phaseHours) {
        return ticksToAngle(dayTime, cycles, phaseHours, Math.PI);
    }

    /** Ticks until the next turn in either direction: the shorter of the two above. */
    public static long ticksToTurn(long dayTime, double cycles, double phaseHours) {
        return Math.min(ticksToHigh(dayTime, cycles, phaseHours), ticksToLow(dayTime, cycles, phaseHours));
    }

    private static long ticksToAngle(long dayTime, double cycles, double phaseHours, double target) {
        double radiansPerTick = Math.max(0.1, cycles) * 2.0 * Math.PI / DAY;
        double delta = mod(target - angle(dayTime, cycles, phaseHours), 2.0 * Math.PI);
        // Because of this, ticksToHigh, ticksToLow and ticksToTurn never return 0.
        if (delta <= 1e-9) {
            delta = 2.0 * Math.PI;                            // standing on the turn reports a full swing
        }
        // Ceil lands on or just past the target. With 2 cycles a day, half a swing (pi) is 24000 /
        // 4 = 6000 ticks.
        return (long) Math.ceil(delta / radiansPerTick);
    }

    /** A short human duration for a tide clock face. */
    public static String shortTime(long ticks) {
        // 20 ticks to the second, and negative input counts as zero. 1250 ticks is 62 s, shown as
        // "1m 2s".
        long secs = Math.max(0, ticks) / 20;
        long mins = secs / 60;
        if (mins <= 0) {
            return secs + "s";
        }
        return mins + "m " + (secs % 60) + "s";
    }

    /** "spring tide" near a strong phase, "neap tide" near a weak one, otherwise middling. */
    public static String tideKind(int moonPhase) {
        double spring = springStrength(moonPhase);
        // Only phases 0 and 4 give 1.0 and only 2 and 6 give 0.0; the odd phases all give 0.5,
        // which is middling.
        if (spring > 0.75) {
            return "spring tide";
        }
        if (spring < 0.25) {
            return "neap tide";
        }
        return "middling tide";
    }

    private static double mod(double x, double n) {
        // Double % keeps the sign of x, so a negative remainder is shifted into [0, n).
        double r = x % n;
        return r < 0.0 ? r + n : r;
    }

    private static double clamp01(double v) {
        return v < 0.0 ? 0.0 : (v > 1.0 ? 1.0 : v);
    }
}
